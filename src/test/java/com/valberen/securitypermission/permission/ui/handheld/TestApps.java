package com.valberen.securitypermission.permission.ui.handheld;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Set-up shared by the per-app and per-permission page tests: platform permissions and apps installed for the run. */
final class TestApps {
    static final int GRANTED = PackageInfo.REQUESTED_PERMISSION_GRANTED;

    static void permission(Context context, String name, String group, String label) {
        PermissionInfo info = new PermissionInfo();
        info.name = name;
        info.packageName = "android";
        info.group = group;
        info.nonLocalizedLabel = label;
        info.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        shadowOf(context.getPackageManager()).addPermissionInfo(info);
    }

    /** Installs an app (target SDK 33) requesting the permissions; flags[i] is GRANTED or 0. */
    static void install(Context context, String pkg, String label, int uid, String[] permissions, int... flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.targetSdkVersion = 33;
        info.requestedPermissions = permissions;
        info.requestedPermissionsFlags = flags;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    static PreferenceFragmentCompat page(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof PreferenceFragmentCompat) {
                return (PreferenceFragmentCompat) f;
            }
        }
        return null;
    }

    /** The lists load on the app's background dispatcher: runs the main looper (and its clock) until the condition holds (10 s at most). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The pages ignore a tap that comes within 500 ms (wall clock) of the previous one (ScreenUtils.isRapidClick). */
    static void pauseBetweenTaps() throws InterruptedException {
        Thread.sleep(600);
    }
}

package com.valberen.securitypermission.permission;

import static com.valberen.securitypermission.permission.InstalledApps.DIARY;
import static com.valberen.securitypermission.permission.InstalledApps.MAPS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.TwoStatePreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionGroupsActivityTest {

    @Before
    public void installApps() {
        InstalledApps.install();
    }

    @Test
    public void showsTheAppsGroupsByStateOpensAGroupAndReturnsThePackage() {
        ActivityController<PermissionGroupsActivity> controller = InstalledApps.openPage(MAPS, "Maps");
        PreferenceFragmentCompat page = InstalledApps.page(controller.get());

        assertEquals(List.of("Location", "Camera"), titles(page, "allowed_category"));
        assertFalse(page.findPreference("ask_category").isVisible());
        assertEquals(List.of("Contacts"), titles(page, "denied_category"));
        assertNull(page.findPreference("android.permission-group.CALENDAR"));
        assertNull(page.findPreference("android.permission-group.MICROPHONE"));
        assertEquals("Other permissions", page.findPreference("permission_others_entry").getTitle().toString());
        TwoStatePreference autoRevoke = page.findPreference("auto_revoke_switch");
        assertTrue(autoRevoke.isVisible() && autoRevoke.isChecked());
        assertTrue(autoRevoke.getSummary().toString().contains("Camera"));

        page.findPreference("android.permission-group.CAMERA").performClick();
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_MANAGE_APP_PERMISSION, next.getAction());
        assertEquals(MAPS, next.getStringExtra(Intent.EXTRA_PACKAGE_NAME));
        assertEquals("android.permission-group.CAMERA", next.getStringExtra(Intent.EXTRA_PERMISSION_GROUP_NAME));

        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        assertEquals(MAPS, shadowOf(controller.get()).getResultIntent().getStringExtra("package_name"));
    }

    /** A granted camera the user allowed only this time is listed under "ask", not "allowed". */
    @Test
    public void oneTimeGrantShowsUnderAsk() {
        int oneTime = PackageManager.FLAG_PERMISSION_ONE_TIME;
        RuntimeEnvironment.getApplication().getPackageManager()
                .updatePermissionFlags(InstalledApps.CAMERA, MAPS, oneTime, oneTime, Process.myUserHandle());
        PreferenceFragmentCompat page = InstalledApps.page(InstalledApps.openPage(MAPS, "Maps").get());
        assertEquals(List.of("Location"), titles(page, "allowed_category"));
        assertEquals(List.of("Camera"), titles(page, "ask_category"));
    }

    /** Opened without a package, the page closes instead of crashing on resume and pause. */
    @Test
    public void closesWithoutAPackage() {
        assertTrue(InstalledApps.openPage(null, null).pause().get().isFinishing());
    }

    @Test
    public void autoRevokeSwitchKeepsItsNewStateAfterThePageResumes() {
        ActivityController<PermissionGroupsActivity> controller = InstalledApps.openPage(MAPS, "Maps");
        PreferenceFragmentCompat page = InstalledApps.page(controller.get());
        AppOpsManager appOps = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);

        page.findPreference("auto_revoke_switch").performClick();
        assertEquals(AppOpsManager.MODE_IGNORED,
                appOps.unsafeCheckOpNoThrow("android:auto_revoke_permissions_if_unused", 10123, MAPS));
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertFalse(((TwoStatePreference) page.findPreference("auto_revoke_switch")).isChecked());

        page.findPreference("auto_revoke_switch").performClick();
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertTrue(((TwoStatePreference) page.findPreference("auto_revoke_switch")).isChecked());
    }

    @Test
    public void oldAppWithoutLauncherHasNoAutoRevokeAndUnknownPackageShowsNoGroups() {
        PreferenceFragmentCompat diary = InstalledApps.page(InstalledApps.openPage(DIARY, "Diary").get());
        assertEquals(List.of("Microphone", "Calendar"), titles(diary, "allowed_category"));
        assertFalse(diary.findPreference("denied_category").isVisible());
        assertNull(diary.findPreference("auto_revoke_category"));

        ActivityController<PermissionGroupsActivity> controller = InstalledApps.openPage("com.example.missing", null);
        PreferenceFragmentCompat missing = InstalledApps.page(controller.get());
        assertEquals(List.of("No permissions allowed"), titles(missing, "allowed_category"));
        assertEquals(List.of("No permissions denied"), titles(missing, "denied_category"));
        assertNull(missing.findPreference("permission_others"));
        assertNull(missing.findPreference("auto_revoke_category"));
        controller.get().onBackPressed();
        assertEquals("com.example.missing", shadowOf(controller.get()).getResultIntent().getStringExtra("package_name"));
    }

    private static List<String> titles(PreferenceFragmentCompat page, String category) {
        PreferenceGroup group = page.findPreference(category);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            titles.add(String.valueOf(preference.getTitle()));
        }
        return titles;
    }
}

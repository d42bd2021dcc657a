package com.valberen.securitypermission.permission.ui.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Process;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.coui.appcompat.preference.COUIPreference;
import com.valberen.securitypermission.permission.InstalledApps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppAllPermissionsActivityTest {
    private static final String PKG = "com.example.notes";

    private static ActivityController<AppAllPermissionsActivity> open(Application app, String packageName) {
        Intent intent = new Intent(app, AppAllPermissionsActivity.class);
        if (packageName != null) {
            intent.putExtra("packageName", packageName);
        }
        return Robolectric.buildActivity(AppAllPermissionsActivity.class, intent);
    }

    @Test
    public void listsTheAppsPermissionsByGroupAndOpensThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        InstalledApps.permission("android.permission.CAMERA", "CAMERA", "take pictures");
        InstalledApps.permission("android.permission.READ_CONTACTS", "CONTACTS", "read your contacts");
        InstalledApps.app(PKG, "Notes", 10123, 0, 33, new String[]{"android.permission.CAMERA",
                "android.permission.READ_CONTACTS", "android.permission.BIND_VPN_SERVICE",
                "android.permission.SYSTEM_ALERT_WINDOW"}, InstalledApps.GRANTED, 0, 0, 0);

        AppAllPermissionsActivity activity = open(app, PKG).setup().get();
        ShadowLooper.idleMainLooper();
        PreferenceFragmentCompat page = InstalledApps.page(activity);
        assertEquals("All permissions", activity.getTitle().toString());
        // A category per group the app requests; the others stay hidden.
        assertTrue(page.findPreference("android.permission-group.CAMERA").isVisible());
        assertFalse(page.findPreference("android.permission-group.CALENDAR").isVisible());
        COUIPreference camera = page.findPreference("android.permission-group.camera");
        assertEquals("Camera", camera.getTitle().toString());
        assertEquals("Allowed only while in use", camera.V0().toString());
        COUIPreference contacts = page.findPreference("android.permission.read_contacts");
        assertEquals("read your contacts", contacts.getTitle().toString());
        assertEquals("Denied", contacts.V0().toString());
        // VPN is listed under "Other permissions"; the app asks for a special access, so that entry shows.
        Preference vpn = page.findPreference("android.permission.bind_vpn_service");
        assertEquals("single_permission_category_other", vpn.getParent().getKey());
        assertTrue(page.findPreference("special_access").isVisible());

        Thread.sleep(600); // the tap guard drops a tap within 500 ms of the last one
        camera.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MANAGE_APP_PERMISSION, next.getAction());
        assertEquals(PKG, next.getStringExtra(Intent.EXTRA_PACKAGE_NAME));
        assertEquals("android.permission-group.CAMERA", next.getStringExtra(Intent.EXTRA_PERMISSION_GROUP_NAME));
        assertEquals(Process.myUserHandle(), next.getParcelableExtra(Intent.EXTRA_USER));

        page.findPreference("special_access_entry").performClick();
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals("oplus.intent.action.settings.APP_SPECIAL_ACCESS_SETTINGS", next.getAction());
        assertEquals("package:" + PKG, next.getDataString());
    }

    @Test
    public void closesWithoutAPackageAndShowsNothingForAnUnknownOne() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(open(app, null).create().start().get().isFinishing());
        assertTrue(open(app, null).setup().pause().get().isFinishing());

        AppAllPermissionsActivity activity = open(app, "com.example.missing").setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());
        PreferenceFragmentCompat page = InstalledApps.page(activity);
        for (int i = 0; i < page.getPreferenceScreen().getPreferenceCount(); i++) {
            Preference category = page.getPreferenceScreen().getPreference(i);
            assertFalse(category.getKey(), category.isVisible());
        }
    }
}

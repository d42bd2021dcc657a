package com.valberen.securitypermission.permission.singlepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.oplus.securitypermission.R;
import com.valberen.securitypermission.permission.InstalledApps;
import com.valberen.securitypermission.permission.ui.handheld.PermissionAppsActivityNew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionSinglePageActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the page as other apps do, by its action, and waits until the groups show their state. */
    private PermissionSinglePageActivity open() throws InterruptedException {
        Intent intent = new Intent("com.oplus.safe.permission.PermissionSinglePageActivity").setPackage(app.getPackageName());
        PermissionSinglePageActivity activity = Robolectric.buildActivity(PermissionSinglePageActivity.class, intent).setup().get();
        InstalledApps.waitFor(() -> find(activity, "android.permission-group.CAMERA").getSummary() != null);
        return activity;
    }

    private static Preference find(PermissionSinglePageActivity activity, String key) {
        PreferenceFragmentCompat page = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        return page.findPreference(key);
    }

    @Test
    public void showsEveryGroupWithItsAppsAndOpensTheTappedOne() throws Exception {
        InstalledApps.installCameraApps();
        PermissionSinglePageActivity activity = open();

        Preference camera = find(activity, "android.permission-group.CAMERA");
        assertEquals("Camera", camera.getTitle().toString());
        // The count is of the apps that request the group, allowed or not: Cam's contacts are not allowed.
        assertEquals("2 apps", camera.getSummary());
        assertEquals("1 app", find(activity, "android.permission-group.CONTACTS").getSummary());
        assertEquals("0 apps", find(activity, "android.permission-group.CALENDAR").getSummary());
        // No satellite SMS feature on this device: its category stays hidden.
        assertFalse(find(activity, "android.permission-group.SATELLITE_SMS").isVisible());
        Preference special = find(activity, "special_access_entry");
        assertTrue(special.isVisible());

        camera.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionAppsActivityNew.class.getName(), next.getComponent().getClassName());
        Bundle extras = next.getExtras();
        assertEquals("android.permission-group.CAMERA", extras.getString("mPermission"));
        assertEquals("Camera", extras.getCharSequence("permission_title").toString());
        assertEquals(2, extras.getInt("perm_apps_size"));

        special.performClick();
        assertEquals("oplus.intent.action.settings.SPECIAL_ACCESS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void showsTheSatelliteSmsEntriesTheDeviceDefines() throws Exception {
        InstalledApps.installCameraApps();
        shadowOf(app.getPackageManager()).setSystemFeature("oplus.software.satellite_sms", true);
        // Tiantong's control package defines its permission; Beidou's is not on the device.
        PermissionInfo tiantong = new PermissionInfo();
        tiantong.name = "com.android.permission.SEND_TIANTONG_SMS";
        tiantong.packageName = "com.oplus.ttsatellite";
        tiantong.group = "android.permission-group.SATELLITE_SMS";
        tiantong.flags = PermissionInfo.FLAG_INSTALLED;
        tiantong.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        shadowOf(app.getPackageManager()).addPermissionInfo(tiantong);
        PermissionSinglePageActivity activity = open();

        assertTrue(find(activity, "android.permission-group.SATELLITE_SMS").isVisible());
        Preference send = find(activity, "com.android.permission.SEND_TIANTONG_SMS");
        assertTrue(send.isVisible());
        assertEquals(app.getString(R.string.permission_label_send_tiantong_sms), send.getTitle().toString());
        assertTrue(find(activity, "com.android.permission.RECEIVE_TIANTONG_SMS").isVisible());
        assertFalse(find(activity, "com.android.permission.SEND_BEIDOU_SMS").isVisible());
        assertFalse(find(activity, "com.android.permission.RECEIVE_BEIDOU_SMS").isVisible());
    }
}

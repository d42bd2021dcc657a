package com.valberen.securitypermission.permission.singlepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.oplus.securitypermission.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import recommend.PermissionRecommendSettings;

@RunWith(RobolectricTestRunner.class)
public class AppPermissionsRecommendSettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void showsTheSwitchesFromTheSettingsAndTurnsTheRecommendationOff() {
        Settings.Secure.putInt(app.getContentResolver(), "permission_recommend_notification_switch", 0);
        // The settings-search row opens the page by this action.
        Intent intent = new Intent("oplus.intent.action.PERMISSION_OPTIMIZATION").setPackage(app.getPackageName());
        ResolveInfo page = app.getPackageManager().resolveActivity(intent, 0);
        assertEquals(AppPermissionsRecommendSettingsActivity.class.getName(), page.activityInfo.name);

        AppPermissionsRecommendSettingsActivity activity = Robolectric.buildActivity(AppPermissionsRecommendSettingsActivity.class, intent).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        SwitchPreferenceCompat recommend = fragment.findPreference("permission_recommend_switch");
        SwitchPreferenceCompat notification = fragment.findPreference("permission_recommend_notification_switch");
        assertTrue(recommend.isChecked());
        assertFalse(notification.isChecked());

        recommend.performClick();
        assertFalse(recommend.isChecked());
        assertEquals(0, Settings.Secure.getInt(app.getContentResolver(), "permission_recommend_switch", -1));
        assertFalse(PermissionRecommendSettings.isPrimarySwitchOn(app));
        assertFalse(PermissionRecommendSettings.isSecondarySwitchOn(app));
    }
}

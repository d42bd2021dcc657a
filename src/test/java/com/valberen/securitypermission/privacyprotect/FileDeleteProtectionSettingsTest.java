package com.valberen.securitypermission.privacyprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.provider.Settings;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FileDeleteProtectionSettingsTest {

    @Test
    public void theSwitchStartsOnAndStoresTheNoticeSettingItShowsAfterResume() {
        ActivityController<FileDeleteProtectionSettings> controller =
                Robolectric.buildActivity(FileDeleteProtectionSettings.class).setup();
        ContentResolver resolver = controller.get().getContentResolver();
        TwoStatePreference toggle = page(controller.get()).findPreference("file_delete_notification_switch");
        assertTrue(toggle.isChecked());
        assertEquals("true", Settings.System.getString(resolver, "SP_file_delete_notify_v2"));

        toggle.performClick();
        assertEquals("false", Settings.System.getString(resolver, "SP_file_delete_notify_v2"));
        assertFalse(toggle.isChecked());
        Settings.System.putString(resolver, "SP_file_delete_notify_v2", "true");
        controller.pause().resume();
        assertTrue(toggle.isChecked());
    }

    private static PreferenceFragmentCompat page(FileDeleteProtectionSettings activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof PreferenceFragmentCompat) return (PreferenceFragmentCompat) f;
        }
        throw new AssertionError("no preference page");
    }
}

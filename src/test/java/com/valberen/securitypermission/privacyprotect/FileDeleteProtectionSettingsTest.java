package com.valberen.securitypermission.privacyprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.provider.Settings;

import androidx.preference.TwoStatePreference;

import com.valberen.securitypermission.permission.InstalledApps;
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
        TwoStatePreference toggle = InstalledApps.page(controller.get()).findPreference("file_delete_notification_switch");
        assertTrue(toggle.isChecked());
        assertEquals("true", Settings.System.getString(resolver, "SP_file_delete_notify_v2"));

        toggle.performClick();
        assertEquals("false", Settings.System.getString(resolver, "SP_file_delete_notify_v2"));
        assertFalse(toggle.isChecked());
        Settings.System.putString(resolver, "SP_file_delete_notify_v2", "true");
        controller.pause().resume();
        assertTrue(toggle.isChecked());
    }
}

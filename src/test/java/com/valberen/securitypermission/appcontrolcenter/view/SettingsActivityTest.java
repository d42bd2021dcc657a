package com.valberen.securitypermission.appcontrolcenter.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.Settings;

import androidx.preference.TwoStatePreference;

import com.valberen.securitypermission.permission.InstalledApps;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void blockSwitchTurnsBlockingOnAndOnlyTheConfirmDialogTurnsItOff() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TwoStatePreference blockSwitch = InstalledApps.page(activity).findPreference("block_switch");
        assertFalse(blockSwitch.isChecked());

        blockSwitch.performClick();
        assertTrue(blockSwitch.isChecked());
        assertEquals(1, Settings.Secure.getInt(activity.getContentResolver(), "block_malicious_component_switch", 0));

        blockSwitch.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(blockSwitch.isChecked());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(blockSwitch.isChecked());
        assertEquals(1, Settings.Secure.getInt(activity.getContentResolver(), "block_malicious_component_switch", 0));

        blockSwitch.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Turn off", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(blockSwitch.isChecked());
        assertEquals(0, Settings.Secure.getInt(activity.getContentResolver(), "block_malicious_component_switch", 0));
    }
}

package com.valberen.securitypermission.appcontrolcenter.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.Settings;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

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
        TwoStatePreference blockSwitch = page(activity).findPreference("block_switch");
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

    private static PreferenceFragmentCompat page(SettingsActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof PreferenceFragmentCompat) return (PreferenceFragmentCompat) f;
        }
        throw new AssertionError("no preference page");
    }
}

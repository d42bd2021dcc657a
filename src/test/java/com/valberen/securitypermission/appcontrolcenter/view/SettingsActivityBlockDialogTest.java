package com.valberen.securitypermission.appcontrolcenter.view;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.valberen.securitypermission.permission.InstalledApps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityBlockDialogTest {
    /** Turning blocking off asks first; the button that turns it off says so. */
    @Test
    public void theButtonThatTurnsBlockingOffSaysSo() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putInt(app.getContentResolver(), "block_malicious_component_switch", 1);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = InstalledApps.page(activity).getListView();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowLooper.idleMainLooper();

        Button turnOff = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Turn off", turnOff.getText().toString());
        turnOff.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, Settings.Secure.getInt(app.getContentResolver(), "block_malicious_component_switch", -1));
    }
}

package com.valberen.securitypermission.appcontrolcenter.view;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import com.valberen.securitypermission.permission.InstalledApps;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppBlockDetailActivityTest {
    /** The block statistics chart opens the page with the action and the app in "pkg": one category per day of records. */
    @Test
    public void opensWithTheAppsBlockRecordsByDay() {
        InstalledApps.makeControlled();
        InstalledApps.blockRecords();
        Intent intent = new Intent("oplus.intent.action.APP_CONTROL_BLOCK_DETAIL")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("pkg", InstalledApps.MAPS);
        AppBlockDetailActivity activity = Robolectric.buildActivity(AppBlockDetailActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        PreferenceScreen screen = InstalledApps.page(activity).getPreferenceScreen();
        // the large header, then today's records and those of two days ago
        assertEquals(3, screen.getPreferenceCount());
        PreferenceCategory today = (PreferenceCategory) screen.getPreference(1);
        assertEquals("Today", today.getTitle());
        assertEquals(2, today.getPreferenceCount());
        assertEquals("Launch blocked", today.getPreference(0).getTitle());
        assertEquals("At " + new SimpleDateFormat("HH:mm:ss").format(new Date(InstalledApps.LATEST)),
                today.getPreference(0).getSummary());
        assertEquals("Stopped", today.getPreference(1).getTitle());
        assertEquals(1, ((PreferenceCategory) screen.getPreference(2)).getPreferenceCount());
    }
}

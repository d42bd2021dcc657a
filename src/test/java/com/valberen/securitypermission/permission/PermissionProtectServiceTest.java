package com.valberen.securitypermission.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import permission2.PermissionContract;

/** When another user comes to the foreground, PermissionProtectService brings that user's database in step with its apps. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowUserApps.class, PermissionProtectServiceTest.ShadowCurrentUser.class})
public class PermissionProtectServiceTest {

    @Test
    public void userSwitchAddsMissingAppsAndRemovesUninstalledOnes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent foreground = startWithRows(app, InstalledApps.MAPS, "com.example.gone");

        ShadowCurrentUser.user = 10;
        app.sendBroadcast(foreground);
        // The sync asks PermissionService to add each missing app, then to remove each uninstalled one.
        List<String> added = new ArrayList<>();
        Intent removed = null;
        for (int i = 0; i < 200 && removed == null; i++) {
            ShadowLooper.idleMainLooper();
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                if ("action.PACKAGE_ADDED".equals(next.getAction())) {
                    added.add(next.getStringExtra("extra.PACKAGE_NAME"));
                    assertEquals(10, next.getIntExtra("extra.PACKAGE_USER_ID", -1));
                } else if ("action.PACKAGE_REMOVED".equals(next.getAction())) {
                    removed = next;
                }
            }
            Thread.sleep(50);
        }
        assertEquals("com.example.gone", removed.getStringExtra("extra.PACKAGE_NAME"));
        assertEquals(10, removed.getIntExtra("extra.PACKAGE_USER_ID", -1));
        assertEquals(List.of(InstalledApps.DIARY), added);
    }

    /** When the user's apps can't be looked up, the sync removes none of the database's apps. */
    @Test
    public void userSwitchWithoutTheUsersAppListRemovesNoApps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent foreground = startWithRows(app, InstalledApps.MAPS, InstalledApps.DIARY);

        ShadowCurrentUser.user = 10;
        ShadowUserApps.failing = true;
        try {
            app.sendBroadcast(foreground);
            // The sync stores the OTA version once it is done.
            InstalledApps.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app).contains("ota_version"));
        } finally {
            ShadowUserApps.failing = false;
        }
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            assertNotEquals(next.getStringExtra("extra.PACKAGE_NAME"), "action.PACKAGE_REMOVED", next.getAction());
        }
    }

    /** The test apps installed, database rows for the given packages, the service listening for user switches. */
    private static Intent startWithRows(Application app, String... packageNames) throws InterruptedException {
        SystemHost.enableIntercept();
        InstalledApps.install();
        for (String packageName : packageNames) {
            ContentValues row = new ContentValues();
            row.put("pkg_name", packageName);
            app.getContentResolver().insert(PermissionContract.CONTENT_URI, row);
        }
        Robolectric.buildService(PermissionProtectService.class).create();
        Intent foreground = new Intent(Intent.ACTION_USER_FOREGROUND);
        InstalledApps.waitFor(() -> !shadowOf(app).getReceiversForIntent(foreground).isEmpty());
        return foreground;
    }

    /** The system's part: the user that is in the foreground. */
    @Implements(ActivityManager.class)
    public static class ShadowCurrentUser extends ShadowActivityManager {
        static int user = 0;

        @Implementation
        protected static int getCurrentUser() {
            return user;
        }
    }
}

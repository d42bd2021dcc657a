package com.valberen.securitypermission.privacyprotect.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;

import com.valberen.securitypermission.permission.InstalledApps;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import permission2.PermissionContract;

@RunWith(RobolectricTestRunner.class)
public class PrivacyRecordReceiverTest {
    private static final String MAPS = "com.example.maps";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void blocksAndUsesAreCountedPerAppAndCleanDataEmptiesTheTable() throws Exception {
        send(new Intent("oplus.intent.action.PRIVACY_ACTION_BLOCKED").putExtra("packageName", MAPS).putExtra("infoType", "sms"));
        InstalledApps.waitFor(() -> "1 null".equals(counts("sms_deny", "contact")));
        send(new Intent("oplus.intent.action.PRIVACY_ACTION_BLOCKED").putExtra("packageName", MAPS).putExtra("infoType", "sms"));
        InstalledApps.waitFor(() -> "2 null".equals(counts("sms_deny", "contact")));
        send(new Intent("oplus.intent.action.PRIVACY_ACTION_BLOCKED").putExtra("packageName", MAPS).putExtra("infoType", "camera"));
        send(new Intent("oplus.intent.action.PERMISSION_ACTION_DETAIL").putExtra("packageName", MAPS));
        send(new Intent("oplus.intent.action.PERMISSION_ACTION_DETAIL").putExtra("packageName", MAPS)
                .putExtra("permission", "android.permission.READ_CONTACTS").putExtra("allowed", true));
        InstalledApps.waitFor(() -> "2 1".equals(counts("sms_deny", "contact")));

        send(new Intent("oplus.intent.action.CLEAN_SECURE_DATA"));
        InstalledApps.waitFor(() -> counts("sms_deny", "contact") == null);
    }

    @Test
    public void localeChangeCreatesTheNotificationChannels() throws Exception {
        send(new Intent(Intent.ACTION_LOCALE_CHANGED));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        InstalledApps.waitFor(() -> manager.getNotificationChannel("privacy_protect_suggest_channel") != null);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("privacy_protect_channel").getImportance());
        assertNotNull(manager.getNotificationChannel("privacy_protect_channel").getName());
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    /** The app's row of the privacy record table as "col1 col2", or null when it has none. */
    private String counts(String first, String second) {
        try (Cursor c = app.getContentResolver().query(PermissionContract.RECORD_URI, new String[]{first, second},
                "pkg_name=?", new String[]{MAPS}, null)) {
            return c.moveToFirst() ? c.getString(0) + " " + c.getString(1) : null;
        }
    }
}

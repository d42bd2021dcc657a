package com.valberen.securitypermission.permission.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.TextView;

import com.valberen.securitypermission.permission.InstalledApps;
import com.valberen.securitypermission.permission.SmsBroadcastReceiver;
import com.valberen.securitypermission.permission.SystemHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.jaltalor.PermissionConstants;
import permission2.PermissionContract;

/**
 * An intercepted SMS reaches SmsBroadcastReceiver (or OplusPermissionReceiver), which hands it to
 * PermissionInstantDialogService: the app gets it only when its RECEIVE_SMS choice allows it.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionInstantDialogServiceTest {
    private static final String APP = "com.example.texts";
    private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

    @Test
    public void smsReachesTheAppOnlyWhileItMayReceiveIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SystemHost.enableIntercept();
        InstalledApps.app(APP, null, 10140, 0, 22, new String[]{"android.permission.RECEIVE_SMS"}, InstalledApps.GRANTED);
        long bit = PermissionConstants.getPermissionMask("android.permission.RECEIVE_SMS");
        ContentValues row = new ContentValues();
        row.put("pkg_name", APP);
        row.put("accept", bit);
        row.put("reject", 0L);
        row.put("prompt", 0L);
        app.getContentResolver().insert(PermissionContract.CONTENT_URI, row);

        SystemHost.deliver(intercepted().setClass(app, SmsBroadcastReceiver.class));
        Intent start = SystemHost.nextStarted(PermissionInstantDialogService.class);
        SystemHost.handle(PermissionInstantDialogService.class, start);
        assertEquals(List.of(APP), delivered(app));

        // Rejected: the other sender's start (by its action) delivers nothing.
        row.put("accept", 0L);
        row.put("reject", bit);
        app.getContentResolver().update(PermissionContract.CONTENT_URI, row, "pkg_name=?", new String[]{APP});
        SystemHost.deliver(intercepted());
        start = SystemHost.nextStarted("action.permission.INSTANT_DIALOG");
        SystemHost.handle(PermissionInstantDialogService.class, start);
        assertTrue(delivered(app).isEmpty());
    }

    /** An SMS arrives for an app whose recorded state for receiving SMS is "ask": the prompt says what it wants to do. */
    @Test
    public void smsPromptSaysWhatTheAppWantsToDo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        InstalledApps.app(APP, "Texts", 10201, 0, 33, new String[]{"android.permission.RECEIVE_SMS"}, InstalledApps.GRANTED);
        ContentValues row = new ContentValues();
        row.put("pkg_name", APP);
        row.put("accept", 0L);
        row.put("reject", 0L);
        row.put("prompt", PermissionConstants.getPermissionMask("android.permission.RECEIVE_SMS"));
        app.getContentResolver().insert(PermissionContract.CONTENT_URI, row);

        Intent sms = new Intent("android.provider.Telephony.SMS_DELIVER").setPackage(APP);
        Robolectric.buildService(PermissionInstantDialogService.class, new Intent().putExtra("sms_intent", sms))
                .create().startCommand(0, 1);
        InstalledApps.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals("Texts, an instant app, wants to receive text messages (SMS)", message.getText().toString());
    }

    private static Intent intercepted() {
        return new Intent("oplus.intent.action.PERMISSION_SMS_RECEIVED")
                .putExtra("sms_intent", new Intent(SMS_RECEIVED))
                .putExtra("sms_package", APP);
    }

    /** Packages of the SMS broadcasts sent since the last call. */
    private static List<String> delivered(Application app) {
        List<String> packages = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (SMS_RECEIVED.equals(intent.getAction())) {
                packages.add(intent.getPackage());
            }
        }
        shadowOf(app).clearBroadcastIntents();
        return packages;
    }
}

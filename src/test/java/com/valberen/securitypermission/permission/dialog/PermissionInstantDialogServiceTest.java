package com.valberen.securitypermission.permission.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.valberen.securitypermission.common.provider.PermissionProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import permission2.PermissionContract;

@RunWith(RobolectricTestRunner.class)
public class PermissionInstantDialogServiceTest {

    /** An SMS arrives for an app whose recorded state for receiving SMS is "ask": the prompt says what it wants to do. */
    @Test
    public void smsPromptSaysWhatTheAppWantsToDo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PermissionProvider.class, "com.valberen.provider.PermissionProvider");
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.texts";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.uid = 10201;
        info.applicationInfo.targetSdkVersion = 33;
        info.applicationInfo.nonLocalizedLabel = "Texts";
        info.requestedPermissions = new String[]{"android.permission.RECEIVE_SMS"};
        info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(app.getPackageManager()).installPackage(info);
        ContentValues row = new ContentValues();
        row.put("pkg_name", info.packageName);
        row.put("accept", 0L);
        row.put("reject", 0L);
        row.put("prompt", 1L << 31); // RECEIVE_SMS
        app.getContentResolver().insert(PermissionContract.CONTENT_URI, row);

        Intent sms = new Intent("android.provider.Telephony.SMS_DELIVER").setPackage(info.packageName);
        Robolectric.buildService(PermissionInstantDialogService.class, new Intent().putExtra("sms_intent", sms))
                .create().startCommand(0, 1);
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals("Texts, an instant app, wants to receive text messages (SMS)", message.getText().toString());
    }
}

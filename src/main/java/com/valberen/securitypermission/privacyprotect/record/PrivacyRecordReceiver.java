/*
 * Receives four broadcast actions and pushes the work for each onto a new thread. Blocked privacy
 * access and permission details are recorded through PermissionRecordManager, a clean request
 * deletes every record, and a locale change rebuilds the two notification channels. After a block
 * is recorded, syncRecord asks OplusActivityManager, through reflection, to sync permission
 * records. Required string extras are checked first, and a broadcast missing them is dropped.
 */
package com.valberen.securitypermission.privacyprotect.record;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.OplusActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.oplus.securitypermission.R;

import java.lang.reflect.Method;

import app.permission4.PermissionTables;

import app.log.Logger2;

import app.permission42.PermissionRecordManager;

public class PrivacyRecordReceiver extends BroadcastReceiver {

    private final String logTag = "PRReceiver";

    /**
     * getDeclaredMethod only finds a method declared on OplusActivityManager itself, not an
     * inherited one; any failure, whether a missing method or an exception thrown inside it, is
     * logged and not rethrown.
     */
    public void syncRecord() {
        OplusActivityManager oplusActivityManager = new OplusActivityManager();
        try {
            Method method = OplusActivityManager.class.getDeclaredMethod("syncPermissionRecord");
            method.invoke(oplusActivityManager);
            Logger2.info(logTag, "syncPermissionRecord success");
        } catch (Exception e) {
            Logger2.error(logTag, "syncPermissionRecord fail: " + e);
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        if ("oplus.intent.action.PRIVACY_ACTION_BLOCKED".equals(action)) {
            try {
                final String packageName = intent.getStringExtra("packageName");
                final String infoType = intent.getStringExtra("infoType");
                // Both extras are required; if either is missing the broadcast is dropped without
                // recording.
                if (packageName == null || infoType == null) {
                    return;
                }
                Logger2.debug(logTag, "pkg " + packageName
                        + " , " + PermissionTables.getShortNames().indexOf(infoType));
                new Thread(new Runnable() {
                    public void run() {
                        // Recording comes before the sync on the same thread, so the sync runs
                        // only after the block is stored.
                        PermissionRecordManager.recordBlock(context, packageName, infoType);

                        syncRecord();
                    }
                }).start();
            } catch (Exception e) {
                Logger2.error(logTag, e.getMessage());
            }
        } else if("oplus.intent.action.PERMISSION_ACTION_DETAIL".equals(action)) {
            try {
                final String packageName = intent.getStringExtra("packageName");
                final String permission = intent.getStringExtra("permission");
                // allowed is read only for the log line; recordEvent receives just the package and
                // the permission.
                boolean allowed = intent.getBooleanExtra("allowed", false);
                if (packageName == null || permission == null) {
                    return;
                }
                Logger2.debug(logTag, "pkg " + packageName
                        + " , " + permission + " , " + allowed);
                new Thread(new Runnable() {
                    public void run() {
                        PermissionRecordManager.recordEvent(context, packageName, permission);

                    }
                }).start();
            } catch (Exception e) {
                Logger2.error(logTag, e.getMessage());
            }
        } else if ("oplus.intent.action.CLEAN_SECURE_DATA".equals(action)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Logger2.debug(logTag, "clean");
                    // Removes every stored record; no extras of the intent are read for this
                    // action.
                    PermissionRecordManager.deleteAllRecords(context);
                }
            }).start();
        } else if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
            new Thread(new Runnable() {
                public void run() {
                    // Creating a channel whose id already exists updates its name, so both
                    // channels take the title string of the new locale; the two ids differ but
                    // share one title.
                    NotificationManager notificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationChannel notificationChannel =
                            new NotificationChannel(
                                    "privacy_protect_channel",
                                    context.getString(R.string.data_protection_second_title),
                                    NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(notificationChannel);

                    NotificationChannel notificationChannelSuggest =
                            new NotificationChannel(
                                    "privacy_protect_suggest_channel",
                                    context.getString(R.string.data_protection_second_title),
                                    NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(notificationChannelSuggest);
                }
            }).start();
        }
    }
}

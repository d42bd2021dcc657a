/*
 * Listens for a broadcast that carries an SMS-related intent and a target package, and forwards it
 * to this app's instant dialog service. The nested intent is pointed at the given package and has
 * skip set to false before it is passed on as the sms_intent extra. A broadcast missing either
 * extra is logged and then ignored.
 */
package com.valberen.securitypermission.permission;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valberen.securitypermission.permission.dialog.PermissionInstantDialogService;

import app.log.Logger2;

public class SmsBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("oplus.intent.action.PERMISSION_SMS_RECEIVED".equals(action)) {
            Intent smsIntent = (Intent) intent.getParcelableExtra("sms_intent");
            String smsPackage = intent.getStringExtra("sms_package");
            Logger2.debug("PermissionReceiver", "PERMISSION_SMS_RECEIVED " + smsPackage);
            if (smsIntent != null && smsPackage != null) {
                smsIntent.setPackage(smsPackage);
                smsIntent.putExtra("skip", false);
                Intent dialogIntent = new Intent();
                dialogIntent.setClass(context, PermissionInstantDialogService.class);
                // Restricts the service intent to this app's own package.
                dialogIntent.setPackage(context.getPackageName());
                dialogIntent.putExtra("sms_intent", smsIntent);
                context.startService(dialogIntent);
            }
        }
    }
}

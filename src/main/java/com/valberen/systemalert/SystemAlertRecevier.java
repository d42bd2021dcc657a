/*
 * Routes system broadcasts to alert bookkeeping: a finished config update makes the manager
 * singleton schedule an update, a package install sets alert state 0 when the second manager
 * allows it, and a full removal drops the package from the stored user config.
 */
package com.valberen.systemalert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import app.systemalert.SystemAlertConfig;
import app.systemalert.SystemAlertManager;
import app.systemalert.SystemAlertManager2;

public class SystemAlertRecevier extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        switch (action) {
            case "oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS":
                SystemAlertManager.getInstance().scheduleRusUpdate(context);
                return;
            case "android.intent.action.PACKAGE_ADDED":
            case "oplus.intent.action.MULTI_APP_PACKAGE_ADDED":
                Uri uri = intent.getData();
                // The package name is the URI's scheme-specific part, so "package:com.example.app"
                // yields "com.example.app"; with no data it stays null.
                String pkg = uri != null ? uri.getSchemeSpecificPart() : null;
                Log.d("SystemAlertManager", "receive pkg install:" + pkg);
                boolean shouldAllow = SystemAlertManager2.shouldAllowSystemAlert(context, null, pkg);
                if (shouldAllow) {
                    SystemAlertManager.getInstance().setAlertState(context, pkg, 0);
                    return;
                }
                return;
            case "android.intent.action.PACKAGE_REMOVED":
                Uri uri2 = intent.getData();
                String pkg2 = uri2 != null ? uri2.getSchemeSpecificPart() : null;
                // REPLACING is true when the removal is one half of an update, so the config entry
                // is kept; only an outright uninstall clears it.
                boolean isUpdate = intent.getBooleanExtra("android.intent.extra.REPLACING", false);
                if (!isUpdate) {
                    SystemAlertConfig.removePkgFromUserConfig(context, pkg2);
                    return;
                }
                return;
            default:
                return;
        }
    }
}

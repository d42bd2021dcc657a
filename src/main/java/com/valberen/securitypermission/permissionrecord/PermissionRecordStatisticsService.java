/*
 * Runs the daily work started by the date-change receiver on an IntentService worker thread. Each
 * start deletes outdated records, resets privacy_protect_suggested_today to 0, sends a
 * privacy-protection summary event and, when the clipboard AI feature flag is on, reports that
 * switch. Any exception is logged and skips the remaining steps for that start.
 */
package com.valberen.securitypermission.permissionrecord;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import app.permission4.PermissionTables;
import app.permission4.PrivacyProtectUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import pritenix.FeatureFlags;

import analytics.Analytics;

import app.log.Logger2;


import permissionrecord2.RecordManager;

public class PermissionRecordStatisticsService extends IntentService {

    public PermissionRecordStatisticsService() {
        // Names the worker thread after the class.
        super(PermissionRecordStatisticsService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Logger2.verbose("PermissionRecordManager.dealWithDateChange");
            RecordManager.deleteOutdatedRecords(this);
            Settings.System.putInt(getContentResolver(), "privacy_protect_suggested_today", 0);
            reportPrivacyProtectDetails(this);
            if (FeatureFlags.isClipboardAiProtect()) {
                reportClipboardAiSwitch(this);
            }
        } catch (Exception e) {
            Logger2.error(e.getMessage());
        }
    }

    /**
     * Builds one key-value event holding protect_switch, a count pair for each permission short
     * name and the two notification counters.
     */
    private static void reportPrivacyProtectDetails(Context context) {
        Map<String, String> privacyProtectStaticsMap = new HashMap<>();
        // privacy_protect_switch
        boolean privacy_protect_switch = false;
        Map<String, Integer> permissionStates =
                PrivacyProtectUtils.getPermissionStates(context, "");
        Collection<Integer> values = permissionStates.values();
        // protect_switch becomes 1 as soon as any state is non-zero, and stays 0 for an empty map.
        for (Integer state : values) {
            if (state != 0) {
                privacy_protect_switch = true;
                break;
            }
        }
        privacyProtectStaticsMap.put("protect_switch", privacy_protect_switch ? "1" : "0");

        // Each entry is protected count over protected non-system count, for example 5/3; the
        // location short name is left out.
        for(final String permission : PermissionTables.SHORT_NAMES) {
            if ("location".equals(permission)) {
                continue;
            }
            int protectedNonSystemPackagesSize = PrivacyProtectUtils.getProtectedNonSystemPackages(context, permission).size();
            int protectedPackagesSize = PrivacyProtectUtils.getProtectedPackages(context, permission).size();
            privacyProtectStaticsMap.put(permission, protectedPackagesSize+ "/" + protectedNonSystemPackagesSize);
        }
        int PERMANENT_NOTIFICATION_SHOW = android.provider.Settings.System.getInt(context.getContentResolver(),
                "permanent_notification_show", 0);
        int PERMANENT_NOTIFICATION_CLICK = android.provider.Settings.System.getInt(context.getContentResolver(),
                "permanent_notification_click", 0);
        privacyProtectStaticsMap.put("permanent_notification_show", String.valueOf(PERMANENT_NOTIFICATION_SHOW));
        privacyProtectStaticsMap.put("permanent_notification_click", String.valueOf(PERMANENT_NOTIFICATION_CLICK));

        Analytics.reportKvEvent(context.getApplicationContext(),"KVEvent", "QX_privacy_protect_details", privacyProtectStaticsMap);
        Logger2.debug("PermissionRecordStatisticsService", "privacyProtectStaticsMap:" + privacyProtectStaticsMap);
        // Counters are zeroed only after the event is sent, so each report covers the counts since
        // the previous one.
        android.provider.Settings.System.putInt(context.getContentResolver(), "permanent_notification_show", 0);
        android.provider.Settings.System.putInt(context.getContentResolver(), "permanent_notification_click", 0);
    }

    /**
     * Reports the secure clipboard_ai_smart_protection value as a string, 0 when it is unset.
     */
    private void reportClipboardAiSwitch(Context context) {
        int switchSet = Settings.Secure.getInt(context.getContentResolver(),
                "clipboard_ai_smart_protection", 0);
        Map<String, String> map = new HashMap<String, String>();
        map.put("switch", String.valueOf(switchSet));
        Analytics.report(context,"2009204","QX_clipboard_ai_switch", map);
    }
}

/*
 * Keeps a per-package permission table in a content provider in step with the installed packages,
 * handling one intent at a time on the IntentService worker thread. Each row holds three long
 * bitmasks, accept, reject and prompt, where bit i stands for entry i of
 * PermissionConstants.permissionList, plus per-permission columns written by fillPermissionValues.
 * onHandleIntent routes package add, replace, remove, boot, database-update and restore intents to
 * insertNewItem for new rows, updateItem for existing rows, or a delete. Both paths pick a choice
 * code per permission, where 0 sets the accept bit, 1 the reject bit and 2 the prompt bit, drawing
 * on suggestion bundles, preset records and shared-uid grant state. Every intent that passes the
 * feature check runs between PackageInfoUtils.addProtect and a releaseProtect in finally.
 */
package com.valberen.securitypermission.permission;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.app.IntentService;
import android.app.OplusWhiteListManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import com.oplus.app.IOplusProtectConnection;
import com.oplus.multiapp.OplusMultiAppManager;
import com.valberen.securitypermission.common.backup.PermissionBackupInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import permission.control.AppInfoUtils;
import permission.control.AppLabelUtil;
import permission.control.AppNameUtils;
import permission.control.EventRecorder;
import control.PackageDataCleaner;
import permission.control.PackageInfoUtils;
import control.RomPermissionHelper;
import control.SuggestBitsCalculator;
import pritenix.FeatureFlags;
import app.permission.data.PermissionUriData;
import permission.preset.PermissionRecord;
import permission.preset.SuggestPermissionUtils;
import app.log.Logger2;
import permission.PermissionGroup;
import app.permission3.PresetPermissionManager;
import app.privacy.PrivacyEntry;
import permission2.PermissionContract;
import app.jaltalor.PermissionConstants;
import app.permission.suggest.SuggestPermission;
import app.util.PackageUtils;

public class PermissionService extends IntentService {
    private static final boolean debugEnabled = Logger2.isSwitchOn();
    /**
     * Choice code used for every permission bit when insertNewItem runs with isDefaultApp true;
     * the value 2 puts the bit in the prompt mask. It is static and not final, so every instance
     * in the process shares one value.
     */
    private static int defaultPermissionChoice = 2;
    /**
     * Set by the protect-connection callbacks: true after onError or onSuccess, false after
     * onTimeout. In the shown code it is read only by the log line in onHandleIntent, so it
     * affects no decision.
     */
    private boolean addedStageProtectInfo = false;
    /**
     * Callback passed to PackageInfoUtils.addProtect at the start of each handled intent; its
     * three methods only record the outcome in addedStageProtectInfo and log it.
     */
    private final IOplusProtectConnection protectConnection = new IOplusProtectConnection.Stub() {
        @Override
        public void onError(int i) {
            PermissionService.this.addedStageProtectInfo = true;
            Logger2.debugWithTag("PermissionService", "addStageProtectInfo error");
        }

        @Override
        public void onSuccess() {
            PermissionService.this.addedStageProtectInfo = true;
            Logger2.debugWithTag("PermissionService", "addStageProtectInfo success");
        }

        @Override
        public void onTimeout() {
            PermissionService.this.addedStageProtectInfo = false;
            Logger2.debugWithTag("PermissionService", "addStageProtectInfo timeout");
        }
    };
    /**
     * Guards the game-list membership check and the SEND_SMS bit update in insertNewItem. It is a
     * private instance monitor, so it serialises only callers that use this service object.
     */
    private final Object lock = new Object();
    private Map<String, PrivacyEntry> permissionItems = null;

    public PermissionService() {
        super("PermissionService");
    }

    /**
     * Fills the per-permission columns of a row from the package's requested permissions and
     * rebuilds the permissions list, which insertNewItem and updateItem later pass to
     * EventRecorder.recordPermissions. A requested permission writes 1 and usually adds its name
     * to the list; an absent one writes null. Several columns are only ever 1 for non-system apps.
     * The caller's accept, reject and prompt values are left untouched.
     */
    private void fillPermissionValues(ContentValues values, List<String> permissions, PackageInfo pkgInfo) {
        PackageManager pm = getPackageManager();
        // The list is cleared first so that a reused list never carries names from an earlier
        // package.
        permissions.clear();
        int targetSdkVersion = 0;
        boolean isSystemAPP = false;
        boolean hasSendSms = false;
        List<String> requestedPermissions = null;
        // With a null pkgInfo, or one whose requestedPermissions is null, requestedPermissions
        // stays null and the whole block below is skipped, so only bind_vpn is written. When
        // applicationInfo is null, targetSdkVersion stays 0 and isSystemAPP stays false, so every
        // targetSdkVersion > 22 check below fails.
        if (pkgInfo != null) {
            try {
                if (pkgInfo.requestedPermissions != null) {
                    requestedPermissions = Arrays.asList(pkgInfo.requestedPermissions);
                    if (pkgInfo.applicationInfo != null) {
                        targetSdkVersion = pkgInfo.applicationInfo.targetSdkVersion;
                        isSystemAPP = pkgInfo.applicationInfo.isSystemApp();
                    }
                }
            } catch (Exception ex) {
                // An exception while reading the package fields is only logged; whatever was read
                // before it is kept.
                Logger2.errorWithTag("PermissionService", ex.getMessage());
            }
        }
        if (requestedPermissions != null) {
            // CALL_PHONE also sets the call_forwarding column for non-system apps. For a system
            // app that requests it, call_forwarding is neither set nor nulled, so the key is
            // absent from values.
            if (requestedPermissions.contains("android.permission.CALL_PHONE")) {
                values.put("call", 1);
                permissions.add("android.permission.CALL_PHONE");
                if (!isSystemAPP) {
                    values.put("call_forwarding", 1);
                }
            } else {
                values.putNull("call");
                values.putNull("call_forwarding");
            }
            if (requestedPermissions.contains("android.permission.READ_CALL_LOG")) {
                values.put("read_call", 1);
                permissions.add("android.permission.READ_CALL_LOG");
            } else {
                values.putNull("read_call");
            }
            if (requestedPermissions.contains("android.permission.WRITE_CALL_LOG")) {
                values.put("write_call", 1);
                permissions.add("android.permission.WRITE_CALL_LOG");
            } else {
                values.putNull("write_call");
            }
            if (requestedPermissions.contains("android.permission.READ_CONTACTS")) {
                values.put("read_contacts", 1);
                permissions.add("android.permission.READ_CONTACTS");
            } else {
                values.putNull("read_contacts");
            }
            if (requestedPermissions.contains("android.permission.WRITE_CONTACTS")) {
                values.put("write_contacts", 1);
                permissions.add("android.permission.WRITE_CONTACTS");
            } else {
                values.putNull("write_contacts");
            }
            // READ_SMS also brings READ_MMS into the columns and the list, but only for non-system
            // apps.
            if (requestedPermissions.contains("android.permission.READ_SMS")) {
                values.put("read_sms", 1);
                permissions.add("android.permission.READ_SMS");
                if (!isSystemAPP) {
                    values.put("read_mms", 1);
                    permissions.add("android.permission.READ_MMS");
                }
            } else {
                values.putNull("read_sms");
                values.putNull("read_mms");
            }
            // send_mms is decided in two places, here and again after the NFC check. Traced for a
            // non-system app: requesting SEND_SMS sets send_mms to 1 here and the later check
            // leaves it alone. Requesting only INTERNET skips the null here, and the later check
            // sets 1 and adds SEND_MMS. With neither permission requested, both places write null.
            if (requestedPermissions.contains("android.permission.SEND_SMS")) {
                values.put("send_sms", 1);
                hasSendSms = true;
                permissions.add("android.permission.SEND_SMS");
                if (!isSystemAPP) {
                    values.put("send_mms", 1);
                    permissions.add("android.permission.SEND_MMS");
                }
            } else {
                values.putNull("send_sms");
                if (!requestedPermissions.contains("android.permission.INTERNET")) {
                    values.putNull("send_mms");
                }
            }
            // WRITE_SMS sets the SMS and MMS write columns together, and a system app always gets
            // null for both.
            if (!isSystemAPP && requestedPermissions.contains("android.permission.WRITE_SMS")) {
                values.put("write_sms", 1);
                permissions.add("android.permission.WRITE_SMS");
                values.put("write_mms", 1);
                permissions.add("android.permission.WRITE_MMS");
            } else {
                values.putNull("write_sms");
                values.putNull("write_mms");
            }
            // CHANGE_NETWORK_STATE, CHANGE_WIFI_STATE, BLUETOOTH_ADMIN, NFC and the browser
            // history permission further down are tracked only for non-system apps; a system app
            // always gets null for them.
            if (!isSystemAPP && requestedPermissions.contains("android.permission.CHANGE_NETWORK_STATE")) {
                values.put("change_gprs_state", 1);
                permissions.add("android.permission.CHANGE_NETWORK_STATE");
            } else {
                values.putNull("change_gprs_state");
            }
            if (!isSystemAPP && requestedPermissions.contains("android.permission.CHANGE_WIFI_STATE")) {
                values.put("change_wifi_state", 1);
                permissions.add("android.permission.CHANGE_WIFI_STATE");
            } else {
                values.putNull("change_wifi_state");
            }
            if (!isSystemAPP && requestedPermissions.contains("android.permission.BLUETOOTH_ADMIN")) {
                values.put("change_bt_state", 1);
                permissions.add("android.permission.BLUETOOTH_ADMIN");
            } else {
                values.putNull("change_bt_state");
            }
            // Either location permission sets the single gps_location column, and the list always
            // records the fine-location name, matching how isPermissionEnabled treats the two as
            // one.
            if (requestedPermissions.contains("android.permission.ACCESS_FINE_LOCATION") || requestedPermissions.contains("android.permission.ACCESS_COARSE_LOCATION")) {
                values.put("gps_location", 1);
                permissions.add("android.permission.ACCESS_FINE_LOCATION");
            } else {
                values.putNull("gps_location");
            }
            if (requestedPermissions.contains("android.permission.CAMERA")) {
                values.put("camera", 1);
                permissions.add("android.permission.CAMERA");
            } else {
                values.putNull("camera");
            }
            if (requestedPermissions.contains("android.permission.RECORD_AUDIO")) {
                values.put("record_audio", 1);
                permissions.add("android.permission.RECORD_AUDIO");
            } else {
                values.putNull("record_audio");
            }
            if (!isSystemAPP && requestedPermissions.contains("android.permission.NFC")) {
                values.put("change_nfc_state", 1);
                permissions.add("android.permission.NFC");
            } else {
                values.putNull("change_nfc_state");
            }
            // hasSendSms stops INTERNET from deciding send_mms a second time after SEND_SMS
            // already did. The contains check keeps a duplicate SEND_MMS out of the list.
            if (!isSystemAPP && requestedPermissions.contains("android.permission.INTERNET") && !hasSendSms) {
                values.put("send_mms", 1);
                if (!permissions.contains("android.permission.SEND_MMS")) {
                    permissions.add("android.permission.SEND_MMS");
                }
            } else if (!requestedPermissions.contains("android.permission.SEND_SMS")) {
                values.putNull("send_mms");
            }
            if (!isSystemAPP && requestedPermissions.contains("com.android.browser.permission.READ_HISTORY_BOOKMARKS")) {
                values.put("read_browser", 1);
                permissions.add("com.android.browser.permission.READ_HISTORY_BOOKMARKS");
            } else {
                values.putNull("read_browser");
            }
            if (requestedPermissions.contains("android.permission.READ_CALENDAR")) {
                values.put("read_calendar", 1);
                permissions.add("android.permission.READ_CALENDAR");
            } else {
                values.putNull("read_calendar");
            }
            if (requestedPermissions.contains("android.permission.WRITE_CALENDAR")) {
                values.put("write_calendar", 1);
                permissions.add("android.permission.WRITE_CALENDAR");
            } else {
                values.putNull("write_calendar");
            }
            // For GET_ACCOUNTS and the other checks gated on targetSdkVersion > 22 below, a
            // requesting app with a lower target takes neither branch, so the key is left out of
            // values. An insert then stores the column default, and an update keeps the stored
            // value.
            if (requestedPermissions.contains("android.permission.GET_ACCOUNTS")) {
                if (targetSdkVersion > 22) {
                    values.put("get_accounts", 1);
                    permissions.add("android.permission.GET_ACCOUNTS");
                }
            } else {
                values.putNull("get_accounts");
            }
            if (requestedPermissions.contains("android.permission.READ_PHONE_STATE")) {
                values.put("read_phone_state", 1);
                permissions.add("android.permission.READ_PHONE_STATE");
            } else {
                values.putNull("read_phone_state");
            }
            if (requestedPermissions.contains("com.android.voicemail.permission.ADD_VOICEMAIL")) {
                values.put("add_voicemail", 1);
                permissions.add("com.android.voicemail.permission.ADD_VOICEMAIL");
            } else {
                values.putNull("add_voicemail");
            }
            if (requestedPermissions.contains("android.permission.USE_SIP")) {
                values.put("use_sip", 1);
                permissions.add("android.permission.USE_SIP");
            } else {
                values.putNull("use_sip");
            }
            if (requestedPermissions.contains("android.permission.PROCESS_OUTGOING_CALLS")) {
                if (targetSdkVersion > 22) {
                    values.put("process_outgoing_calls", 1);
                    permissions.add("android.permission.PROCESS_OUTGOING_CALLS");
                }
            } else {
                values.putNull("process_outgoing_calls");
            }
            if (requestedPermissions.contains("android.permission.RECEIVE_SMS")) {
                values.put("receive_sms", 1);
                permissions.add("android.permission.RECEIVE_SMS");
            } else {
                values.putNull("receive_sms");
            }
            if (requestedPermissions.contains("android.permission.RECEIVE_MMS")) {
                if (targetSdkVersion > 22) {
                    values.put("receive_mms", 1);
                    permissions.add("android.permission.RECEIVE_MMS");
                }
            } else {
                values.putNull("receive_mms");
            }
            if (requestedPermissions.contains("android.permission.RECEIVE_WAP_PUSH")) {
                if (targetSdkVersion > 22) {
                    values.put("receive_wap_push", 1);
                    permissions.add("android.permission.RECEIVE_WAP_PUSH");
                }
            } else {
                values.putNull("receive_wap_push");
            }
            if (requestedPermissions.contains("android.permission.BODY_SENSORS")) {
                if (targetSdkVersion > 22) {
                    values.put("body_sensors", 1);
                    permissions.add("android.permission.BODY_SENSORS");
                }
            } else {
                values.putNull("body_sensors");
            }
            // Any of the three storage permissions maps to the one external_storage column and to
            // the name WR_EXTERNAL_STORAGE, which requestsPermission also accepts for these three.
            if (requestedPermissions.contains("android.permission.WRITE_EXTERNAL_STORAGE") || requestedPermissions.contains("android.permission.READ_EXTERNAL_STORAGE") || requestedPermissions.contains("android.permission.ACCESS_MEDIA_LOCATION")) {
                if (targetSdkVersion > 22) {
                    values.put("external_storage", 1);
                    permissions.add("android.permission.WR_EXTERNAL_STORAGE");
                }
            } else {
                values.putNull("external_storage");
            }
            // external_img follows only WRITE_EXTERNAL_STORAGE and only for non-system apps,
            // regardless of the target SDK gate above.
            if (!isSystemAPP && requestedPermissions.contains("android.permission.WRITE_EXTERNAL_STORAGE")) {
                values.put("external_img", 1);
            } else {
                values.putNull("external_img");
            }
            // ACTIVITY_RECOGNITION and READ_PHONE_NUMBERS have no target SDK gate, unlike the
            // block above them.
            if (requestedPermissions.contains("android.permission.ACTIVITY_RECOGNITION")) {
                permissions.add("android.permission.ACTIVITY_RECOGNITION");
                values.put("recognition", 1);
            } else {
                values.putNull("recognition");
            }
            if (requestedPermissions.contains("android.permission.READ_PHONE_NUMBERS")) {
                permissions.add("android.permission.READ_PHONE_NUMBERS");
                values.put("read_phone_numbers", 1);
            } else {
                values.putNull("read_phone_numbers");
            }
            // read_applist has no null branch, so when the permission is not requested the key is
            // absent from values.
            if (requestedPermissions.contains("com.android.permission.GET_INSTALLED_APPS")) {
                permissions.add("com.android.permission.GET_INSTALLED_APPS");
                values.put("read_applist", 1);
            }
        }
        // bind_vpn depends on AppLabelUtil.isBindVpnPackage rather than on the requested list, and
        // it is evaluated even when requestedPermissions was null.
        if (!isSystemAPP && pkgInfo != null && AppLabelUtil.isBindVpnPackage(this, pkgInfo.packageName)) {
            values.put("bind_vpn", 1);
        } else {
            values.putNull("bind_vpn");
        }
    }

    /**
     * Decides whether an entry of PermissionConstants.permissionList applies to a package;
     * updateItem clears all three mask bits of every entry for which this returns false. Any null
     * argument gives false. Two entries always apply, the VPN entry follows AppLabelUtil, call
     * forwarding follows CALL_PHONE, fine location accepts either location permission, and every
     * other entry goes through the alias rules in requestsPermission.
     */
    private static boolean isPermissionEnabled(Context context, PackageInfo packageInfo, String permission) {
        if (context == null || packageInfo == null || permission == null) {
            return false;
        }
        // These two entries return true for every package, so the updateItem sweep never clears
        // their bits.
        if ("com.android.permission.GET_INSTALLED_APPS".equals(permission) || "oplus.permission.PIN_SHORTCUT".equals(permission)) {
            return true;
        }
        // The VPN entry ignores the requested list entirely and asks AppLabelUtil by package name.
        if ("android.permission.BIND_VPN_SERVICE".equals(permission) && packageInfo.packageName != null) {
            return AppLabelUtil.isBindVpnPackage(context, packageInfo.packageName);
        }
        if ("oplus.permission.call.FORWARDING".equals(permission) && packageInfo.packageName != null) {
            return requestsPermission(packageInfo.requestedPermissions, "android.permission.CALL_PHONE");
        }
        if ("android.permission.ACCESS_FINE_LOCATION".equals(permission)) {
            return requestsPermission(packageInfo.requestedPermissions, "android.permission.ACCESS_FINE_LOCATION") || requestsPermission(packageInfo.requestedPermissions, "android.permission.ACCESS_COARSE_LOCATION");
        }
        return requestsPermission(packageInfo.requestedPermissions, permission);
    }

    /**
     * Returns true as soon as requestsPermission matches one entry of
     * PermissionConstants.permissionList, so aliases count too: a package requesting only INTERNET
     * matches through SEND_MMS if that name is in the list. insertNewItem uses it to decide
     * whether a system app with a preset record gets a row.
     */
    private static boolean requestsAnyKnownPermission(String[] requestedPermissions) {
        if (requestedPermissions == null) {
            return false;
        }
        for (String permission : PermissionConstants.permissionList) {
            if (requestsPermission(requestedPermissions, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests whether a tracked permission name is covered by a package's requested permissions,
     * applying alias rules to each requested entry. INTERNET counts as SEND_MMS, each SMS read,
     * write or send permission also covers its MMS counterpart, the storage permissions cover
     * WR_EXTERNAL_STORAGE, and WRITE_EXTERNAL_STORAGE covers ACCESS_MEDIA_PROVIDER. Null inputs
     * give false. Each array element is dereferenced, so elements must not be null.
     */
    private static boolean requestsPermission(String[] requestedPermissions, String permission) {
        if (permission == null || requestedPermissions == null) {
            return false;
        }
        for (String requestedPermission : requestedPermissions) {
            // The rename happens before any comparison, so a package requesting INTERNET matches
            // SEND_MMS but never the name INTERNET itself. Example: with requested {INTERNET},
            // permission INTERNET gives false, and permission SEND_MMS gives true through the
            // exact match at the end.
            if (requestedPermission.equals("android.permission.INTERNET")) {
                requestedPermission = "android.permission.SEND_MMS";
            }
            // Example: requested {READ_SMS} with permission READ_MMS returns true here, although
            // READ_MMS was never requested.
            if (requestedPermission.equals("android.permission.READ_SMS") && (permission.equals(requestedPermission) || permission.equals("android.permission.READ_MMS"))) {
                return true;
            }
            if (requestedPermission.equals("android.permission.WRITE_SMS") && (permission.equals(requestedPermission) || permission.equals("android.permission.WRITE_MMS"))) {
                return true;
            }
            if (requestedPermission.equals("android.permission.SEND_SMS") && (permission.equals(requestedPermission) || permission.equals("android.permission.SEND_MMS"))) {
                return true;
            }
            if (PermissionConstants.smsPermissions.contains(requestedPermission) && permission.equals(requestedPermission)) {
                return true;
            }
            // The media-location test uses contains rather than equals, so any requested name that
            // holds that text also counts as external storage.
            if ((requestedPermission.equals("android.permission.WRITE_EXTERNAL_STORAGE") || requestedPermission.equals("android.permission.READ_EXTERNAL_STORAGE") || requestedPermission.contains("android.permission.ACCESS_MEDIA_LOCATION")) && permission.equals("android.permission.WR_EXTERNAL_STORAGE")) {
                return true;
            }
            // Only WRITE_EXTERNAL_STORAGE covers ACCESS_MEDIA_PROVIDER; READ_EXTERNAL_STORAGE
            // alone does not make that bit apply.
            if (requestedPermission.equals("android.permission.WRITE_EXTERNAL_STORAGE") && permission.equals("android.permission.ACCESS_MEDIA_PROVIDER")) {
                return true;
            }
            if (permission.equals(requestedPermission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Strips the permissions in PermissionConstants.removedPermissions from every package row. It
     * first nulls the five delete_* columns in one bulk update, then reads each row's masks,
     * clears the removed bits and writes back only the rows whose masks changed. The aggregate row
     * keyed all_app_count is excluded from both steps. A failure in the bulk update is only
     * logged, and the mask pass still runs.
     */
    private void removeDeletePermissions(PermissionUriData uriData) {
        Logger2.infoWithTag("PermissionService", "doRemoveDeletePermissions");
        String[] packageSelectionArgs = {"all_app_count"};
        ContentValues values = new ContentValues();
        try {
            values.putNull("delete_call");
            values.putNull("delete_contacts");
            values.putNull("delete_sms");
            values.putNull("delete_mms");
            values.putNull("delete_calendar");
            getContentResolver().update(uriData.getUri(), values, "pkg_name!=?", packageSelectionArgs);
        } catch (Exception e) {
            Logger2.errorWithTag("PermissionService", e.getMessage());
        }
        String[] projection = {"pkg_name", "accept", "reject", "prompt"};
        Cursor cursor = null;
        try {
            // The second step reads only the package name and the three masks of each row.
            cursor = getContentResolver().query(uriData.getUri(), projection, "pkg_name!=?", packageSelectionArgs, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String pkgName = cursor.getString(cursor.getColumnIndex("pkg_name"));
                    long accept = cursor.getLong(cursor.getColumnIndex("accept"));
                    long reject = cursor.getLong(cursor.getColumnIndex("reject"));
                    long prompt = cursor.getLong(cursor.getColumnIndex("prompt"));
                    long newAccept = accept;
                    long newReject = reject;
                    long newPrompt = prompt;
                    // Each removed permission's mask is inverted and ANDed into all three masks.
                    // Example: if getPermissionMask returns 0x4 for one entry, accept 0x6 becomes
                    // 0x2 and reject 0x4 becomes 0.
                    for (String permission : PermissionConstants.removedPermissions) {
                        long permissionMask = ~PermissionConstants.getPermissionMask(permission);
                        newAccept &= permissionMask;
                        newReject &= permissionMask;
                        newPrompt &= permissionMask;
                    }
                    // Rows whose masks were already clean are not written, so a repeated run makes
                    // no per-row writes. values is cleared first because it still holds the
                    // delete_* nulls from the bulk step.
                    if (newAccept != accept || newReject != reject || newPrompt != prompt) {
                        values.clear();
                        values.put("accept", Long.valueOf(newAccept));
                        values.put("reject", Long.valueOf(newReject));
                        values.put("prompt", Long.valueOf(newPrompt));
                        String[] args = {pkgName};
                        getContentResolver().update(uriData.getUri(), values, "pkg_name=?", args);
                    }
                }
            }
        } catch (Exception e) {
            Logger2.errorWithTag("PermissionService", e.getMessage());
        } finally {
            // The cursor is closed in finally, so an exception in the loop never leaves it open; a
            // failure to close is only logged.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    Log.e("PermissionService", "close cursor error.");
                }
            }
        }
    }

    /**
     * Picks a choice code for one permission during insertNewItem. A package that does not share
     * its uid with other installed packages, or whose target SDK is 22 or lower, gets the preset
     * map's code, unless shouldSkipDefaults forces 2. A package on a uid shared by at least two
     * packages, with a higher target, mirrors the current grant instead. pkgInfo.applicationInfo
     * must be non-null.
     */
    private int resolveSharedUidChoice(boolean isPrivacyDefaultEnabled, int index, PackageInfo pkgInfo, String permission, HashMap<String, Integer> preset) {
        boolean isSharedUid = pkgInfo.sharedUserId != null;
        boolean isTargetQ = pkgInfo.applicationInfo.targetSdkVersion > 22;
        PackageManager pm = getPackageManager();
        String[] packages = pm.getPackagesForUid(pkgInfo.applicationInfo.uid);
        // A uid that only this package uses, shown by a single entry from getPackagesForUid, is
        // handled like a non-shared package.
        if (!isSharedUid || !isTargetQ || packages == null || packages.length <= 1) {
            return shouldSkipDefaults(pkgInfo.packageName) ? 2 : getChoiceFromMap(permission, index, preset);
        }
        Logger2.infoWithTag("PermissionService", "share uid " + Arrays.asList(packages));
        String group = AppNameUtils.getGroupForPermission(permission);
        // On a shared uid, a permission outside any group gets 2, so only grouped runtime
        // permissions can come out as accepted here.
        if (group == null) {
            return 2;
        }
        // checkPermission returns 0 for a granted permission, so a grant already held through the
        // shared uid becomes accept (0) and anything else becomes prompt (2).
        int choice = pm.checkPermission(permission, pkgInfo.packageName) != 0 ? 2 : 0;
        Logger2.infoWithTag("PermissionService", "share uid : permission " + permission + " , " + choice);
        return choice;
    }

    /**
     * Copies every row of the legacy table at PermissionContract.OLD_URI into ContentValues for
     * syncOldDatabase. An exception stops the scan and returns the rows gathered so far, so the
     * result is never null.
     */
    private List<ContentValues> readOldValues(Context context) {
        List<ContentValues> results = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(PermissionContract.OLD_URI, null, null, null, null);
            if (cursor != null) {
                int columnCount = cursor.getColumnCount();
                while (cursor.moveToNext()) {
                    ContentValues values = new ContentValues();
                    // Starts at column 1, so the first column of the old table is not copied.
                    // String columns are copied as strings, the two other listed type codes as
                    // Long, and columns of any other type are left out of the row.
                    for (int i = 1; i < columnCount; i++) {
                        String columnName = cursor.getColumnName(i);
                        int type = cursor.getType(i);
                        if (type == 3) {
                            values.put(columnName, cursor.getString(i));
                        } else if (type == 0 || type == 1) {
                            values.put(columnName, Long.valueOf(cursor.getLong(i)));
                        }
                    }
                    String pkgName = cursor.getString(cursor.getColumnIndex("pkg_name"));
                    Log.d("PermissionService", "get old value " + pkgName);
                    // Rows with no package name and the all_app_count aggregate row are dropped,
                    // so only per-package rows are migrated.
                    if (!(pkgName == null || pkgName.equals("all_app_count"))) {
                        results.add(values);
                    }
                }
            }
        } catch (Exception ex) {
            Logger2.errorWithTag("PermissionService", ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return results;
    }

    /**
     * Returns the preset's code for the permission, or 2 (prompt) when the map is null or has no
     * entry for it; index is not consulted.
     */
    private int getChoiceFromMap(String permission, int index, HashMap<String, Integer> preset) {
        if (preset == null || !preset.containsKey(permission)) {
            return 2;
        }
        return preset.get(permission).intValue();
    }

    /**
     * Picks the choice code for one permission during updateItem and for the VPN bit in
     * insertNewItem. For a package that does not share a multi-package uid at a higher target, the
     * masks decide. All three equal to -1 means no suggestion, and the preset map is used.
     * Otherwise the permission's bit gives 0 if set in accept, 1 if set in reject, and 2 if set in
     * neither. A shared-uid package gets 0 only for a granted grouped permission, and 2 otherwise.
     */
    private int getDefaultChoice(PackageInfo pkgInfo, String permission, long savedAccept, long savedReject, long savedPrompt, HashMap<String, Integer> preset) {
        boolean isSharedUid = pkgInfo.sharedUserId != null;
        boolean isTargetQ = pkgInfo.applicationInfo.targetSdkVersion > 22;
        PackageManager pm = getPackageManager();
        SuggestPermission suggestPerm = new PresetPermissionManager(this).getPermissionRecord(pkgInfo.packageName);
        // A preset record for the package always replaces the masks the caller passed, including
        // the -1 sentinel.
        if (suggestPerm != null) {
            savedAccept = suggestPerm.accept;
            savedReject = suggestPerm.reject;
            savedPrompt = suggestPerm.prompt;
        }
        String[] packages = pm.getPackagesForUid(pkgInfo.applicationInfo.uid);
        if (!isSharedUid || !isTargetQ || packages == null || packages.length <= 1) {
            isPrivacyDefaultEnabled(pkgInfo.packageName);
            int index = PermissionConstants.permissionList.indexOf(permission);
            // -1 is the no-suggestion sentinel and must appear in all three masks. Since -1 has
            // every bit set, a lone -1 mask next to real values would match every bit.
            if (savedAccept == -1 && savedReject == -1 && savedPrompt == -1) {
                return index == -1 ? 2 : getChoiceFromMap(permission, index, preset);
            } else if (index == -1) {
                return 2;
            } else {
                // Example: for index 3 the mask is 0x8. savedAccept 0x8 falls through to return 0.
                // savedAccept 0 with savedReject 0x8 returns 1. With neither bit set the result is
                // 2, even when the bit is set in savedPrompt.
                long permissionMask = 1L << index;
                if ((savedAccept & permissionMask) == 0) {
                    return (permissionMask & savedReject) != 0 ? 1 : 2;
                }
            }
        } else if (AppNameUtils.getGroupForPermission(permission) == null || pm.checkPermission(permission, pkgInfo.packageName) != 0) {
            return 2;
        }
        return 0;
    }

    /**
     * Builds or refreshes the row of every installed package for one user, at boot or on request.
     * An existing row goes through updateItem, or is deleted along with the package's data when
     * EventRecorder now skips the package. A missing row is inserted, with suggestion masks taken
     * from the bundled asset defaults. The first-boot flag in the first_boot_completed_app_list
     * preferences is read here and cleared at the end, which also closes the window in which
     * syncOldDatabase copies the legacy table.
     */
    private void initData(Context context, PermissionUriData uriData) {
        Logger2.debugWithTag("PermissionService", "init data begin in user: " + uriData.getUserId());
        SharedPreferences first_boot_preferences = context.getSharedPreferences("first_boot_completed_app_list", 0);
        SharedPreferences.Editor editor = first_boot_preferences.edit();
        // The flag defaults to true, so a fresh install counts as first boot until this method
        // reaches its end.
        Boolean isFirstBoot = first_boot_preferences.getBoolean("isFirstBootCompleted", true);
        List<PackageInfo> pkgInfos = context.getPackageManager().getInstalledPackages(134221824);
        // Returning here also skips clearing the first-boot flag, so the next run again counts as
        // first boot.
        if (pkgInfos == null) {
            return;
        }
        Map<String, PermissionRecord> defaultRecords = SuggestPermissionUtils.loadFromAssets(context);
        for (PackageInfo pkgInfo : pkgInfos) {
            // User 999 only handles packages that have a multi-app copy.
            if (pkgInfo == null || (999 == uriData.getUserId() && !OplusMultiAppManager.getInstance().getMultiAppList(0).contains(pkgInfo.packageName))) {
                continue;
            }
            // A bundle is built for every package. It is empty when the asset defaults have no
            // entry for the package, which the callees treat as no suggestion.
            Bundle suggestExtras = buildSuggestBundle(defaultRecords, pkgInfo.packageName);
            boolean isSkipped = EventRecorder.isSkippedPackage(this, pkgInfo.packageName, pkgInfo);
            // try-with-resources closes the cursor on both the continue path and the exception
            // path.
            try (Cursor cursor = context.getContentResolver().query(uriData.getUri(), null, "pkg_name=?", new String[]{pkgInfo.packageName}, null)) {
                if (cursor != null && cursor.moveToNext()) {
                    if (!isSkipped) {
                        updateItem(this, pkgInfo, cursor, suggestExtras, false, uriData);
                    } else {
                        // A package that now counts as skipped loses its row and its stored data
                        // instead of being refreshed.
                        getContentResolver().delete(uriData.getUri(), "pkg_name=?", new String[]{pkgInfo.packageName});
                        PackageDataCleaner.clearPackageData(this, pkgInfo.packageName);
                    }
                    // An existing row is only refreshed, not inserted again.
                    continue;
                }
            } catch (Exception e) {
                // A failed query is only logged, and control falls through to the insert path
                // below as if no row existed.
                Logger2.errorWithTag("PermissionService", "sdk updated: query exist package database failed: " + e);
            }
            if (!isSkipped) {
                // apply updates the in-memory preferences at once, so the getBoolean check below
                // already sees this entry. Traced: on first boot every package with a name is
                // marked and then inserted with isDefaultApp true. After first boot, the first
                // branch also inserts with true. isDefaultApp false is therefore reached only on
                // first boot, for a package whose name is null.
                if (isFirstBoot && pkgInfo.packageName != null) {
                    editor.putBoolean(pkgInfo.packageName, true);
                    editor.apply();
                }
                if (!isFirstBoot.booleanValue()) {
                    insertNewItem(context, pkgInfo, true, suggestExtras, uriData);
                } else if (first_boot_preferences.getBoolean(pkgInfo.packageName, false)) {
                    Logger2.debugWithTag("PermissionService", "initData insertNewItemForDefaultApp packageName = " + pkgInfo.packageName);
                    insertNewItem(context, pkgInfo, true, suggestExtras, uriData);
                } else {
                    Logger2.debugWithTag("PermissionService", "initData insertNewItem packageName = " + pkgInfo.packageName);
                    insertNewItem(context, pkgInfo, false, suggestExtras, uriData);
                }
            }
        }
        // ROM defaults are synced only on the run that found the first-boot flag still true.
        if (isFirstBoot.booleanValue()) {
            RomPermissionHelper.syncRomDefaults(this);
        }
        // The flag is cleared only after the loop, so an exception thrown out of the loop leaves
        // it true and the next init run repeats the first-boot path.
        editor.putBoolean("isFirstBootCompleted", false);
        editor.apply();
        AppInfoUtils.refreshWhitelist(this, uriData.getUserId());
        Logger2.debugWithTag("PermissionService", "init data end");
    }

    private void initRomData(Context context) {
        RomPermissionHelper.loadRomData(context);
    }

    /**
     * Turns the stored record for a package into a bundle with accept, reject and prompt longs. It
     * never returns null: an unknown package, an empty name or a null map yields an empty bundle.
     * insertNewItem and updateItem read an empty bundle as no suggestion, because they require all
     * three keys.
     */
    private Bundle buildSuggestBundle(Map<String, PermissionRecord> records, String pkgName) {
        Bundle bundle = new Bundle();
        if (!(records == null || pkgName == null || pkgName.isEmpty() || !records.containsKey(pkgName))) {
            PermissionRecord record = records.get(pkgName);
            if (record != null) {
                bundle.putLong("accept", record.accept);
                bundle.putLong("reject", record.reject);
                bundle.putLong("prompt", record.prompt);
            }
        }
        return bundle;
    }

    /**
     * Inserts the first row for a package. The masks come from, in order of precedence, a complete
     * suggestion bundle, a preset record from PresetPermissionManager, or per-permission defaults
     * computed from the requested list; the VPN bit is then added if still unset. A system app
     * gets a row only if isChecked was set on the way, while a non-system app always gets one.
     * After the insert, the method records the permissions list when a suggestion or record was
     * used, and then records the media-provider state.
     */
    private void insertNewItem(Context context, PackageInfo pkgInfo, Boolean isDefaultApp, Bundle accretedSuggest, PermissionUriData uriData) {
        if (EventRecorder.isSkippedPackage(this, pkgInfo.packageName, pkgInfo) || pkgInfo.applicationInfo == null) {
            return;
        }
        boolean isSystem = pkgInfo.applicationInfo.isSystemApp();
        boolean isTargetQ = pkgInfo.applicationInfo.targetSdkVersion > 22;
        long savedAccept;
        long savedReject;
        long savedPrompt;
        // Missing keys leave all three masks at the -1 no-suggestion sentinel, so a partial bundle
        // is treated the same as none.
        if (accretedSuggest == null || !accretedSuggest.containsKey("accept") || !accretedSuggest.containsKey("reject") || !accretedSuggest.containsKey("prompt")) {
            savedAccept = -1;
            savedReject = -1;
            savedPrompt = -1;
        } else {
            savedAccept = accretedSuggest.getLong("accept");
            savedReject = accretedSuggest.getLong("reject");
            savedPrompt = accretedSuggest.getLong("prompt");
            // An all-zero suggestion is also turned into the sentinel, so it counts as no
            // suggestion rather than as a row with nothing decided.
            if (savedAccept == 0 && savedReject == 0 && savedPrompt == 0) {
                savedAccept = -1;
                savedReject = -1;
                savedPrompt = -1;
            }
        }
        ArrayList<String> permissions = new ArrayList<>();
        ContentValues values = new ContentValues();
        values.put("pkg_name", pkgInfo.packageName);
        values.put("state", 1);
        SuggestPermission record = new PresetPermissionManager(this).getPermissionRecord(pkgInfo.packageName);
        // The preset map holds choice codes keyed by permission name. It fills the bits a
        // suggestion leaves unset and feeds resolveSharedUidChoice.
        HashMap<String, Integer> preset = new PresetPermissionManager(this).emptyPresetMap();
        long accept;
        long reject;
        long prompt;
        boolean isChecked;
        boolean hasSuggest;
        // Suggestion path, used for restores and bundled defaults. Bits that none of the three
        // masks mark are filled from the preset map, unless the package is a default app.
        if (savedAccept != -1 && savedReject != -1 && savedPrompt != -1) {
            if (!isDefaultApp) {
                for (Map.Entry<String, Integer> entry : preset.entrySet()) {
                    String key = entry.getKey();
                    Integer value = entry.getValue();
                    int index = PermissionConstants.permissionList.indexOf(key);
                    if (index != -1) {
                        long permissionBit = 1L << index;
                        // A preset code applies only to a bit the suggestion left undecided, so a
                        // suggested decision is never overwritten. Codes other than 0, 1 and 2 add
                        // nothing.
                        if (0 == (savedAccept & permissionBit) && 0 == (savedReject & permissionBit) && 0 == (savedPrompt & permissionBit)) {
                            if (value.intValue() == 0) {
                                savedAccept |= permissionBit;
                            } else if (value.intValue() == 1) {
                                savedReject |= permissionBit;
                            } else if (value.intValue() == 2) {
                                savedPrompt |= permissionBit;
                            }
                        }
                    }
                }
            }
            accept = savedAccept;
            reject = savedReject;
            // Bits of hdPermissions are stripped from accept and reject. Example: if savedAccept
            // is 0x6 and an hd permission's mask is 0x4, accept becomes 0x2. Prompt is not
            // stripped here, because it is recomputed on the next line.
            for (String hdPermission : PermissionConstants.hdPermissions) {
                long permissionBit = ~PermissionConstants.getPermissionMask(hdPermission);
                accept &= permissionBit;
                reject &= permissionBit;
            }
            // The stored prompt is what SuggestBitsCalculator derives from the unstripped
            // suggestion masks and the requested list. The suggestion's own prompt mask, including
            // preset bits added above, is therefore not stored.
            prompt = SuggestBitsCalculator.calculateSuggestBits(context, pkgInfo.packageName, savedAccept, savedReject, pkgInfo.requestedPermissions);
            isChecked = true;
            hasSuggest = true;
        } else if (record != null) {
            accept = record.accept;
            reject = record.reject;
            prompt = SuggestBitsCalculator.calculateSuggestBits(context, pkgInfo.packageName, accept, reject, pkgInfo.requestedPermissions);
            isChecked = requestsAnyKnownPermission(pkgInfo.requestedPermissions);
            hasSuggest = true;
        } else if (pkgInfo.requestedPermissions != null) {
            boolean isPrivacyDefaultEnabled = isPrivacyDefaultEnabled(pkgInfo.packageName);
            isChecked = false;
            accept = 0;
            prompt = 0;
            reject = 0;
            for (int i = 0; i < pkgInfo.requestedPermissions.length; i++) {
                String rpermission = pkgInfo.requestedPermissions[i];
                boolean isGroupPerm = AppNameUtils.getGroupForPermission(rpermission) != null;
                // For a non-system app, INTERNET is renamed to SEND_MMS only when neither SEND_MMS
                // nor SEND_SMS is requested, so the SEND_MMS bit is not decided twice.
                if (!isSystem && rpermission.equals("android.permission.INTERNET")) {
                    List<String> hList = Arrays.asList(pkgInfo.requestedPermissions);
                    if (hList.contains("android.permission.SEND_MMS") || hList.contains("android.permission.SEND_SMS")) {
                        continue;
                    }
                    // INTERNET is tracked as the MMS send permission.
                    rpermission = "android.permission.SEND_MMS";
                }
                if (PermissionConstants.permissionList.contains(rpermission)) {
                    int permissionIndex;
                    // For an app targeting above 22, a permission that belongs to a group gets no
                    // bit here; lower targets get a bit for every listed permission.
                    if (isTargetQ && isGroupPerm) {
                        permissionIndex = -1;
                    } else {
                        permissionIndex = PermissionConstants.permissionList.indexOf(rpermission);
                    }
                    if (permissionIndex != -1) {
                        int choice;
                        // A default app gets defaultPermissionChoice for every bit. Other apps go
                        // through resolveSharedUidChoice, which uses the preset map or the
                        // shared-uid grant state.
                        if (isDefaultApp) {
                            choice = defaultPermissionChoice;
                        } else {
                            choice = resolveSharedUidChoice(isPrivacyDefaultEnabled, permissionIndex, pkgInfo, rpermission, preset);
                        }
                        long permissionMark = 1L << permissionIndex;
                        // For a non-default app, SEND_SMS is always accepted when the package is
                        // on the game list, whatever choice was computed. The list is refreshed
                        // first when AppLabelUtil reports it stale. Default apps skip this and
                        // take the plain choice below.
                        if (!isDefaultApp && rpermission.equals("android.permission.SEND_SMS")) {
                            if (AppLabelUtil.shouldRefreshGameList()) {
                                AppLabelUtil.refreshGameList(this);
                            }
                            synchronized (this.lock) {
                                if (AppLabelUtil.isGameListed(pkgInfo.packageName)) {
                                    Logger2.debugWithTag("PermissionService", "sFilterGameList contains " + pkgInfo.packageName);
                                    accept |= permissionMark;
                                } else if (choice != 0) {
                                    if (1 == choice) {
                                        reject |= permissionMark;
                                    } else if (2 == choice) {
                                        prompt |= permissionMark;
                                    }
                                } else {
                                    accept |= permissionMark;
                                }
                            }
                        } else if (choice == 0) {
                            accept |= permissionMark;
                        } else if (1 == choice) {
                            reject |= permissionMark;
                        } else if (2 == choice) {
                            prompt |= permissionMark;
                        }
                        // isChecked is set whenever a listed permission got a bit position, even
                        // if the choice code matched none of the three cases.
                        isChecked = true;
                    }
                }
                // An app targeting 22 or lower that requests coarse location gets the
                // fine-location bit, since the table tracks location under the fine-location name.
                if (!isTargetQ && rpermission.equals("android.permission.ACCESS_COARSE_LOCATION")) {
                    int index = PermissionConstants.permissionList.indexOf("android.permission.ACCESS_FINE_LOCATION");
                    if (index != -1) {
                        int defaultChoice;
                        if (isDefaultApp) {
                            defaultChoice = defaultPermissionChoice;
                        } else {
                            defaultChoice = resolveSharedUidChoice(isPrivacyDefaultEnabled, index, pkgInfo, "android.permission.ACCESS_FINE_LOCATION", preset);
                        }
                        long permissionMark = 1L << index;
                        Logger2.debugWithTag("PermissionService", "For COARSE LOCATION: permission=" + rpermission + ", index=" + index + ", defaultChoice=" + defaultChoice + ", permissionMark=" + permissionMark);
                        if (defaultChoice == 0) {
                            accept |= permissionMark;
                        } else if (1 == defaultChoice) {
                            reject |= permissionMark;
                        } else if (2 == defaultChoice) {
                            prompt |= permissionMark;
                        }
                    }
                    isChecked = true;
                }
                // WRITE_SMS, READ_SMS and SEND_SMS each also decide their MMS counterpart for
                // non-system apps. They use the same default-app or shared-uid rule, applied to
                // the MMS name.
                if (rpermission.equals("android.permission.WRITE_SMS") && !isSystem) {
                    int writeMmsIndex = PermissionConstants.permissionList.indexOf("android.permission.WRITE_MMS");
                    if (writeMmsIndex != -1) {
                        int defaultChoice = isDefaultApp ? defaultPermissionChoice : resolveSharedUidChoice(isPrivacyDefaultEnabled, writeMmsIndex, pkgInfo, "android.permission.WRITE_MMS", preset);
                        long writeMmsBit = 1L << writeMmsIndex;
                        if (defaultChoice == 0) {
                            accept |= writeMmsBit;
                        } else if (1 == defaultChoice) {
                            reject |= writeMmsBit;
                        } else if (2 == defaultChoice) {
                            prompt |= writeMmsBit;
                        }
                    }
                }
                if (rpermission.equals("android.permission.READ_SMS") && !isSystem) {
                    int readMmsIndex = PermissionConstants.permissionList.indexOf("android.permission.READ_MMS");
                    if (readMmsIndex != -1) {
                        int defaultChoice = isDefaultApp ? defaultPermissionChoice : resolveSharedUidChoice(isPrivacyDefaultEnabled, readMmsIndex, pkgInfo, "android.permission.READ_MMS", preset);
                        long readMmsBit = 1L << readMmsIndex;
                        Logger2.debugWithTag("PermissionService", "For READ_MMS: permission=" + rpermission + ", index=" + readMmsIndex + ", defaultChoice=" + defaultChoice + ", permissionMark=" + readMmsBit);
                        if (defaultChoice == 0) {
                            accept |= readMmsBit;
                        } else if (1 == defaultChoice) {
                            reject |= readMmsBit;
                        } else if (2 == defaultChoice) {
                            prompt |= readMmsBit;
                        }
                    }
                    isChecked = true;
                }
                if (rpermission.equals("android.permission.SEND_SMS") && !isSystem) {
                    int sendMmsIndex = PermissionConstants.permissionList.indexOf("android.permission.SEND_MMS");
                    if (sendMmsIndex != -1) {
                        int defaultChoice = isDefaultApp ? defaultPermissionChoice : resolveSharedUidChoice(isPrivacyDefaultEnabled, sendMmsIndex, pkgInfo, "android.permission.SEND_MMS", preset);
                        long sendMmsBit = 1L << sendMmsIndex;
                        if (defaultChoice == 0) {
                            accept |= sendMmsBit;
                        } else if (1 == defaultChoice) {
                            reject |= sendMmsBit;
                        } else if (2 == defaultChoice) {
                            prompt |= sendMmsBit;
                        }
                    }
                    isChecked = true;
                }
                // CALL_PHONE also decides the call-forwarding entry for non-system apps, matching
                // the call_forwarding column that fillPermissionValues writes.
                if (rpermission.equals("android.permission.CALL_PHONE") && !isSystem) {
                    int callForwardingIndex = PermissionConstants.permissionList.indexOf("oplus.permission.call.FORWARDING");
                    if (callForwardingIndex != -1) {
                        int defaultChoice = isDefaultApp ? defaultPermissionChoice : resolveSharedUidChoice(isPrivacyDefaultEnabled, callForwardingIndex, pkgInfo, "oplus.permission.call.FORWARDING", preset);
                        long callForwardingBit = 1L << callForwardingIndex;
                        Logger2.debugWithTag("PermissionService", "For PERMISSION_CALL_FORWARDING: permission=oplus.permission.call.FORWARDING, index=" + callForwardingIndex + ", defaultChoice=" + defaultChoice + ", permissionMark=" + callForwardingBit);
                        if (defaultChoice == 0) {
                            accept |= callForwardingBit;
                        } else if (1 == defaultChoice) {
                            reject |= callForwardingBit;
                        } else if (2 == defaultChoice) {
                            prompt |= callForwardingBit;
                        }
                    }
                    isChecked = true;
                }
            }
            // hasSuggest stays false on this path, so EventRecorder.recordPermissions is not
            // called after the insert.
            hasSuggest = false;
        } else {
            isChecked = false;
            hasSuggest = false;
            accept = 0;
            prompt = 0;
            reject = 0;
        }
        // The VPN bit is decided for any package that AppLabelUtil reports, whichever path ran
        // above. getDefaultChoice receives the suggestion masks, possibly extended by preset
        // codes, or the -1 sentinel.
        if (AppLabelUtil.isBindVpnPackage(context, pkgInfo.packageName)) {
            int bindVpnIndex = PermissionConstants.permissionList.indexOf("android.permission.BIND_VPN_SERVICE");
            if (bindVpnIndex != -1) {
                int defaultChoice = getDefaultChoice(pkgInfo, "android.permission.BIND_VPN_SERVICE", savedAccept, savedReject, savedPrompt, preset);
                long bindVpnBit = 1L << bindVpnIndex;
                // Checking all three masks keeps a VPN decision that the suggestion or preset
                // record already made.
                if ((accept & bindVpnBit) == 0 && (reject & bindVpnBit) == 0 && (prompt & bindVpnBit) == 0) {
                    if (defaultChoice == 0) {
                        accept |= bindVpnBit;
                    } else if (1 == defaultChoice) {
                        reject |= bindVpnBit;
                    } else if (2 == defaultChoice) {
                        prompt |= bindVpnBit;
                    }
                }
            }
            isChecked = true;
        }
        // A non-system app is always inserted; a system app only when one of the paths above set
        // isChecked.
        boolean isChecked2 = !pkgInfo.applicationInfo.isSystemApp() || isChecked;
        values.put("accept", Long.valueOf(accept));
        values.put("reject", Long.valueOf(reject));
        values.put("prompt", Long.valueOf(prompt));
        // Called after the masks are placed, so masks and columns go into the same insert. It also
        // fills permissions, which recordPermissions below reads.
        fillPermissionValues(values, permissions, pkgInfo);
        if (isChecked2) {
            Logger2.debugWithTag("PermissionService", "PACKAGE_ADDED, insert values=" + values + ",hasSuggestValues:" + hasSuggest);
            context.getContentResolver().insert(uriData.getUri(), values);
            // The system property defaults to true when unset. Permissions are recorded only when
            // the masks came from a suggestion or a preset record.
            if (SystemProperties.getBoolean("persist.sys.permission.enable", true) && hasSuggest) {
                EventRecorder.recordPermissions(context, pkgInfo.packageName, permissions, true, uriData);
            }
            // State 1 is recorded when the ACCESS_MEDIA_PROVIDER mask overlaps accept, and 2
            // otherwise, including when that permission is not tracked for the package.
            if ((PermissionConstants.getPermissionMask("android.permission.ACCESS_MEDIA_PROVIDER") & accept) == 0) {
                EventRecorder.recordState(pkgInfo.packageName, 2);
            } else {
                EventRecorder.recordState(pkgInfo.packageName, 1);
            }
        }
    }

    /**
     * True when the bit is in none of the three masks. updateItem passes the masks stored in the
     * row, so a default is applied only to permissions the row has never decided.
     */
    private boolean isUnset(long accept, long reject, long prompt, long permissionMark) {
        return (accept & permissionMark) == 0 && (reject & permissionMark) == 0 && (prompt & permissionMark) == 0;
    }

    /**
     * Returns the privacy_func_switch preference, which defaults to true. It returns false when
     * the intercept feature is off or the package name contains a fixed prefix. A preferences
     * failure is logged and leaves the result true.
     */
    private boolean isPrivacyDefaultEnabled(String packageName) {
        if (!FeatureFlags.isPermissionInterceptEnabled()) {
            return false;
        }
        boolean isPrivacyDefaultEnabled = true;
        try {
            if (packageName != null && packageName.contains("com.cttl.")) {
                return false;
            }
            isPrivacyDefaultEnabled = getSharedPreferences("privacy_default_permission_choice", 0).getBoolean("privacy_func_switch", true);
        } catch (Exception ex) {
            Logger2.errorWithTag("PermissionService", ex.getMessage());
        }
        return isPrivacyDefaultEnabled;
    }

    /**
     * True for a null name, when the intercept feature is off, or for a name containing the fixed
     * prefix. resolveSharedUidChoice then returns 2 and ignores the preset map.
     */
    private boolean shouldSkipDefaults(String packageName) {
        if (packageName == null) {
            return true;
        }
        if (!FeatureFlags.isPermissionInterceptEnabled()) {
            return true;
        }
        return packageName.contains("com.cttl.");
    }

    /**
     * Logs one mask change for updateItem; equal values produce no log line.
     */
    private void logStateChange(long oldState, long newState, String pkgName, String type) {
        if (oldState != newState) {
            Logger2.debugWithTag("PermissionService", type + ": old state=" + oldState + "; updated state=" + newState + ". from package=" + pkgName);
        }
    }

    /**
     * Sets one app-op mode for the package's uid. It is called on PACKAGE_ADDED for packages that
     * request WRITE_SMS. A package that can no longer be found is only logged.
     */
    private void setWriteSmsAppOp(String packageName) {
        AppOpsManager appOps = (AppOpsManager) getSystemService("appops");
        try {
            appOps.setMode(15, getPackageManager().getPackageInfo(packageName, 8192).applicationInfo.uid, packageName, 1);
            Logger2.debugWithTag("PermissionService", " appOps.setMode for :" + packageName);
        } catch (PackageManager.NameNotFoundException e) {
            Logger2.debugWithTag("PermissionService", "package not found: " + packageName);
        }
    }

    /**
     * Copies the legacy table into CONTENT_URI, but only while the first-boot flag shared with
     * initData is still true. onHandleIntent calls it before initData, and initData clears that
     * flag, so the copy happens only on runs before the first completed init. Each non-empty row
     * is inserted as read. Any exception is logged and ends the copy.
     */
    private void syncOldDatabase() {
        try {
            // An absent flag reads as true, so a device that never completed initData still copies
            // the table.
            if (!Boolean.valueOf(getSharedPreferences("first_boot_completed_app_list", 0).getBoolean("isFirstBootCompleted", true)).booleanValue()) {
                return;
            }
            Log.d("PermissionService", "syncOldDatabase");
            List<ContentValues> old = readOldValues(this);
            if (old != null && old.size() > 0) {
                for (ContentValues values : old) {
                    if (values != null && values.size() > 0) {
                        // Rows are inserted at CONTENT_URI rather than at the user-specific URI
                        // from PermissionUriData.
                        getContentResolver().insert(PermissionContract.CONTENT_URI, values);
                    }
                }
            }
        } catch (Exception ex) {
            Logger2.errorWithTag("PermissionService", ex.getMessage());
        }
    }

    /**
     * Refreshes one package's row during a database-update pass. A missing row is inserted with no
     * suggestion; an existing row gets a non-forced updateItem that only fills bits the row has
     * not decided. The cursor is closed on every path and errors are logged, except that
     * throwables other than Exception are rethrown after the close.
     */
    private void updateCertainPermissionItem(String pkgName, PackageInfo packageInfo, PermissionUriData uriData) {
        Logger2.verboseWithTag("PermissionService", "updateCertainPermissionItem");
        String[] args = {pkgName};
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uriData.getUri(), null, "pkg_name=?", args, null);
            // An empty or unreadable cursor counts as a missing row, and insertNewItem is called
            // with isDefaultApp false.
            if (cursor == null || cursor.getCount() <= 0 || !cursor.moveToNext()) {
                insertNewItem(this, packageInfo, false, null, uriData);
            } else {
                updateItem(this, packageInfo, cursor, null, false, uriData);
            }
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ex) {
                    Logger2.errorWithTag("PermissionService", ex.getMessage());
                }
            }
        } catch (Exception ex2) {
            Logger2.errorWithTag("PermissionService", ex2.getMessage());
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ex3) {
                    Logger2.errorWithTag("PermissionService", ex3.getMessage());
                }
            }
        } catch (Throwable th) {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ex4) {
                    Logger2.errorWithTag("PermissionService", ex4.getMessage());
                }
            }
            throw th;
        }
    }

    /**
     * Merges a package's current requested permissions into its existing row, on which cursor is
     * positioned. Without force, the stored masks are kept: only bits the row has never decided
     * get defaults from getDefaultChoice, and then bits for permissions that no longer apply are
     * cleared. With force, used for backup restore, the suggestion bundle's masks replace the
     * stored ones and must be complete, or nothing happens. The row is written only if a mask
     * changed.
     */
    @SuppressLint({"Range"})
    private void updateItem(Context context, PackageInfo packageInfo, Cursor cursor, Bundle accretedSuggest, Boolean isForceUpdate, PermissionUriData uriData) {
        if (EventRecorder.isSkippedPackage(this, packageInfo.packageName, packageInfo)) {
            return;
        }
        HashMap<String, Integer> preset = new PresetPermissionManager(this).emptyPresetMap();
        // -1 in all three marks the absence of a suggestion; getDefaultChoice reads that state and
        // falls back to the preset map.
        long accept = -1;
        long reject = -1;
        long prompt = -1;
        if (accretedSuggest != null) {
            try {
                if (accretedSuggest.containsKey("accept") && accretedSuggest.containsKey("reject") && accretedSuggest.containsKey("prompt")) {
                    accept = accretedSuggest.getLong("accept");
                    reject = accretedSuggest.getLong("reject");
                    prompt = accretedSuggest.getLong("prompt");
                    // As in insertNewItem, preset codes fill only the bits the suggestion leaves
                    // undecided.
                    for (Map.Entry<String, Integer> entry : preset.entrySet()) {
                        String permission = entry.getKey();
                        Integer choice = entry.getValue();
                        int index = PermissionConstants.permissionList.indexOf(permission);
                        if (index != -1) {
                            long permissionBit = 1L << index;
                            if (0 == (accept & permissionBit) && 0 == (reject & permissionBit) && 0 == (prompt & permissionBit)) {
                                if (choice.intValue() == 0) {
                                    accept |= permissionBit;
                                } else if (choice.intValue() == 1) {
                                    reject |= permissionBit;
                                } else if (choice.intValue() == 2) {
                                    prompt |= permissionBit;
                                }
                            }
                        }
                    }
                    // A normal update recomputes prompt from the suggestion. A forced restore
                    // keeps the backup's prompt mask plus any preset bits added above.
                    if (!isForceUpdate) {
                        prompt = SuggestBitsCalculator.calculateSuggestBits(context, packageInfo.packageName, accept, reject, packageInfo.requestedPermissions);
                    }
                }
            } catch (Exception ex) {
                Logger2.errorWithTag("PermissionService", ex.getMessage());
            }
        }
        // A forced update with an incomplete bundle returns before touching the row, so an
        // incomplete backup entry leaves the stored row as it was.
        if (isForceUpdate && (accept == -1 || reject == -1 || prompt == -1)) {
            return;
        }
        ArrayList<String> permissions = new ArrayList<>();
        String[] args = {packageInfo.packageName};
        ContentValues values = new ContentValues();
        values.put("pkg_name", packageInfo.packageName);
        values.put("state", 1);
        // The cursor must already be on the package's row; every caller calls moveToNext before
        // passing it in.
        long savedAccept = cursor.getLong(cursor.getColumnIndex("accept"));
        long savedReject = cursor.getLong(cursor.getColumnIndex("reject"));
        long savedPrompt = cursor.getLong(cursor.getColumnIndex("prompt"));
        // A forced update starts from the given values, otherwise from the stored row.
        long newAccept;
        long newReject;
        long newPrompt;
        if (isForceUpdate) {
            newAccept = accept;
            newReject = reject;
            newPrompt = prompt;
        } else {
            newAccept = savedAccept;
            newReject = savedReject;
            newPrompt = savedPrompt;
        }
        if (packageInfo.requestedPermissions != null) {
            boolean hasWriteSmsPermission = false;
            boolean hasReadSmsPermission = false;
            // Every default below is gated by isUnset against the stored masks, not the new ones.
            // In a forced update the backup values therefore stay, and only bits the stored row
            // never decided gain a default.
            for (String rpermission : packageInfo.requestedPermissions) {
                if (rpermission.equals("android.permission.INTERNET")) {
                    rpermission = "android.permission.SEND_MMS";
                }
                // These flags stay true for all later iterations, so the WRITE_MMS and READ_MMS
                // blocks run again for each remaining entry; each repeat ORs in the same bit for
                // the same choice.
                if (rpermission.equals("android.permission.WRITE_SMS")) {
                    hasWriteSmsPermission = true;
                }
                if (rpermission.equals("android.permission.READ_SMS")) {
                    hasReadSmsPermission = true;
                }
                if (PermissionConstants.permissionList.contains(rpermission)) {
                    int permissionIndex = PermissionConstants.permissionList.indexOf(rpermission);
                    if (permissionIndex != -1) {
                        // The suggestion masks, not the stored ones, go to getDefaultChoice, so a
                        // suggestion bundle can decide a new bit. Without a suggestion they are -1
                        // and the preset map applies.
                        int defaultChoice = getDefaultChoice(packageInfo, rpermission, accept, reject, prompt, preset);
                        long permissionMark = 1L << permissionIndex;
                        // Because isUnset checks the stored masks, an already decided permission
                        // keeps its stored bit even if the default has since changed.
                        if (isUnset(savedAccept, savedReject, savedPrompt, permissionMark)) {
                            if (defaultChoice == 0) {
                                newAccept |= permissionMark;
                            } else if (1 == defaultChoice) {
                                newReject |= permissionMark;
                            } else if (2 == defaultChoice) {
                                newPrompt |= permissionMark;
                            }
                        }
                    }
                }
                if (hasWriteSmsPermission) {
                    int permissionIndex = PermissionConstants.permissionList.indexOf("android.permission.WRITE_MMS");
                    if (permissionIndex != -1) {
                        int defaultChoice = getDefaultChoice(packageInfo, "android.permission.WRITE_MMS", accept, reject, prompt, preset);
                        long permissionMark = 1L << permissionIndex;
                        if (isUnset(savedAccept, savedReject, savedPrompt, permissionMark)) {
                            if (defaultChoice == 0) {
                                newAccept |= permissionMark;
                            } else if (1 == defaultChoice) {
                                newReject |= permissionMark;
                            } else if (2 == defaultChoice) {
                                newPrompt |= permissionMark;
                            }
                        }
                    }
                }
                if (hasReadSmsPermission) {
                    int permissionIndex = PermissionConstants.permissionList.indexOf("android.permission.READ_MMS");
                    if (permissionIndex != -1) {
                        int defaultChoice = getDefaultChoice(packageInfo, "android.permission.READ_MMS", accept, reject, prompt, preset);
                        long permissionMark = 1L << permissionIndex;
                        if (isUnset(savedAccept, savedReject, savedPrompt, permissionMark)) {
                            if (defaultChoice == 0) {
                                newAccept |= permissionMark;
                            } else if (1 == defaultChoice) {
                                newReject |= permissionMark;
                            } else if (2 == defaultChoice) {
                                newPrompt |= permissionMark;
                            }
                        }
                    }
                }
                // Unlike insertNewItem, this maps coarse location to the fine-location bit for
                // every target SDK.
                if (TextUtils.equals("android.permission.ACCESS_COARSE_LOCATION", rpermission)) {
                    int permissionIndex = PermissionConstants.permissionList.indexOf("android.permission.ACCESS_FINE_LOCATION");
                    if (permissionIndex != -1) {
                        int defaultChoice = getDefaultChoice(packageInfo, "android.permission.ACCESS_FINE_LOCATION", accept, reject, prompt, preset);
                        long permissionMark = 1L << permissionIndex;
                        if (isUnset(savedAccept, savedReject, savedPrompt, permissionMark)) {
                            if (defaultChoice == 0) {
                                newAccept |= permissionMark;
                            } else if (1 == defaultChoice) {
                                newReject |= permissionMark;
                            } else if (2 == defaultChoice) {
                                newPrompt |= permissionMark;
                            }
                        }
                    }
                }
                if (TextUtils.equals("android.permission.SEND_SMS", rpermission)) {
                    int permissionIndex = PermissionConstants.permissionList.indexOf("android.permission.SEND_MMS");
                    if (permissionIndex != -1) {
                        int defaultChoice = getDefaultChoice(packageInfo, "android.permission.SEND_MMS", accept, reject, prompt, preset);
                        long permissionMark = 1L << permissionIndex;
                        if (isUnset(savedAccept, savedReject, savedPrompt, permissionMark)) {
                            if (defaultChoice == 0) {
                                newAccept |= permissionMark;
                            } else if (1 == defaultChoice) {
                                newReject |= permissionMark;
                            } else if (2 == defaultChoice) {
                                newPrompt |= permissionMark;
                            }
                        }
                    }
                }
                // Any storage permission decides the shared WR_EXTERNAL_STORAGE bit, matching the
                // external_storage column and the storage alias in requestsPermission.
                if (rpermission.equals("android.permission.WRITE_EXTERNAL_STORAGE") || rpermission.equals("android.permission.READ_EXTERNAL_STORAGE") || rpermission.contains("android.permission.ACCESS_MEDIA_LOCATION")) {
                    int permissionIndex = PermissionConstants.permissionList.indexOf("android.permission.WR_EXTERNAL_STORAGE");
                    if (permissionIndex != -1) {
                        int defaultChoice = getDefaultChoice(packageInfo, "android.permission.WR_EXTERNAL_STORAGE", accept, reject, prompt, preset);
                        long permissionMark = 1L << permissionIndex;
                        if (isUnset(savedAccept, savedReject, savedPrompt, permissionMark)) {
                            if (defaultChoice == 0) {
                                newAccept |= permissionMark;
                            } else if (1 == defaultChoice) {
                                newReject |= permissionMark;
                            } else if (2 == defaultChoice) {
                                newPrompt |= permissionMark;
                            }
                        }
                    }
                }
                if (rpermission.equals("android.permission.WRITE_EXTERNAL_STORAGE")) {
                    int permissionIndex = PermissionConstants.permissionList.indexOf("android.permission.ACCESS_MEDIA_PROVIDER");
                    if (permissionIndex != -1) {
                        int defaultChoice = getDefaultChoice(packageInfo, "android.permission.ACCESS_MEDIA_PROVIDER", accept, reject, prompt, preset);
                        long permissionMark = 1L << permissionIndex;
                        if (isUnset(savedAccept, savedReject, savedPrompt, permissionMark)) {
                            if (defaultChoice == 0) {
                                newAccept |= permissionMark;
                            } else if (1 == defaultChoice) {
                                newReject |= permissionMark;
                            } else if (2 == defaultChoice) {
                                newPrompt |= permissionMark;
                            }
                        }
                        // The media state is recorded from the new accept mask on every pass, even
                        // when the bit was already decided and left unchanged.
                        if ((permissionMark & newAccept) == 0) {
                            EventRecorder.recordState(packageInfo.packageName, 2);
                        } else {
                            EventRecorder.recordState(packageInfo.packageName, 1);
                        }
                    }
                }
                // For hdPermissions, the current state reported by EventRecorder wins; -1 from it
                // means unknown and falls back to getDefaultChoice.
                if (PermissionConstants.hdPermissions.contains(rpermission)) {
                    int permissionIndex = PermissionConstants.permissionList.indexOf(rpermission);
                    if (permissionIndex != -1) {
                        int defaultChoice = EventRecorder.getPermissionState(context, packageInfo, rpermission);
                        if (defaultChoice == -1) {
                            defaultChoice = getDefaultChoice(packageInfo, rpermission, accept, reject, prompt, preset);
                        }
                        long permissionMark = 1L << permissionIndex;
                        if (isUnset(savedAccept, savedReject, savedPrompt, permissionMark)) {
                            Logger2.debugWithTag("PermissionService", "PACKAGE_ADDED, HD permission=" + rpermission + ", index=" + permissionIndex + ", defaultChoice=" + defaultChoice + ", permissionMark=" + permissionMark);
                            if (defaultChoice == 0) {
                                newAccept |= permissionMark;
                            } else if (1 == defaultChoice) {
                                newReject |= permissionMark;
                            } else if (2 == defaultChoice) {
                                newPrompt |= permissionMark;
                            }
                        }
                    }
                }
            }
        }
        // A package that AppLabelUtil reports for VPN gets a default for the VPN bit if it is
        // undecided; any other package loses that bit in all three masks.
        if (AppLabelUtil.isBindVpnPackage(context, packageInfo.packageName)) {
            int permissionIndex = PermissionConstants.permissionList.indexOf("android.permission.BIND_VPN_SERVICE");
            if (permissionIndex != -1) {
                int defaultChoice = getDefaultChoice(packageInfo, "android.permission.BIND_VPN_SERVICE", accept, reject, prompt, preset);
                long permissionMark = 1L << permissionIndex;
                if (isUnset(savedAccept, savedReject, savedPrompt, permissionMark)) {
                    Logger2.debugWithTag("PermissionService", "PACKAGE_REPLACED, permission=android.permission.BIND_VPN_SERVICE, index=" + permissionIndex + ", defaultChoice=" + defaultChoice + ", permissionMark=" + permissionMark);
                    if (defaultChoice == 0) {
                        newAccept |= permissionMark;
                    } else if (1 == defaultChoice) {
                        newReject |= permissionMark;
                    } else if (2 == defaultChoice) {
                        newPrompt |= permissionMark;
                    }
                }
            }
        } else {
            int permissionIndex = PermissionConstants.permissionList.indexOf("android.permission.BIND_VPN_SERVICE");
            if (permissionIndex != -1) {
                long permissionMark = ~(1L << permissionIndex);
                newAccept &= permissionMark;
                newReject &= permissionMark;
                newPrompt &= permissionMark;
            }
        }
        String[] requestedPermissions = packageInfo.requestedPermissions;
        // Call forwarding follows CALL_PHONE the same way: it gets a default when undecided and is
        // cleared once CALL_PHONE is no longer requested.
        if (requestedPermissions != null && Arrays.asList(requestedPermissions).contains("android.permission.CALL_PHONE")) {
            int permissionIndex = PermissionConstants.permissionList.indexOf("oplus.permission.call.FORWARDING");
            if (permissionIndex != -1) {
                int defaultChoice = getDefaultChoice(packageInfo, "oplus.permission.call.FORWARDING", accept, reject, prompt, preset);
                long permissionMark = 1L << permissionIndex;
                if (isUnset(savedAccept, savedReject, savedPrompt, permissionMark)) {
                    Logger2.debugWithTag("PermissionService", "PACKAGE_REPLACED, permission=oplus.permission.call.FORWARDING, index=" + permissionIndex + ", defaultChoice=" + defaultChoice + ", permissionMark=" + permissionMark);
                    if (defaultChoice == 0) {
                        newAccept |= permissionMark;
                    } else if (1 == defaultChoice) {
                        newReject |= permissionMark;
                    } else if (2 == defaultChoice) {
                        newPrompt |= permissionMark;
                    }
                }
            }
        } else {
            int permissionIndex = PermissionConstants.permissionList.indexOf("oplus.permission.call.FORWARDING");
            if (permissionIndex != -1) {
                long permissionMark = ~(1L << permissionIndex);
                newAccept &= permissionMark;
                newReject &= permissionMark;
                newPrompt &= permissionMark;
            }
        }
        // Clear the bits of permissions the package no longer requests.
        for (int i = 0; i < PermissionConstants.permissionList.size(); i++) {
            // This sweep runs last, so it overrides any bit set above. Through the alias rules, a
            // package still keeps SEND_MMS via INTERNET, for example. A long shift wraps after 64
            // positions, so permissionList must stay within 64 names for the masks to hold
            // distinct bits.
            long permissionMark = 1L << i;
            if (!isPermissionEnabled(context, packageInfo, PermissionConstants.permissionList.get(i))) {
                newPrompt &= ~permissionMark;
                newAccept &= ~permissionMark;
                newReject &= ~permissionMark;
            }
        }
        values.put("accept", Long.valueOf(newAccept));
        values.put("reject", Long.valueOf(newReject));
        values.put("prompt", Long.valueOf(newPrompt));
        fillPermissionValues(values, permissions, packageInfo);
        logStateChange(savedAccept, newAccept, packageInfo.packageName, "accept");
        logStateChange(savedReject, newReject, packageInfo.packageName, "reject");
        logStateChange(savedPrompt, newPrompt, packageInfo.packageName, "prompt");
        // The write happens only when a mask changed, so column changes from fillPermissionValues
        // alone are not stored.
        if (newAccept != savedAccept || newReject != savedReject || newPrompt != savedPrompt) {
            Logger2.debugWithTag("PermissionService", "updateItem package: " + packageInfo.packageName + " force updated:" + isForceUpdate + " values : " + values);
            context.getContentResolver().update(uriData.getUri(), values, "pkg_name=?", args);
        }
        // Permissions are recorded only for forced restores, and with false as the flag that
        // insertNewItem passes as true.
        if (SystemProperties.getBoolean("persist.sys.permission.enable", true) && isForceUpdate) {
            EventRecorder.recordPermissions(context, packageInfo.packageName, permissions, false, uriData);
        }
    }

    /**
     * Dispatches one intent by its action. After the feature gate, every path runs between
     * PackageInfoUtils.addProtect and the releaseProtect in finally, early returns included. Add
     * or replace inserts or updates one row, and remove deletes it. Boot or init migrates the
     * legacy table and rebuilds all rows, and update types refresh groups of packages.
     * FORCE_UPDATE_ITEM restores masks and app ops from a backup list, and RESTORE_OPS sets one
     * uid mode. Exceptions are logged and never reach the caller.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // This return comes before addProtect, so no matching release is needed on this path.
        if (!FeatureFlags.isPermissionInterceptEnabled()) {
            Logger2.debugWithTag("PermissionService", "feature is not enabled.");
            return;
        }
        // The current user is the default. Most actions replace it with the PACKAGE_USER_ID extra
        // and set it on uriData, so that queries reach that user's table.
        int userId = getUserId();
        PermissionUriData uriData = new PermissionUriData(this);
        OplusWhiteListManager wlManager = new OplusWhiteListManager(this);
        try {
            String action = intent.getAction();
            if (action == null) {
                Logger2.debugWithTag("PermissionService", "onHandleIntent, action=null");
                return;
            }
            Log.d("PermissionService", "onHandleIntent, action=" + action + " current user: " + userId + ", addedStageProtectInfo=" + this.addedStageProtectInfo);
            // Registered once per intent before dispatch; the outcome arrives through
            // protectConnection.
            PackageInfoUtils.addProtect(this, wlManager, "protect pkg", 300000L, this.protectConnection);
            // Multi-app add events take the same path as normal package add and replace events,
            // and multi-app removal takes the removal path.
            boolean isAddOrReplace = action.equals("action.PACKAGE_ADDED") || action.equals("action.PACKAGE_REPLACED") || action.equals("oplus.intent.action.MULTI_APP_PACKAGE_ADDED");
            boolean isRemove = action.equals("action.PACKAGE_REMOVED") || action.equals("oplus.intent.action.MULTI_APP_PACKAGE_REMOVED");
            if (isAddOrReplace) {
                String packageName = null;
                try {
                    packageName = intent.getStringExtra("extra.PACKAGE_NAME");
                    userId = intent.getIntExtra("extra.PACKAGE_USER_ID", getUserId());
                    uriData.setUserId(userId);
                    // Only a fresh multi-app install, not a replacement, with the ecm_control
                    // switch on is considered here. A package missing from the white list kept in
                    // device-protected storage gets one app-op mode set for its uid in that user.
                    if (action.equals("oplus.intent.action.MULTI_APP_PACKAGE_ADDED") && !intent.getBooleanExtra("android.intent.extra.REPLACING", false) && FeatureFlags.PermissionSwitchRegistry.getSwitch("ecm_control").isEnabled(this)) {
                        Set<String> whiteList = createDeviceProtectedStorageContext().getSharedPreferences("ecm_sp_file", 0).getStringSet("ecm_sp_white_list", null);
                        boolean isWhiteListed = whiteList != null && whiteList.contains(packageName);
                        if (!isWhiteListed) {
                            ((AppOpsManager) getSystemService("appops")).setMode(119, getPackageManager().getPackageInfoAsUser(packageName, 4096, userId).applicationInfo.uid, packageName, 3);
                            Logger2.debugWithTag("PermissionService", "onHandleIntent set ecm op for multi app, packageName=" + packageName);
                        }
                    }
                } catch (Exception e) {
                    // Any failure while reading the extras or setting the app op nulls
                    // packageName, and the check below then ends the intent without touching the
                    // table.
                    Log.d("PermissionService", "onHandleIntent, packageName=" + packageName, e);
                    packageName = null;
                }
                if (packageName == null) {
                    return;
                }
                // A complete accept, reject and prompt triple in the intent extras is used as the
                // suggestion. Otherwise a plain PACKAGE_ADDED falls back to the stored suggestion
                // records, and every other add or replace action proceeds with no suggestion.
                Bundle suggestExtras = intent.getExtras();
                if (suggestExtras == null || !suggestExtras.containsKey("accept") || !suggestExtras.containsKey("reject") || !suggestExtras.containsKey("prompt")) {
                    suggestExtras = "action.PACKAGE_ADDED".equals(action) ? buildSuggestBundle(SuggestPermissionUtils.loadAll(this), packageName) : null;
                }
                PackageInfo pkgInfo = PackageInfoUtils.getPackageInfo(this, packageName, userId);
                // Skipped packages get no row, no app-op update and no record clearing.
                if (EventRecorder.isSkippedPackage(this, packageName, pkgInfo)) {
                    return;
                }
                Logger2.debugWithTag("PermissionService", "onHandleIntent, packageName=" + packageName + " was added or replaced  and its suggest value is: " + suggestExtras);
                // The WRITE_SMS app op is set only on a plain add, not on a replace or a multi-app
                // add.
                if (action.equals("action.PACKAGE_ADDED") && pkgInfo.requestedPermissions != null) {
                    for (String permission : pkgInfo.requestedPermissions) {
                        if (permission.equals("android.permission.WRITE_SMS")) {
                            setWriteSmsAppOp(pkgInfo.packageName);
                        }
                    }
                }
                String[] args = {packageName};
                Cursor cursor = getContentResolver().query(uriData.getUri(), null, "pkg_name=?", args, null);
                // An existing row is merged without force. A missing row is inserted, except for
                // user 999, where this path does not create one.
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
                    updateItem(this, pkgInfo, cursor, suggestExtras, false, uriData);
                } else if (userId != 999) {
                    insertNewItem(this, pkgInfo, false, suggestExtras, uriData);
                }
                if (cursor != null) {
                    cursor.close();
                }
                // These follow-up steps run whether the row was updated, inserted or left alone
                // for user 999.
                RomPermissionHelper.updateRomPackage(this, packageName);
                AppInfoUtils.updateAppOpForPackage(this, pkgInfo, userId, false);
                PackageInfoUtils.clearPackageRecords(this, pkgInfo);
            } else if (isRemove) {
                // Removal reads the package and user the same way; a failure ends the intent
                // without a delete.
                String packageName = null;
                try {
                    packageName = intent.getStringExtra("extra.PACKAGE_NAME");
                    uriData.setUserId(intent.getIntExtra("extra.PACKAGE_USER_ID", getUserId()));
                } catch (Exception e) {
                    Log.d("PermissionService", "onHandleIntent, packageName=" + packageName, e);
                    packageName = null;
                }
                if (packageName == null) {
                    return;
                }
                Logger2.debugWithTag("PermissionService", "onHandleIntent, packageName=" + packageName + " was removed");
                String[] args2 = {packageName};
                // The row is deleted and the package's stored data cleared even if no row existed.
                getContentResolver().delete(uriData.getUri(), "pkg_name=?", args2);
                PackageDataCleaner.clearPackageData(this, packageName);
            } else if (action.equals("action.PERMISSION_SERVICE_BOOT") || action.equals("oplus.intent.action.INIT_PERMISSION_DATABASE")) {
                Logger2.debugWithTag("PermissionService", "onHandleIntent, service boot or init permission database");
                // The user extra defaults to the service's own user here.
                uriData.setUserId(intent.getIntExtra("extra.PACKAGE_USER_ID", userId));
                // syncOldDatabase must run before initData, which clears the first-boot flag that
                // gates the legacy copy. An initData failure is only logged, so initRomData still
                // runs.
                syncOldDatabase();
                try {
                    initData(this, uriData);
                } catch (Exception e) {
                    Logger2.errorWithTag("PermissionService", e.getMessage());
                }
                initRomData(this);
            } else if ("action.ROM_UPDATED".equals(action)) {
                // A ROM update only refreshes the game list that insertNewItem consults for
                // SEND_SMS.
                AppLabelUtil.refreshGameList(this);
            } else if ("oplus.intent.action.UPDATE_PERMISSION_DATABASE".equals(action)) {
                Logger2.verboseWithTag("PermissionService", "onHandleIntent, update permission database");
                // update_type selects which installed packages get their row refreshed through
                // updateCertainPermissionItem. Each scan skips packages EventRecorder ignores, and
                // the break refreshes a package at most once. Unknown types do nothing.
                String updateType = intent.getStringExtra("update_type");
                if ("browser_calendar".equals(updateType)) {
                    for (PackageInfo pkgInfo : getPackageManager().getInstalledPackages(4096)) {
                        if (EventRecorder.isSkippedPackage(this, pkgInfo.packageName, pkgInfo)) {
                            continue;
                        }
                        if (pkgInfo.requestedPermissions != null) {
                            for (String permission : pkgInfo.requestedPermissions) {
                                if (permission.equals("com.android.browser.permission.READ_HISTORY_BOOKMARKS") || permission.equals("android.permission.READ_CALENDAR") || permission.equals("android.permission.WRITE_CALENDAR")) {
                                    updateCertainPermissionItem(pkgInfo.packageName, pkgInfo, uriData);
                                    break;
                                }
                            }
                        }
                    }
                } else if ("delete_permissions".equals(updateType)) {
                    for (PackageInfo pkgInfo : getPackageManager().getInstalledPackages(4096)) {
                        if (EventRecorder.isSkippedPackage(this, pkgInfo.packageName, pkgInfo)) {
                            continue;
                        }
                        if (pkgInfo.requestedPermissions != null) {
                            for (String permission : pkgInfo.requestedPermissions) {
                                if (permission.equals("android.permission.WRITE_CALL_LOG") || permission.equals("android.permission.WRITE_CONTACTS") || permission.equals("android.permission.WRITE_SMS") || permission.equals("android.permission.WRITE_CALENDAR")) {
                                    updateCertainPermissionItem(pkgInfo.packageName, pkgInfo, uriData);
                                    break;
                                }
                            }
                        }
                    }
                } else if ("extra_runtime_permissions".equals(updateType)) {
                    for (PackageInfo pkgInfo : getPackageManager().getInstalledPackages(4096)) {
                        if (EventRecorder.isSkippedPackage(this, pkgInfo.packageName, pkgInfo)) {
                            continue;
                        }
                        if (pkgInfo.requestedPermissions != null) {
                            for (String permission : pkgInfo.requestedPermissions) {
                                if (permission.equals("android.permission.GET_ACCOUNTS") || permission.equals("android.permission.READ_PHONE_STATE") || permission.equals("com.android.voicemail.permission.ADD_VOICEMAIL") || permission.equals("android.permission.USE_SIP") || permission.equals("android.permission.PROCESS_OUTGOING_CALLS") || permission.equals("android.permission.RECEIVE_SMS") || permission.equals("android.permission.RECEIVE_MMS") || permission.equals("android.permission.RECEIVE_WAP_PUSH") || permission.equals("android.permission.BODY_SENSORS") || permission.equals("android.permission.READ_EXTERNAL_STORAGE") || permission.equals("android.permission.WRITE_EXTERNAL_STORAGE")) {
                                    updateCertainPermissionItem(pkgInfo.packageName, pkgInfo, uriData);
                                    break;
                                }
                            }
                        }
                    }
                } else if ("bind_vpn".equals(updateType)) {
                    List<PackageInfo> packageInfos = getPackageManager().getInstalledPackages(4096);
                    // The VPN set comes from AppLabelUtil over the same installed list, so each
                    // package is tested for membership instead of by its requested permissions.
                    List<String> vpnPackages = AppLabelUtil.getVpnPackages(this, packageInfos);
                    for (PackageInfo pkgInfo : packageInfos) {
                        if (EventRecorder.isSkippedPackage(this, pkgInfo.packageName, pkgInfo)) {
                            continue;
                        }
                        if (vpnPackages.contains(pkgInfo.packageName)) {
                            updateCertainPermissionItem(pkgInfo.packageName, pkgInfo, uriData);
                        }
                    }
                } else if ("remove_delete_permissions".equals(updateType)) {
                    // This type changes masks in bulk rather than refreshing packages one at a
                    // time.
                    removeDeletePermissions(uriData);
                } else if ("add_receive_sms".equals(updateType)) {
                    for (PackageInfo pkgInfo : getPackageManager().getInstalledPackages(4096)) {
                        if (EventRecorder.isSkippedPackage(this, pkgInfo.packageName, pkgInfo)) {
                            continue;
                        }
                        // Only apps targeting 22 or lower are refreshed for RECEIVE_SMS.
                        if (pkgInfo.applicationInfo.targetSdkVersion > 22) {
                            continue;
                        }
                        if (pkgInfo.requestedPermissions != null) {
                            for (String permission : pkgInfo.requestedPermissions) {
                                if (permission.equals("android.permission.RECEIVE_SMS")) {
                                    updateCertainPermissionItem(pkgInfo.packageName, pkgInfo, uriData);
                                    break;
                                }
                            }
                        }
                    }
                } else if ("call_forwarding".equals(updateType)) {
                    for (PackageInfo pkgInfo : getPackageManager().getInstalledPackages(4096)) {
                        if (EventRecorder.isSkippedPackage(this, pkgInfo.packageName, pkgInfo)) {
                            continue;
                        }
                        if (pkgInfo.requestedPermissions != null) {
                            for (String permission : pkgInfo.requestedPermissions) {
                                if (permission.equals("android.permission.CALL_PHONE")) {
                                    updateCertainPermissionItem(pkgInfo.packageName, pkgInfo, uriData);
                                    break;
                                }
                            }
                        }
                    }
                } else if ("recognition".equals(updateType)) {
                    for (PackageInfo pkgInfo : getPackageManager().getInstalledPackages(4096)) {
                        if (EventRecorder.isSkippedPackage(this, pkgInfo.packageName, pkgInfo)) {
                            continue;
                        }
                        if (pkgInfo.requestedPermissions != null) {
                            for (String permission : pkgInfo.requestedPermissions) {
                                if (permission.equals("android.permission.ACTIVITY_RECOGNITION")) {
                                    updateCertainPermissionItem(pkgInfo.packageName, pkgInfo, uriData);
                                    break;
                                }
                            }
                        }
                    }
                } else if ("read_phone_numbers".equals(updateType)) {
                    for (PackageInfo pkgInfo : getPackageManager().getInstalledPackages(4096)) {
                        if (EventRecorder.isSkippedPackage(this, pkgInfo.packageName, pkgInfo)) {
                            continue;
                        }
                        if (pkgInfo.requestedPermissions != null) {
                            for (String permission : pkgInfo.requestedPermissions) {
                                if (permission.equals("android.permission.READ_PHONE_NUMBERS")) {
                                    updateCertainPermissionItem(pkgInfo.packageName, pkgInfo, uriData);
                                    break;
                                }
                            }
                        }
                    }
                } else if ("read_applist".equals(updateType)) {
                    // read_applist refreshes every non-skipped package, since isPermissionEnabled
                    // treats that entry as applying to every package.
                    for (PackageInfo pkgInfo : getPackageManager().getInstalledPackages(134221824)) {
                        if (EventRecorder.isSkippedPackage(this, pkgInfo.packageName, pkgInfo)) {
                            continue;
                        }
                        updateCertainPermissionItem(pkgInfo.packageName, pkgInfo, uriData);
                    }
                }
            } else if ("action.FORCE_UPDATE_ITEM".equals(action)) {
                // Restores a backup in which each PermissionBackupInfo carries a package name and
                // its three masks.
                Bundle bundle = intent.getExtras();
                if (bundle == null) {
                    return;
                }
                ArrayList<PermissionBackupInfo> permissionList = bundle.getParcelableArrayList("backup_permissions");
                if (permissionList == null || permissionList.size() == 0) {
                    return;
                }
                Logger2.infoWithTag("PermissionService", "restore permission start");
                // The launcher package list both orders the restore and decides which system apps
                // are restored; it may be null.
                ArrayList<String> packages = PackageUtils.getLauncherPackages(this, null);
                if (packages != null) {
                    // Restore the listed packages first.
                    permissionList.sort(new Comparator<PermissionBackupInfo>() {
                        @Override
                        public int compare(PermissionBackupInfo info1, PermissionBackupInfo info2) {
                            // Sorts launcher packages ahead of the others. Example: info1 listed
                            // and info2 not gives Boolean.compare(false, true) = -1, so info1
                            // comes first. Two listed or two unlisted entries compare equal and
                            // keep their order, since List.sort is stable.
                            return Boolean.compare(packages.contains(info2.mPkgName), packages.contains(info1.mPkgName));
                        }
                    });
                }
                String androidVersion = "";
                try {
                    userId = intent.getIntExtra("extra.PACKAGE_USER_ID", getUserId());
                    androidVersion = intent.getStringExtra("extra.android_os_version");
                    uriData.setUserId(userId);
                } catch (Exception e) {
                    Log.d("PermissionService", "onHandleIntent, packageName=null", e);
                }
                boolean oldPhoneAndroidVersionCodeIsSupport;
                try {
                    // The source device's version extra must parse to 9 or lower to enable the
                    // location grant below; an empty, missing or non-numeric value disables it.
                    oldPhoneAndroidVersionCodeIsSupport = !TextUtils.isEmpty(androidVersion) && Integer.parseInt(androidVersion) <= 9;
                } catch (NumberFormatException e) {
                    Logger2.errorWithTag("PermissionService", "parse oldPhoneAndroidVersion:" + e.getMessage());
                    oldPhoneAndroidVersionCodeIsSupport = false;
                }
                // The restore skips missing packages, one fixed package name and packages
                // EventRecorder ignores. It also skips three fixed uids, one shared user id, and
                // system apps that are not launcher packages, which means every system app when
                // the launcher list is null.
                for (PermissionBackupInfo backupInfo : permissionList) {
                    if (backupInfo == null) {
                        continue;
                    }
                    String packageName = backupInfo.mPkgName;
                    PackageInfo pkgInfo = PackageInfoUtils.getPackageInfo(this, packageName, userId);
                    if (pkgInfo == null) {
                        Logger2.debugWithTag("PermissionService", "restore permission, " + packageName + " not exists");
                        continue;
                    }
                    if ("com.coloros.backuprestore".equals(packageName)) {
                        continue;
                    }
                    if (EventRecorder.isSkippedPackage(this, packageName, pkgInfo)) {
                        continue;
                    }
                    ApplicationInfo applicationInfo = pkgInfo.applicationInfo;
                    if (applicationInfo != null) {
                        int uid = applicationInfo.uid;
                        if (uid == 1000 || uid == 1001 || uid == 2000) {
                            continue;
                        }
                        if ("com.qualcomm.qti.qtidataservices".equals(pkgInfo.sharedUserId)) {
                            continue;
                        }
                    }
                    if (pkgInfo.applicationInfo != null && pkgInfo.applicationInfo.isSystemApp() && (packages == null || !packages.contains(packageName))) {
                        continue;
                    }
                    Logger2.debugWithTag("PermissionService", "restore permission:" + backupInfo);
                    // The backup masks are wrapped as a complete suggestion bundle, so updateItem
                    // runs forced and insertNewItem takes its suggestion path.
                    Bundle bundle2 = new Bundle();
                    bundle2.putLong("accept", backupInfo.mAccept);
                    bundle2.putLong("reject", backupInfo.mReject);
                    bundle2.putLong("prompt", backupInfo.mPrompt);
                    String[] args3 = {packageName};
                    Cursor cursor2 = null;
                    try {
                        cursor2 = getContentResolver().query(uriData.getUri(), null, "pkg_name=?", args3, null);
                        if (cursor2 != null && cursor2.getCount() > 0 && cursor2.moveToNext()) {
                            updateItem(this, pkgInfo, cursor2, bundle2, true, uriData);
                        } else {
                            Logger2.debugWithTag("PermissionService", "force update , " + packageName + " cursor not exists");
                            // A package with no row is inserted with the backup masks as its
                            // suggestion and isDefaultApp false, so preset codes fill the
                            // undecided bits.
                            insertNewItem(this, pkgInfo, false, bundle2, uriData);
                        }
                    } catch (Exception ex) {
                        Logger2.errorWithTag("PermissionService", ex.getMessage());
                    } finally {
                        if (cursor2 != null) {
                            try {
                                cursor2.close();
                            } catch (Exception ex) {
                                Logger2.errorWithTag("PermissionService", ex.getMessage());
                            }
                        }
                    }
                    // The location grant is decided by the backup's accept mask as read, not by
                    // the masks stored after the update.
                    long accept = bundle2.getLong("accept");
                    if (oldPhoneAndroidVersionCodeIsSupport && 0 != (accept & PermissionConstants.getPermissionMask("android.permission.ACCESS_FINE_LOCATION"))) {
                        PackageInfo permissionPackageInfo;
                        try {
                            permissionPackageInfo = getPackageManager().getPackageInfo(packageName, 4096);
                        } catch (PackageManager.NameNotFoundException e) {
                            Logger2.errorWithTag("PermissionService", e.getMessage());
                            permissionPackageInfo = null;
                        }
                        if (permissionPackageInfo != null) {
                            // Grants the runtime permissions of the location group when the source
                            // device reported version 9 or lower and the backup accepted fine
                            // location.
                            PermissionGroup locationGroup = PermissionGroup.create(this, "android.permission-group.LOCATION", permissionPackageInfo, PackageInfoUtils.getGroupPermissions(this, permissionPackageInfo, "android.permission-group.LOCATION"));
                            if (locationGroup != null) {
                                PackageInfoUtils.grantPermissions(this, locationGroup.getPackageInfo().packageName, true, locationGroup);
                            }
                        }
                    }
                    // App-op modes are applied from the backup's accept and reject masks for every
                    // restored package, whether its row was updated or inserted, or a query error
                    // was logged.
                    AppInfoUtils.applyAppOpsMode(pkgInfo, this, backupInfo.mAccept, backupInfo.mReject);
                }
                Logger2.infoWithTag("PermissionService", "restore permission end,count:" + permissionList.size());
            } else if ("action.RESTORE_OPS".equals(action)) {
                String packageName = null;
                try {
                    packageName = intent.getStringExtra("extra.PACKAGE_NAME");
                    PackageManager pm = getPackageManager();
                    PackageInfo packageInfo = pm.getPackageInfo(packageName, 4096);
                    if (packageInfo != null) {
                        // isSystem and isUpdatedSystem are read from two applicationInfo flag
                        // bits. A system app that is not an updated system app and holds either
                        // storage permission gets one uid app-op mode set.
                        int flags = packageInfo.applicationInfo.flags;
                        boolean isSystem = (flags & 1) != 0;
                        boolean isUpdatedSystem = (flags & 0x80) != 0;
                        Logger2.debugWithTag("PermissionService", "restore for " + packageName + ": isSystem->" + isSystem + ", isUpdatedSystem->" + isUpdatedSystem);
                        if (isSystem && !isUpdatedSystem && (pm.checkPermission("android.permission.READ_EXTERNAL_STORAGE", packageName) == 0 || pm.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", packageName) == 0)) {
                            ((AppOpsManager) getSystemService("appops")).setUidMode(87, packageInfo.applicationInfo.uid, 0);
                        }
                    }
                } catch (Exception e) {
                    Log.d("PermissionService", "onHandleIntent ACTION_RESTORE_OPS, packageName=" + packageName, e);
                }
            }
        } catch (Exception e) {
            Log.e("PermissionService", "onHandleIntent, some error occurs.", e);
        } finally {
            // Runs for every intent that passed the feature gate, including one with a null
            // action, which returns before addProtect.
            PackageInfoUtils.releaseProtect(this, wlManager);
        }
    }
}

/*
 * Entry point for reject prompts: each request is routed to a high-risk or low-risk policy, which
 * decides whether to show a notice and records that it did. The high-risk set is static and shared
 * by all instances. The constructor first tries to replace it from the provider-backed list
 * through RejectListUpdater, and adds the camera and microphone permissions when that yields
 * nothing. getPermissionLabel turns a permission name into the localized label both policies put
 * into their notice text.
 */
package app.rejectpolicy;

import com.oplus.securitypermission.R;
import android.Manifest;
import android.content.Context;
import android.text.TextUtils;

import app.log.Logger2;

import java.util.HashSet;
import java.util.List;

public class PermissionRejectPromptManager {
    private Context context;

    /**
     * Keys are packageName and permission concatenated. They make a high-risk prompt happen once
     * per pair for the life of this manager.
     */
    private HashSet<String> handledRequests = new HashSet<>();

    /**
     * Shared by every manager and by both policies. updateHighRiskPermissions replaces it
     * wholesale; initDefaultRiskPermissions adds to it.
     */
    static final HashSet<String> highRiskPermissions = new HashSet<>();

    /**
     * Anonymous implementation with no overridden members, handed to each policy before it
     * prompts.
     */
    private RejectListener listener = new RejectListener() {};

    public PermissionRejectPromptManager(Context context) {
        this.context = context;
        RejectLog.log("PermissionRejectPromptManager");
        boolean suggestPermissionUpdateSuc = false;
        try {
            // Returns false when the query, the XML or the parsed list comes back empty, and the
            // defaults below are then used. A thrown exception leaves the flag false, with the
            // same result.
            suggestPermissionUpdateSuc = new RejectListUpdater(this.context).updateSuggestPermissions();
            RejectLog.log("from update " + suggestPermissionUpdateSuc);
        } catch (Exception e) {
            Logger2.error( e.getMessage());
        }
        if (!suggestPermissionUpdateSuc) {
            initDefaultRiskPermissions();
        }
    }

    /**
     * A chain of exact string matches. The first match returns its localized label, and since no
     * name appears twice the order of checks does not matter. Example: CAMERA yields the camera
     * label, while a name not listed here comes back unchanged and is used as-is in the prompt
     * text.
     */
    public static String getPermissionLabel(Context context, String permission) {
        // Phone
        if (permission.equals(Manifest.permission.CALL_PHONE)) {
            return context.getString(R.string.permgrouplab_thead_call_phone);
        }
        if (permission.equals(Manifest.permission.READ_CALL_LOG)) {
            return context.getString(R.string.permgrouplab_thead_read_call_log);
        }

        // Contacts
        if (permission.equals(Manifest.permission.READ_CONTACTS)) {
            return context.getString(R.string.permgrouplab_thead_contacts);
        }

        // SMS
        if (permission.equals(Manifest.permission.READ_SMS)) {
            return context.getString(R.string.permgrouplab_thead_read_sms);
        }
        if (permission.equals(Manifest.permission.SEND_SMS)) {
            return context.getString(R.string.permgrouplab_thead_send_sms);
        }
        if (permission.equals("android.permission.SEND_MMS")) {
            return context.getString(R.string.permgrouplab_thead_send_mms);
        }

        // Network
        if (permission.equals(Manifest.permission.CHANGE_NETWORK_STATE)) {
            return context.getString(R.string.permgrouplab_thead_change_network_state);
        }
        if (permission.equals(Manifest.permission.CHANGE_WIFI_STATE)) {
            return context.getString(R.string.permgrouplab_thead_change_wifi_state);
        }
        if (permission.equals(Manifest.permission.BLUETOOTH_ADMIN)) {
            return context.getString(R.string.permgrouplab_thead_bluetooth_admin);
        }
        if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
            return context.getString(R.string.permgrouplab_thead_location);
        }

        // Media
        if (permission.equals(Manifest.permission.CAMERA)) {
            return context.getString(R.string.permgrouplab_thead_camera);
        }
        if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
            return context.getString(R.string.permgrouplab_thead_record_audio);
        }

        // Card emulation
        if (permission.equals(Manifest.permission.NFC)) {
            return context.getString(R.string.permgrouplab_thead_nfc);
        }

        if (permission.equals(Manifest.permission.WRITE_CONTACTS)) {
            return context.getString(R.string.permgrouplab_thead_write_contacts);
        }
        if (permission.equals(Manifest.permission.WRITE_CALL_LOG)) {
            return context.getString(R.string.permgrouplab_thead_write_call_log);
        }
        if (permission.equals("android.permission.WRITE_SMS")) {
            return context.getString(R.string.permgrouplab_thead_write_sms);
        }
        if (permission.equals("android.permission.WRITE_MMS")) {
            return context.getString(R.string.permgrouplab_thead_write_mms);
        }
        if (permission.equals("android.permission.READ_MMS")) {
            return context.getString(R.string.permgrouplab_thead_read_mms);
        }

        if (permission.equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
            return context.getString(R.string.permgrouplab_thead_system_alert_windows);
        }

        if (permission.equals("com.android.browser.permission.READ_HISTORY_BOOKMARKS")) {
            return context.getString(R.string.permgrouplab_thead_read_history_bookmarks);
        }

        if (permission.equals(Manifest.permission.READ_CALENDAR)) {
            return context.getString(R.string.permgrouplab_thead_read_calendar);
        }

        if (permission.equals(Manifest.permission.WRITE_CALENDAR)) {
            return context.getString(R.string.permgrouplab_thead_write_calendar);
        }

        if (permission.equals(Manifest.permission.GET_ACCOUNTS)) {
            return context.getString(R.string.permgrouplab_thead_get_account);
        }

        if (permission.equals(Manifest.permission.READ_PHONE_STATE)) {
            return context.getString(R.string.permgrouplab_thead_read_phone_state);
        }

        if (permission.equals(Manifest.permission.ADD_VOICEMAIL)) {
            return context.getString(R.string.permgrouplab_thead_add_voicemail);
        }

        if (permission.equals(Manifest.permission.USE_SIP)) {
            return context.getString(R.string.permgrouplab_thead_use_sip);
        }

        if (permission.equals(Manifest.permission.PROCESS_OUTGOING_CALLS)) {
            return context.getString(R.string.permgrouplab_thead_outgoing_calls);
        }

        if (permission.equals(Manifest.permission.RECEIVE_SMS)) {
            return context.getString(R.string.permgrouplab_thead_receive_sms);
        }

        if (permission.equals(Manifest.permission.RECEIVE_MMS)) {
            return context.getString(R.string.permgrouplab_thead_receive_mms);
        }

        if (permission.equals(Manifest.permission.RECEIVE_WAP_PUSH)) {
            return context.getString(R.string.permgrouplab_thead_receive_wap_push);
        }

        if (permission.equals(Manifest.permission.BODY_SENSORS)) {
            return context.getString(R.string.permgrouplab_thead_body_sensors);
        }

        if (permission.equals("android.permission.WR_EXTERNAL_STORAGE")) {
            return context.getString(R.string.permgrouplab_thead_wr_external_storages);
        }

        if (permission.equals("android.permission.ACCESS_MEDIA_PROVIDER")) {
            return context.getString(R.string.permgrouplab_thead_access_media_provider);
        }

        if (permission.equals(Manifest.permission.BIND_VPN_SERVICE)) {
            return context.getString(R.string.permgrouplab_thead_bind_vpn_service);
        }

        if (permission.equals("oplus.permission.call.FORWARDING")) {
            return context.getString(R.string.permgrouplab_thead_call_forwarding);
        }

        if (permission.equals(Manifest.permission.ACTIVITY_RECOGNITION)) {
            return context.getString(R.string.permgrouplab_thead_activity_recognition);
        }

        if (permission.equals(Manifest.permission.READ_PHONE_NUMBERS)) {
            return context.getString(R.string.permgrouplab_thead_read_phone_number);
        }

        if (permission.equals("com.android.permission.GET_INSTALLED_APPS")) {
            return context.getString(R.string.permgrouplab_thead_read_app_list);
        }

        // unknown permissions fall back to the raw permission name
        return permission;
    }

    /**
     * Adds to the static set without clearing it, so any entries already present stay alongside
     * these two.
     */
    private void initDefaultRiskPermissions() {

        highRiskPermissions.add(android.Manifest.permission.CAMERA);
        highRiskPermissions.add(Manifest.permission.RECORD_AUDIO);
    }

    //是否为高风险权限,true -- 动态权限要拦截
    public static synchronized boolean isHighRiskPermission(String permission) {
        // Empty or null names are never high-risk.
        if (TextUtils.isEmpty(permission))
            return false;

        return highRiskPermissions.contains(permission);
    }

    //更新高风险权限列表
    public static synchronized boolean updateHighRiskPermissions(List<PermissionEntry> riskyPermissions) {
        // A null or empty list leaves the current set untouched and returns false, which makes the
        // constructor add the defaults.
        if ((riskyPermissions == null) || (riskyPermissions.size() == 0))
            return false;
        RejectLog.log("size : " + riskyPermissions.size() + " && content : " + riskyPermissions.toString());

        // Clears and then refills, so after a successful update only the listed names count;
        // duplicates collapse in the set.
        highRiskPermissions.clear();
        for (PermissionEntry entry : riskyPermissions) {
            highRiskPermissions.add(entry.permission);
        }
        return true;
    }

    //处理权限拦截请求
    public synchronized void handleRejectRequest(String packageName,
                                                 String permission,
                                                 String extra) {
        RejectLog.log(highRiskPermissions.toString());
        RejectLog.log(handledRequests.toString());

        // Requests missing a package or a permission are dropped before any policy is built.
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(permission))
            return;
        RejectPolicy rejectPolicy;
        if (isHighRiskPermission(permission)) {
            // The key is claimed before isRejectEnabled runs. A request that the suggestion check
            // or the policy later turns down therefore still blocks every later high-risk prompt
            // for that pair on this manager.
            if (!handledRequests.add(packageName + permission)) {
                RejectLog.log("add failed");
                return;
            }
            rejectPolicy = new HighRejectPolicy(context, packageName, permission, extra);
        } else {
            // Low-risk requests are not deduplicated here; LowRejectPolicy's daily record limits
            // them instead.
            rejectPolicy = new LowRejectPolicy(context, packageName, permission, extra);
        }
        if (!rejectPolicy.isRejectEnabled()) {
            RejectLog.log("does not handle reject request");
            return;
        }
        rejectPolicy.setRejectListener(this.listener);
        // The prompt is posted to the main thread, so onRejected records the rejection without
        // waiting for the notice to appear.
        rejectPolicy.showRejectPrompt();
        rejectPolicy.onRejected(packageName, permission, extra);
    }
}

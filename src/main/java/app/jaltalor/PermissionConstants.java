package app.jaltalor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.oplus.securitypermission.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The permissions this app manages and their tables. The accept/reject/prompt masks of
 * pp_permission, pp_suggest_permission and the preset files keep one bit per permission: bit i
 * is permissionList.get(i). The list follows the per-permission columns of pp_permission in the
 * order they were added (PermissionDatabaseHelper), so it only ever grows at its end.
 */
public class PermissionConstants {

    /** Bit order of the permission masks; index i is the permission of column i of pp_permission. */
    public static final List<String> permissionList = Collections.unmodifiableList(Arrays.asList(
            "android.permission.CALL_PHONE",                              // call
            "android.permission.READ_CALL_LOG",                           // read_call
            "android.permission.WRITE_CALL_LOG",                          // write_call
            "android.permission.READ_CONTACTS",                           // read_contacts
            "android.permission.WRITE_CONTACTS",                          // write_contacts
            "android.permission.READ_SMS",                                // read_sms
            "android.permission.READ_MMS",                                // read_mms
            "android.permission.SEND_SMS",                                // send_sms
            "android.permission.SEND_MMS",                                // send_mms
            "android.permission.WRITE_SMS",                               // write_sms
            "android.permission.WRITE_MMS",                               // write_mms
            "android.permission.CHANGE_NETWORK_STATE",                    // change_gprs_state
            "android.permission.CHANGE_WIFI_STATE",                       // change_wifi_state
            "android.permission.BLUETOOTH_ADMIN",                         // change_bt_state
            "android.permission.ACCESS_FINE_LOCATION",                    // gps_location
            "android.permission.CAMERA",                                  // camera
            "android.permission.RECORD_AUDIO",                            // record_audio
            "android.permission.NFC",                                     // change_nfc_state
            "com.android.browser.permission.READ_HISTORY_BOOKMARKS",      // read_browser
            "android.permission.READ_CALENDAR",                           // read_calendar
            "android.permission.WRITE_CALENDAR",                          // write_calendar
            "android.permission.DELETE_CALL_LOG",                         // delete_call
            "android.permission.DELETE_CONTACTS",                         // delete_contacts
            "android.permission.DELETE_SMS",                              // delete_sms
            "android.permission.DELETE_MMS",                              // delete_mms
            "android.permission.DELETE_CALENDAR",                         // delete_calendar
            "android.permission.GET_ACCOUNTS",                            // get_accounts
            "android.permission.READ_PHONE_STATE",                        // read_phone_state
            "com.android.voicemail.permission.ADD_VOICEMAIL",             // add_voicemail
            "android.permission.USE_SIP",                                 // use_sip
            "android.permission.PROCESS_OUTGOING_CALLS",                  // process_outgoing_calls
            "android.permission.RECEIVE_SMS",                             // receive_sms
            "android.permission.RECEIVE_MMS",                             // receive_mms
            "android.permission.RECEIVE_WAP_PUSH",                        // receive_wap_push
            "android.permission.BODY_SENSORS",                            // body_sensors
            "android.permission.WR_EXTERNAL_STORAGE",                     // external_storage
            "android.permission.ACCESS_MEDIA_PROVIDER",                   // external_img
            "android.permission.BIND_VPN_SERVICE",                        // bind_vpn
            "oplus.permission.call.FORWARDING",                           // call_forwarding
            "android.permission.ACTIVITY_RECOGNITION",                    // recognition
            "android.permission.READ_PHONE_NUMBERS",                      // read_phone_numbers
            "com.android.permission.GET_INSTALLED_APPS",                  // read_applist
            "oplus.permission.PIN_SHORTCUT"));                            // shortcut

    /** The SMS permissions an app can request from the platform. */
    public static final List<String> smsPermissions = Collections.unmodifiableList(Arrays.asList(
            "android.permission.SEND_SMS",
            "android.permission.RECEIVE_SMS",
            "android.permission.READ_SMS",
            "android.permission.RECEIVE_MMS",
            "android.permission.RECEIVE_WAP_PUSH"));

    /** Permissions that cost the user money; a suggestion never decides them, the user's own choice does. */
    public static final List<String> hdPermissions = Collections.unmodifiableList(Arrays.asList(
            "android.permission.CALL_PHONE",
            "android.permission.SEND_SMS",
            "android.permission.SEND_MMS",
            "oplus.permission.call.FORWARDING"));

    /** The delete permissions dropped at database version 19; their bits are cleared from every mask. */
    public static final List<String> removedPermissions = Collections.unmodifiableList(Arrays.asList(
            "android.permission.DELETE_CALL_LOG",
            "android.permission.DELETE_CONTACTS",
            "android.permission.DELETE_SMS",
            "android.permission.DELETE_MMS",
            "android.permission.DELETE_CALENDAR"));

    /** Permissions that switch a radio on or off (mobile data, Wi-Fi, Bluetooth, NFC). */
    public static final List<String> SWITCH_PERMISSIONS = Collections.unmodifiableList(Arrays.asList(
            "android.permission.CHANGE_NETWORK_STATE",
            "android.permission.CHANGE_WIFI_STATE",
            "android.permission.BLUETOOTH_ADMIN",
            "android.permission.NFC"));

    /** Permissions of this app's model that the platform does not define as runtime permissions. */
    public static final List<String> EXTRA_PERMISSIONS = Collections.unmodifiableList(Arrays.asList(
            "oplus.permission.call.FORWARDING",
            "android.permission.WRITE_SMS",
            "android.permission.SEND_MMS",
            "android.permission.READ_MMS",
            "android.permission.WRITE_MMS",
            "android.permission.WR_EXTERNAL_STORAGE",
            "android.permission.ACCESS_MEDIA_PROVIDER",
            "com.android.permission.GET_INSTALLED_APPS"));

    /** Permissions that follow a primary permission of their group (MMS after SMS, forwarding after calls). */
    public static final List<String> SECONDARY_PERMISSIONS = Collections.unmodifiableList(Arrays.asList(
            "android.permission.READ_MMS",
            "android.permission.SEND_MMS",
            "android.permission.WRITE_MMS",
            "oplus.permission.call.FORWARDING",
            "android.permission.ACCESS_MEDIA_PROVIDER"));

    /** Storage permissions of the old model, left out of the per-permission app lists. */
    public static final List<String> excludedPermissions = Collections.unmodifiableList(Arrays.asList(
            "android.permission.WR_EXTERNAL_STORAGE",
            "android.permission.ACCESS_MEDIA_PROVIDER"));

    /** Folder of the market filter files (known_markets.xml, market_filter.xml), in the data folder's oplus/os. */
    public static String getFilterDir() {
        return new File(Environment.getDataDirectory(), "oplus/os/security") + File.separator;
    }

    /** Icon of each entry of getPermissionsByGroup(). */
    public static final Map<String, Integer> iconResMap;

    private static final Map<String, List<String>> PERMISSIONS_BY_GROUP;
    private static final Set<String> REVOCABLE_PERMISSIONS = new HashSet<>();

    static {
        Map<String, List<String>> groups = new LinkedHashMap<>();
        Map<String, Integer> icons = new HashMap<>();
        group(groups, icons, "android.permission-group.CALENDAR", R.drawable.permission_list_ic_calendargroup_default,
                "android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR");
        group(groups, icons, "android.permission-group.CAMERA", R.drawable.permission_list_ic_cameragroup_default,
                "android.permission.CAMERA", "android.permission.BACKGROUND_CAMERA");
        group(groups, icons, "android.permission-group.CONTACTS", R.drawable.permission_list_ic_contactsgroup_default,
                "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS", "android.permission.GET_ACCOUNTS");
        group(groups, icons, "android.permission-group.LOCATION", R.drawable.permission_list_ic_locationgroup_default,
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_BACKGROUND_LOCATION");
        group(groups, icons, "android.permission-group.MICROPHONE", R.drawable.permission_list_ic_microphonegroup_default,
                "android.permission.RECORD_AUDIO", "android.permission.RECORD_BACKGROUND_AUDIO");
        group(groups, icons, "android.permission-group.PHONE", R.drawable.permission_list_ic_phonegroup_default,
                "android.permission.READ_PHONE_STATE", "android.permission.READ_PHONE_NUMBERS", "android.permission.CALL_PHONE",
                "com.android.voicemail.permission.ADD_VOICEMAIL", "android.permission.USE_SIP",
                "android.permission.ANSWER_PHONE_CALLS", "android.permission.ACCEPT_HANDOVER", "oplus.permission.call.FORWARDING");
        group(groups, icons, "android.permission-group.CALL_LOG", R.drawable.permission_list_ic_callloggroup_default,
                "android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG", "android.permission.PROCESS_OUTGOING_CALLS");
        group(groups, icons, "android.permission-group.SMS", R.drawable.permission_list_ic_smsgroup_default,
                "android.permission.SEND_SMS", "android.permission.RECEIVE_SMS", "android.permission.READ_SMS",
                "android.permission.RECEIVE_MMS", "android.permission.RECEIVE_WAP_PUSH", "android.permission.READ_CELL_BROADCASTS",
                "android.permission.WRITE_SMS", "android.permission.SEND_MMS", "android.permission.READ_MMS",
                "android.permission.WRITE_MMS");
        group(groups, icons, "android.permission-group.SENSORS", R.drawable.permission_list_ic_sensorsgroup_default,
                "android.permission.BODY_SENSORS", "android.permission.BODY_SENSORS_BACKGROUND");
        group(groups, icons, "android.permission-group.STORAGE", R.drawable.permission_list_ic_storagegroup_default,
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.WR_EXTERNAL_STORAGE", "android.permission.ACCESS_MEDIA_PROVIDER");
        group(groups, icons, "android.permission-group.READ_MEDIA_AURAL", R.drawable.permission_list_ic_readmediaaural_default,
                "android.permission.READ_MEDIA_AUDIO");
        group(groups, icons, "android.permission-group.READ_MEDIA_VISUAL", R.drawable.permission_list_ic_readmediavisual_default,
                "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO",
                "android.permission.ACCESS_MEDIA_LOCATION", "android.permission.READ_MEDIA_VISUAL_USER_SELECTED");
        group(groups, icons, "android.permission-group.ACTIVITY_RECOGNITION", R.drawable.permission_list_ic_sportgroup_default,
                "android.permission.ACTIVITY_RECOGNITION");
        group(groups, icons, "android.permission-group.NEARBY_DEVICES", R.drawable.permission_list_ic_nearbydevices_default,
                "android.permission.BLUETOOTH_ADVERTISE", "android.permission.BLUETOOTH_CONNECT",
                "android.permission.BLUETOOTH_SCAN", "android.permission.UWB_RANGING", "android.permission.NEARBY_WIFI_DEVICES");
        group(groups, icons, "android.permission-group.NOTIFICATIONS", R.drawable.permission_list_ic_notifications_default,
                "android.permission.POST_NOTIFICATIONS");
        // Runtime permissions of the platform groups above are the ones auto-revoke may take back.
        for (List<String> permissions : groups.values()) {
            for (String permission : permissions) {
                if (!EXTRA_PERMISSIONS.contains(permission)) {
                    REVOCABLE_PERMISSIONS.add(permission);
                }
            }
        }
        // Groups of this app's own model; the platform does not revoke them.
        group(groups, icons, "android.permission-group.SATELLITE_SMS", R.drawable.permission_list_ic_smsgroup_default,
                "com.android.permission.SEND_TIANTONG_SMS", "com.android.permission.RECEIVE_TIANTONG_SMS",
                "com.android.permission.SEND_BEIDOU_SMS", "com.android.permission.RECEIVE_BEIDOU_SMS");
        group(groups, icons, "android.permission-group.READ_APPLIST", R.drawable.permission_list_ic_readappsgroup_default,
                "com.android.permission.GET_INSTALLED_APPS");
        group(groups, icons, "android.permission-group.LOCK_SCREEN", R.drawable.permission_list_ic_lockscreengroup_default,
                "android.permission.LOCK_SCREEN");
        // Single permissions that stand as their own group.
        group(groups, icons, "com.android.browser.permission.READ_HISTORY_BOOKMARKS", R.drawable.permission_list_ic_bookgroup_default,
                "com.android.browser.permission.READ_HISTORY_BOOKMARKS");
        group(groups, icons, "android.permission.BIND_VPN_SERVICE", R.drawable.permission_list_ic_vpngroup_default,
                "android.permission.BIND_VPN_SERVICE");
        group(groups, icons, "oplus.permission.READ_CLIPBOARD", R.drawable.permission_list_ic_read_clipboard_default,
                "oplus.permission.READ_CLIPBOARD");
        group(groups, icons, "oplus.permission.PIN_SHORTCUT", R.drawable.permission_list_ic_shortcut_default,
                "oplus.permission.PIN_SHORTCUT");
        PERMISSIONS_BY_GROUP = Collections.unmodifiableMap(groups);
        iconResMap = Collections.unmodifiableMap(icons);
    }

    private static void group(Map<String, List<String>> groups, Map<String, Integer> icons, String name, int iconResId,
            String... permissions) {
        groups.put(name, Collections.unmodifiableList(Arrays.asList(permissions)));
        icons.put(name, iconResId);
    }

    /**
     * Each permission group shown by the app (or single permission standing as its own group) with
     * its permissions, in display order.
     */
    public static Map<String, List<String>> getPermissionsByGroup() {
        return PERMISSIONS_BY_GROUP;
    }

    /**
     * The bit of permission in the accept/reject/prompt masks; 0 for a permission without a bit.
     */
    public static long getPermissionMask(String permission) {
        int index = permissionList.indexOf(permission);
        if (index < 0) {
            return 0L;
        }
        return 1L << index;
    }

    /**
     * The platform label of a permission group or permission; "" when the platform defines
     * neither.
     */
    public static String getPermissionLabel(Context context, String name) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getPermissionGroupInfo(name, 0).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            try {
                return pm.getPermissionInfo(name, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e2) {
                return "";
            }
        }
    }

    /**
     * The given permissions that auto-revoke may take back: runtime permissions of the platform
     * groups, not the app's own ones.
     */
    public static List<String> getRevocablePermissions(List<String> permissions) {
        List<String> revocable = new ArrayList<>();
        for (String permission : permissions) {
            if (REVOCABLE_PERMISSIONS.contains(permission)) {
                revocable.add(permission);
            }
        }
        return revocable;
    }

    /**
     * The permissions of permissionList that the package requests, in bit order; empty for an
     * unknown package.
     */
    public static ArrayList<String> getPermissionList(Context context, String packageName) {
        ArrayList<String> list = new ArrayList<>();
        String[] requested;
        try {
            requested = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            return list;
        }
        if (requested == null) {
            return list;
        }
        List<String> requestedList = Arrays.asList(requested);
        for (String permission : permissionList) {
            if (requestedList.contains(permission)) {
                list.add(permission);
            }
        }
        return list;
    }

    /**
     * Empties a list from getPermissionList once the caller is done with it.
     */
    public static void releasePermissionList(ArrayList<String> list) {
        if (list != null) {
            list.clear();
        }
    }
}

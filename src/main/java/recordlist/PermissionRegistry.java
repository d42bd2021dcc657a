/*
 * Holds an in-memory map from preference key to the PrefItem for each permission or privacy entry.
 * registerPermissions fills the map; until it runs, lookups return null and the count is zero.
 * getPermissionItem is a static lookup that returns null for an empty key, a missing key or any
 * exception, and logs the exception's message. The map and its values view are handed out
 * directly, so callers see live data.
 */
package recordlist;

import android.text.TextUtils;

import java.util.Collection;
import java.util.HashMap;

import app.log.Logger2;
import permission.guide.AirplaneDialogItem;
import permission.guide.GprsSwitchDialogItem;
import permission.guide.NoOpItem;
import permission.guide.PermissionAppsItem;
import permission.guide.PrefItem;
import permission.guide.UsageAccessItem;
import permission.guide.WriteSettingsItem;

/**
 * 权限、隐私功能项 数据注册表
 * <p>
 * Permission data registry
 */
public class PermissionRegistry {

    /**
     * Each key equals the key string passed to its item: the second constructor argument for
     * PermissionAppsItem and NoOpItem, and the first for the four dialog, usage and settings
     * items.
     */
    private HashMap<String, PrefItem> permissions = new HashMap<>();

    /**
     * The registry arrives as a parameter rather than as this. A null self throws
     * NullPointerException inside the try, which ends as a logged null result.
     */
    public static PrefItem getPermissionItem(PermissionRegistry self, String key) {
        try {
            // TextUtils.isEmpty treats null and "" alike, so both return null without touching the
            // map.
            if (TextUtils.isEmpty(key)) return null;

            return self.getPermissionMap().get(key);
        } catch (Exception e) {
            Logger2.error(e.getMessage());
            return null;
        }
    }

    /**
     * Every call puts all 34 distinct keys again, replacing earlier items with new instances, so
     * repeated calls keep the count at 34.
     */
    public void registerPermissions() {
        // PermissionAppsItem takes a permission name, the map key, a short tag string and a
        // boolean. The boolean is true for every entry through bind_vpn, and also for body_sensors
        // and receive_sms.
        permissions.put("permission_call_phone", new PermissionAppsItem(
                "android.permission.CALL_PHONE",
                "permission_call_phone",
                "call", true
        ));
        // Its permission name lies outside the android.permission namespace, as do read_browser
        // and read_apps below.
        permissions.put("permission_call_forwarding", new PermissionAppsItem(
                "oplus.permission.call.FORWARDING",
                "permission_call_forwarding",
                "call_forwarding", true
        ));
        permissions.put("permission_read_call_log", new PermissionAppsItem(
                "android.permission.READ_CALL_LOG",
                "permission_read_call_log",
                "read_call", true
        ));
        permissions.put("permission_write_call_log", new PermissionAppsItem(
                "android.permission.WRITE_CALL_LOG",
                "permission_write_call_log",
                "write_call", true
        ));
        permissions.put("permission_read_contacts", new PermissionAppsItem(
                "android.permission.READ_CONTACTS",
                "permission_read_contacts",
                "read_contacts", true
        ));
        permissions.put("permission_write_contacts", new PermissionAppsItem(
                "android.permission.WRITE_CONTACTS",
                "permission_write_contacts",
                "write_contacts", true
        ));
        permissions.put("permission_read_phone_state", new PermissionAppsItem(
                "android.permission.READ_PHONE_STATE",
                "permission_read_phone_state",
                "read_phone_state", true
        ));
        permissions.put("permission_read_sms", new PermissionAppsItem(
                "android.permission.READ_SMS",
                "permission_read_sms",
                "read_sms", true
        ));
        permissions.put("permission_read_mms", new PermissionAppsItem(
                "android.permission.READ_MMS",
                "permission_read_mms",
                "read_mms", true
        ));
        permissions.put("permission_send_sms", new PermissionAppsItem(
                "android.permission.SEND_SMS",
                "permission_send_sms",
                "send_sms", true
        ));
        permissions.put("permission_send_mms", new PermissionAppsItem(
                "android.permission.SEND_MMS",
                "permission_send_mms",
                "send_mms", true
        ));
        permissions.put("permission_write_sms", new PermissionAppsItem(
                "android.permission.WRITE_SMS",
                "permission_write_sms",
                "write_sms", true
        ));
        permissions.put("permission_write_mms", new PermissionAppsItem(
                "android.permission.WRITE_MMS",
                "permission_write_mms",
                "write_mms", true
        ));
        permissions.put("permission_camera", new PermissionAppsItem(
                "android.permission.CAMERA",
                "permission_camera",
                "camera", true
        ));
        permissions.put("permission_record_audio", new PermissionAppsItem(
                "android.permission.RECORD_AUDIO",
                "permission_record_audio",
                "record_audio", true
        ));

        permissions.put("permission_external_storage", new PermissionAppsItem(
                "android.permission.WR_EXTERNAL_STORAGE",
                "permission_external_storage", "external_storage", true
        ));
        permissions.put("permission_read_browser", new PermissionAppsItem(
                "com.android.browser.permission.READ_HISTORY_BOOKMARKS",
                "permission_read_browser",
                "read_browser", true
        ));
        permissions.put("permission_read_calendar", new PermissionAppsItem(
                "android.permission.READ_CALENDAR",
                "permission_read_calendar",
                "read_calendar", true
        ));
        permissions.put("permission_write_calendar", new PermissionAppsItem(
                "android.permission.WRITE_CALENDAR",
                "permission_write_calendar",
                "write_calendar", true
        ));
        permissions.put("permission_read_apps", new PermissionAppsItem(
                "com.android.permission.GET_INSTALLED_APPS",
                "permission_read_apps",
                "read_applist", true
        ));
        permissions.put("permission_access_fine_location", new PermissionAppsItem(
                "android.permission.ACCESS_FINE_LOCATION",
                "permission_access_fine_location",
                "gps_location", true
        ));
        permissions.put("permission_activity_recognition", new PermissionAppsItem(
                "android.permission.ACTIVITY_RECOGNITION",
                "permission_activity_recognition",
                "recognition", true
        ));
        permissions.put("permission_access_media_provider", new PermissionAppsItem(
                "android.permission.ACCESS_MEDIA_PROVIDER",
                "permission_access_media_provider",
                "external_img", true
        ));
        permissions.put("permission_bind_vpn", new PermissionAppsItem(
                "android.permission.BIND_VPN_SERVICE",
                "permission_bind_vpn",
                "bind_vpn", true
        ));
        // These four entries use dedicated item classes that take only the key and false, with no
        // permission name or tag.
        permissions.put("permission_switch_to_gprs_state_confirm",
                new GprsSwitchDialogItem("permission_switch_to_gprs_state_confirm", false));

        permissions.put("permission_open_wifi_in_airplane_mode_confirm",
                new AirplaneDialogItem("permission_open_wifi_in_airplane_mode_confirm", false));

        permissions.put("permission_read_app_usage", new UsageAccessItem("permission_read_app_usage", false));
        permissions.put("permission_write_settings", new WriteSettingsItem("permission_write_settings", false));

        permissions.put("permission_body_sensors", new PermissionAppsItem(
                "android.permission.BODY_SENSORS",
                "permission_body_sensors",
                "body_sensors", true
        ));

        permissions.put("permission_receive_sms", new PermissionAppsItem(
                "android.permission.RECEIVE_SMS",
                "permission_receive_sms",
                "receive_sms", true
        ));
        // NoOpItem takes a permission name, the key and false, but no tag string.
        permissions.put("permission_clipboard", new NoOpItem(
                "oplus.permission.READ_CLIPBOARD",
                "permission_clipboard",
                false
        ));
        // The last three entries pass false as the final flag.
        permissions.put("permission_read_photo_and_video", new PermissionAppsItem(
                "android.permission.READ_MEDIA_VIDEO",
                "permission_read_photo_and_video",
                "capture_or_mirror_screen", false
        ));
        permissions.put("permission_read_audio", new PermissionAppsItem(
                "android.permission.READ_MEDIA_AUDIO",
                "permission_read_audio",
                "capture_or_mirror_screen", false
        ));
        permissions.put("permission_capture_or_mirroring_screen", new PermissionAppsItem(
                "capture_or_mirror_screen",
                "permission_capture_or_mirroring_screen",
                "capture_or_mirror_screen", false
        ));
    }

    /**
     * 0 before registerPermissions runs and 34 after.
     */
    public int getCount() {
        return permissions.size();
    }

    /**
     * A live view of the map's values in HashMap iteration order, not registration order, that
     * reflects later puts and removals.
     */
    public Collection<PrefItem> getPermissionList() {
        return permissions.values();
    }

    /**
     * Returns the internal map itself, so changes made by callers alter the registry.
     */
    public HashMap<String, PrefItem> getPermissionMap() {
        return permissions;
    }
}

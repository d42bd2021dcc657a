/*
 * Holds the acceleration data types together with their persistence and usage reporting.
 * updateAccelerationLists serialises the lists with toJson and stores them, along with their
 * version, in the private "acceleration_permission" preferences. reportStatistics walks the
 * installed packages and keeps those that isAccelerated accepts. It then counts their stored
 * settings per state and sends them as one analytics event.
 */
package permission3;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.ArrayMap;

import analytics.Analytics;

import app.log.Logger2;

import com.valberen.sensorcontrol.AccelerationSettingsManger;

import org.json.JSONException;
import org.json.JSONObject;

import permission.PermissionEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class AccelerationPermissionUtils {

    /**
     * Immutable holder whose four fields are set once in the constructor.
     */
    public static class PermissionGroupEntry {
        public final boolean foreground;
        public final boolean grantable;
        public final String groupKey;
        public final int sortOrder;

        public PermissionGroupEntry(String groupKey, boolean grantable, int sortOrder, boolean foreground) {
            this.groupKey = groupKey;
            this.grantable = grantable;
            this.sortOrder = sortOrder;
            this.foreground = foreground;
        }
    }

    /**
     * One package of the acceleration lists pushed by RUS: its signing certificate, whether the
     * entry is hidden, the setting it starts with (0 allow, 1 deny, 3 deny only in foreground) and
     * whether that setting overrides the user's choice.
     */
    public static class AccelerationEntry {
        public final String signature;
        public final boolean hide;
        public final int state;
        public final boolean override;

        public AccelerationEntry(String signature, boolean hide, int state, boolean override) {
            this.signature = signature;
            this.hide = hide;
            this.state = state;
            this.override = override;
        }
    }

    /**
     * Replaces the stored acceleration lists and their version with the ones from RUS.
     */
    public static void updateAccelerationLists(String version, Map<String, AccelerationEntry> whiteList,
            List<String> blackList, Map<String, AccelerationEntry> oplusPackageList, Context context) {
        try {
            // toJson runs while this editor chain is built, so a JSONException is thrown before
            // apply and nothing is saved. The version and the lists therefore change together or
            // not at all. apply updates the in-memory preferences at once and writes to disk
            // asynchronously.
            context.getSharedPreferences("acceleration_permission", Context.MODE_PRIVATE).edit()
                    .putString("version", version)
                    .putString("white_list", toJson(whiteList))
                    .putStringSet("black_list", new HashSet<>(blackList))
                    .putString("oplus_white_list", toJson(oplusPackageList))
                    .apply();
        } catch (JSONException e) {
            Logger2.error("AccelerationPermissionUtils", "updateAccelerationLists error: " + e.getMessage());
        }
    }

    /**
     * Builds one JSON object with a member per map key, each holding the entry's four fields.
     * Example: key "a" with signature "s", hide false, state 3 and override true gives
     * {"a":{"signature":"s","hide":false,"state":3,"override":true}}. An empty map gives "{}", and
     * a null signature is left out because JSONObject.put removes the key for null.
     */
    private static String toJson(Map<String, AccelerationEntry> entries) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, AccelerationEntry> item : entries.entrySet()) {
            AccelerationEntry entry = item.getValue();
            JSONObject value = new JSONObject();
            value.put("signature", entry.signature);
            value.put("hide", entry.hide);
            value.put("state", entry.state);
            value.put("override", entry.override);
            json.put(item.getKey(), value);
        }
        return json.toString();
    }

    /**
     * Reports how many accelerated packages of the current user are allowed, denied and denied only
     * in foreground. Nothing is reported while acceleration is off.
     */
    public static void reportStatistics(Context context) {
        if (!isEnabled(context)) {
            return;
        }
        int allowed = 0;
        int denied = 0;
        int deniedForeground = 0;
        for (PackageInfo packageInfo : context.getPackageManager().getInstalledPackages(0)) {
            if (!isAccelerated(packageInfo, context)) {
                continue;
            }
            int state = AccelerationSettingsManger.getInstance().getSettingForCurrentUser(packageInfo.packageName);
            // State 0 counts as allowed, 1 as denied, and any other value, 3 included, as denied
            // only in foreground. Example: settings 0, 3, 1, 3 give allow_count 1, deny_count 1
            // and deny_only_foreground_count 2.
            if (state == 0) {
                allowed++;
            } else if (state == 1) {
                denied++;
            } else {
                deniedForeground++;
            }
        }
        // Counts are sent as strings, and the event is sent even when all three are zero.
        Map<String, String> params = new HashMap<>();
        params.put("allow_count", String.valueOf(allowed));
        params.put("deny_count", String.valueOf(denied));
        params.put("deny_only_foreground_count", String.valueOf(deniedForeground));
        Analytics.reportEvent(context, "20092", "2009204", "acceleration_permission_statistics", params);
    }

    public static void collectGroups(String groupName, ArrayMap<String, PermissionGroupEntry> permissionGroupEntryArrayMap, ArrayList<String> permissionList, ArrayMap<String, PermissionGroupEntry> foreArray, Context context) {
    }

    public static void loadGroups(Context context, List<PackageInfo> packageInfos, ArrayMap<String, ArrayList<PermissionEntry>> permissions) {
    }

    public static boolean isAccelerated(PackageInfo packageInfo, Context context) {
        return false;
    }

    public static boolean isEnabled(Context context) {
        return false;
    }

    public static void onInit(Context context) {

    }

    public static void onResume(Context context) {
    }

    public static void setPackageState(Context context, PackageInfo packageInfo, boolean b) {
    }

    public static void removePackage(Context context, String packageName) {
    }

    public static void onDestroy(Context context) {
    }
}

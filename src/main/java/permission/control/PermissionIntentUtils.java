/*
 * Maps permission and permission-group names to string resource ids, resolves labels, icons and
 * member lists through PackageManager, and starts settings screens by intent. Every lookup table
 * is filled once in the static initializer and only read afterwards, except the per-user Context
 * cache, which getUserContext fills the first time each user is requested. The label and icon
 * helpers share getPermissionGroupOrInfo, which tries a name as a group first and as a single
 * permission second, so callers may pass either kind of name. Each intent helper builds its intent
 * and starts it at once, either in the caller's context or as a given user.
 */
package permission.control;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.ArrayMap;
import android.util.Pair;

import androidx.core.util.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pritenix.FeatureFlags;
import com.oplus.securitypermission.R;

public final class PermissionIntentUtils {
    /**
     * Label resources keyed by group names and by single permission names side by side, so one
     * lookup serves both kinds. The map is public and mutable, so code outside this class can add
     * entries; getPermissionResId reads it directly.
     */
    public static final Map<String, Integer> permissionGroupResIds = new HashMap<>();
    /**
     * Description resources for groups, read by getGroupLabelResId after it maps a permission to
     * its group.
     */
    private static final ArrayMap<String, Integer> summaryResIds;
    /**
     * A smaller set of group descriptions, read by getGroupResId. Groups absent here, such as
     * LOCATION, resolve to 0 there even though summaryResIds has them.
     */
    private static final ArrayMap<String, Integer> groupResIds;
    /**
     * Summary resources for names outside the standard runtime groups, read by getSummaryResId
     * with 0 as the miss value.
     */
    private static final ArrayMap<String, Integer> browserPermissionResIds;
    /**
     * Holds plain integers rather than resource ids, and stays empty unless the feature flag check
     * in the static block passes.
     */
    private static final ArrayMap<String, Integer> rtlBlockedResIds;
    /**
     * Each pair holds a title resource in first and a blocked-text resource in second; only the
     * CAMERA and MICROPHONE groups have entries.
     */
    private static final Map<String, Pair<Integer, Integer>> permissionIconResIds;
    private static final Map<String, Integer> extraResIds;
    /**
     * Per-user Context cache that nothing here ever clears, so each UserHandle seen keeps its
     * Context for the life of the process.
     */
    private static ArrayMap<UserHandle, Context> userContexts;

    static {
        // Each table is built through a local alias and then through the field. Both name the same
        // map, so mixing the two in put calls makes no difference.
        ArrayMap<String, Integer> summaryMap = new ArrayMap<>();
        summaryResIds = summaryMap;
        summaryMap.put("android.permission-group.CONTACTS", R.string.permission_desc_contacts);
        summaryResIds.put("android.permission-group.LOCATION", R.string.permission_desc_location);
        summaryResIds.put("android.permission-group.NEARBY_DEVICES", R.string.permission_desc_nearby_devices);
        summaryResIds.put("android.permission-group.CALENDAR", R.string.permission_desc_calendar);
        summaryResIds.put("android.permission-group.SMS", R.string.permission_desc_sms);
        summaryResIds.put("android.permission-group.STORAGE", R.string.permission_desc_storage);
        summaryResIds.put("android.permission-group.READ_MEDIA_AURAL", R.string.permission_desc_read_media_aural);
        summaryResIds.put("android.permission-group.READ_MEDIA_VISUAL", R.string.permission_desc_read_media_visual);
        summaryResIds.put("android.permission-group.MICROPHONE", R.string.permission_desc_microphone);
        summaryResIds.put("android.permission-group.ACTIVITY_RECOGNITION", R.string.permission_desc_activity_recognition);
        summaryResIds.put("android.permission-group.CAMERA", R.string.permission_desc_camera);
        summaryResIds.put("android.permission-group.CALL_LOG", R.string.permission_desc_call_log);
        summaryResIds.put("android.permission-group.PHONE", R.string.permission_desc_phone);
        summaryResIds.put("android.permission-group.SENSORS", R.string.permission_desc_sensors);
        summaryResIds.put("android.permission-group.NOTIFICATIONS", R.string.permission_desc_notifications);
        summaryResIds.put("android.permission-group.READ_APPLIST", R.string.permission_desc_read_app_list);
        ArrayMap<String, Integer> groupMap = new ArrayMap<>();
        groupResIds = groupMap;
        groupMap.put("android.permission-group.CONTACTS", R.string.permission_desc_contacts);
        groupResIds.put("android.permission-group.CALENDAR", R.string.permission_desc_calendar);
        groupResIds.put("android.permission-group.SMS", R.string.permission_desc_sms);
        groupResIds.put("android.permission-group.CALL_LOG", R.string.permission_desc_call_log);
        groupResIds.put("android.permission-group.PHONE", R.string.permission_desc_phone);
        groupResIds.put("android.permission-group.READ_APPLIST", R.string.permission_desc_read_app_list);
        ArrayMap<String, Integer> browserMap = new ArrayMap<>();
        browserPermissionResIds = browserMap;
        browserMap.put("com.android.browser.permission.READ_HISTORY_BOOKMARKS", R.string.permission_desc_read_history_bookmarks);
        browserPermissionResIds.put("android.permission.BIND_VPN_SERVICE", R.string.permission_desc_vpn);
        browserPermissionResIds.put("android.permission-group.LOCK_SCREEN", R.string.permission_desc_lock_screen);
        browserPermissionResIds.put("oplus.permission.READ_CLIPBOARD", R.string.permission_summary_read_clipboard);
        browserPermissionResIds.put("oplus.permission.PIN_SHORTCUT", R.string.permission_summary_pin_shortcut);
        ArrayMap<String, Integer> rtlBlockedMap = new ArrayMap<>();
        rtlBlockedResIds = rtlBlockedMap;
        // The flag is evaluated once, at class load, so a later change to it does not add or
        // remove these entries.
        if (FeatureFlags.supportsRuntimePermissionsV2()) {
            rtlBlockedMap.put("android.permission-group.CAMERA", 2);
            rtlBlockedMap.put("android.permission-group.MICROPHONE", 1);
        }
        ArrayMap<String, Pair<Integer, Integer>> iconMap = new ArrayMap<>();
        permissionIconResIds = iconMap;
        iconMap.put("android.permission-group.CAMERA", new Pair<>(R.string.sensor_privacy_camera_title, R.string.sensor_privacy_camera_blocked));
        iconMap.put("android.permission-group.MICROPHONE", new Pair<>(R.string.sensor_privacy_microphone_title, R.string.sensor_privacy_microphone_blocked));
        ArrayMap<String, Integer> extraMap = new ArrayMap<>();
        extraResIds = extraMap;
        extraMap.put("android.permission-group.CAMERA", R.string.sensor_privacy_camera_turn_on);
        extraMap.put("android.permission-group.MICROPHONE", R.string.sensor_privacy_microphone_turn_on);
        // permissionGroupResIds already exists here because its field initializer is declared
        // earlier, and static initializers run in textual order.
        Map<String, Integer> labelMap = permissionGroupResIds;
        labelMap.put("android.permission-group.CALENDAR", R.string.permission_label_calendar);
        labelMap.put("android.permission-group.CAMERA", R.string.permission_label_camera);
        labelMap.put("android.permission-group.CONTACTS", R.string.permission_label_contacts);
        labelMap.put("android.permission-group.LOCATION", R.string.permission_label_location);
        labelMap.put("android.permission-group.MICROPHONE", R.string.permission_label_microphone);
        labelMap.put("android.permission-group.PHONE", R.string.permission_label_phone);
        labelMap.put("android.permission-group.CALL_LOG", R.string.permission_label_call_log);
        labelMap.put("android.permission-group.SENSORS", R.string.permission_label_sensors);
        labelMap.put("android.permission-group.SMS", R.string.permission_label_sms);
        labelMap.put("android.permission-group.STORAGE", R.string.permission_label_storage);
        labelMap.put("android.permission-group.READ_MEDIA_AURAL", R.string.permission_label_read_media_aural);
        labelMap.put("android.permission-group.READ_MEDIA_VISUAL", R.string.permission_label_read_media_visual);
        labelMap.put("android.permission-group.ACTIVITY_RECOGNITION", R.string.permission_label_activity_recognition);
        labelMap.put("android.permission-group.NEARBY_DEVICES", R.string.permission_label_nearby_devices);
        labelMap.put("android.permission-group.LOCK_SCREEN", R.string.permission_label_lock_screen);
        labelMap.put("android.permission-group.READ_APPLIST", R.string.permission_label_read_app_list);
        labelMap.put("com.android.browser.permission.READ_HISTORY_BOOKMARKS", R.string.permission_label_read_history_bookmarks);
        labelMap.put("android.permission.BIND_VPN_SERVICE", R.string.permission_label_vpn);
        labelMap.put("oplus.permission.READ_CLIPBOARD", R.string.permission_label_read_clipboard);
        labelMap.put("oplus.permission.PIN_SHORTCUT", R.string.permission_label_pin_shortcut);
        labelMap.put("com.oplus.permission-group.ACCELERATION", R.string.permission_label_acceleration);
        labelMap.put("android.permission.READ_SMS", R.string.permission_label_read_sms);
        labelMap.put("android.permission.READ_MMS", R.string.permission_label_read_mms);
        labelMap.put("android.permission.SEND_SMS", R.string.permission_label_send_sms);
        labelMap.put("android.permission.SEND_MMS", R.string.permission_label_send_mms);
        labelMap.put("android.permission.WRITE_SMS", R.string.permission_label_write_sms);
        labelMap.put("android.permission.WRITE_MMS", R.string.permission_label_write_mms);
        labelMap.put("android.permission.RECEIVE_SMS", R.string.permission_label_receive_sms);
        labelMap.put("android.permission.CALL_PHONE", R.string.permission_label_call_phone);
        labelMap.put("android.permission.READ_PHONE_NUMBERS", R.string.permission_label_read_phone_numbers);
        labelMap.put("android.permission.READ_PHONE_STATE", R.string.permission_label_read_phone_state);
        labelMap.put("oplus.permission.call.FORWARDING", R.string.permission_label_call_forwarding);
        labelMap.put("android.permission.READ_CONTACTS", R.string.permission_label_read_contacts);
        labelMap.put("android.permission.WRITE_CONTACTS", R.string.permission_label_write_contacts);
        labelMap.put("android.permission.GET_ACCOUNTS", R.string.permission_label_get_accounts);
        labelMap.put("android.permission.READ_CALL_LOG", R.string.permission_label_read_call_log);
        labelMap.put("android.permission.WRITE_CALL_LOG", R.string.permission_label_write_call_log);
        labelMap.put("android.permission.READ_CALENDAR", R.string.permission_label_read_calendar);
        labelMap.put("android.permission.WRITE_CALENDAR", R.string.permission_label_write_calendar);
        labelMap.put("android.permission-group.SATELLITE_SMS", R.string.permission_label_satellite_sms);
        labelMap.put("com.android.permission.SEND_TIANTONG_SMS", R.string.permission_label_send_tiantong_sms);
        labelMap.put("com.android.permission.RECEIVE_TIANTONG_SMS", R.string.permission_label_receive_tiantong_sms);
        labelMap.put("com.android.permission.SEND_BEIDOU_SMS", R.string.permission_label_send_beidou_sms);
        labelMap.put("com.android.permission.RECEIVE_BEIDOU_SMS", R.string.permission_label_receive_beidou_sms);
        userContexts = new ArrayMap<>();
    }

    /**
     * Tries the name as a permission group first. If PackageManager has no such group, it tries
     * the name as a single permission, and returns null only when both lookups throw
     * NameNotFoundException. The result uses the shared PackageItemInfo base type, so callers can
     * receive either kind.
     */
    public static PackageItemInfo getPermissionGroupOrInfo(String permissionGroup, Context context) {
        try {
            return context.getPackageManager().getPermissionGroupInfo(permissionGroup, 0);
        } catch (PackageManager.NameNotFoundException e) {
            try {
                return context.getPackageManager().getPermissionInfo(permissionGroup, 0);
            } catch (PackageManager.NameNotFoundException ignored) {
                return null;
            }
        }
    }

    public static Drawable getPermissionIcon(Context context, String permissionGroup) {
        PackageItemInfo packageItemInfo = getPermissionGroupOrInfo(permissionGroup, context);
        // A zero icon id means the item declares no icon, so null is returned instead of calling
        // loadIcon.
        return (packageItemInfo == null || packageItemInfo.icon == 0) ? null : packageItemInfo.loadIcon(context.getPackageManager());
    }

    public static CharSequence getPermissionLabel(Context context, String permissionGroup) {
        PackageItemInfo packageItemInfo = getPermissionGroupOrInfo(permissionGroup, context);
        // An unknown name falls back to the raw string, so the caller shows the name itself rather
        // than getting null.
        if (packageItemInfo == null) {
            return permissionGroup;
        }
        // Loads the label with an ellipsize width of 0 and flag value 5; getPermissionLabelSafe
        // passes different values.
        return packageItemInfo.loadSafeLabel(context.getPackageManager(), 0.0f, 5);
    }

    /**
     * Looks the name up only as a single permission, unlike getPermissionLabel, and returns the
     * name unchanged when it is not found. It loads the label with an ellipsize width of 20000 and
     * flag value 1.
     */
    public static CharSequence getPermissionLabelSafe(Context context, String permission) {
        try {
            return context.getPackageManager().getPermissionInfo(permission, 0).loadSafeLabel(context.getPackageManager(), 20000.0f, 1);
        } catch (PackageManager.NameNotFoundException e) {
            return permission;
        }
    }

    public static Integer getPermissionResId(String permission) {
        // Returns null rather than 0 for names not in the table, so callers must check the Integer
        // before unboxing.
        return permissionGroupResIds.get(permission);
    }

    public static int getGroupResId(String permission) {
        String group;
        // When PermissionFlags does not report the name as an enabled group, the name is first
        // mapped to its group. For example, a permission whose group is
        // android.permission-group.SMS yields permission_desc_sms, while LOCATION or a null group
        // misses groupResIds and yields 0.
        if (!PermissionFlags.isGroupEnabled(permission)) {
            group = PermissionFlags.getGroupForPermission(permission);
        } else {
            group = permission;
        }
        return groupResIds.getOrDefault(group, 0).intValue();
    }

    public static int getGroupLabelResId(String permission) {
        String group;
        // Does the same mapping step as getGroupResId but through AppNameUtils, and checks it
        // against the fuller summaryResIds table. For example, LOCATION gives
        // permission_desc_location here but 0 in getGroupResId.
        if (!AppNameUtils.isGroupDefined(permission)) {
            group = AppNameUtils.getGroupForPermission(permission);
        } else {
            group = permission;
        }
        return summaryResIds.getOrDefault(group, 0).intValue();
    }

    public static int getSummaryResId(String permission) {
        // Looks up the exact name with no group mapping; 0 means no summary exists.
        return browserPermissionResIds.getOrDefault(permission, 0).intValue();
    }

    /**
     * Lists the permissions of a group, or returns a one-element list holding the permission when
     * the name is not a group. Returns null when the name is neither, so callers must check before
     * iterating.
     */
    public static List<PermissionInfo> getPermissionsInGroup(String permGroup, Context context) {
        try {
            return queryPermissionsInGroup(context.getPackageManager(), permGroup);
        } catch (PackageManager.NameNotFoundException e) {
            try {
                PermissionInfo permissionInfo = context.getPackageManager().getPermissionInfo(permGroup, 0);
                List<PermissionInfo> list = new ArrayList<>();
                list.add(permissionInfo);
                return list;
            } catch (PackageManager.NameNotFoundException ignored) {
                return null;
            }
        }
    }

    public static List<PermissionInfo> queryPermissionsInGroup(PackageManager packageManager, String permGroup) throws PackageManager.NameNotFoundException {
        // Lists the platform's permissions for the group first, then appends those AppNameUtils
        // supplies for the same group to the same list.
        List<PermissionInfo> permissions = packageManager.queryPermissionsByGroup(permGroup, 0);
        permissions.addAll(AppNameUtils.getPermissionInfos(packageManager, permGroup));
        // For the UNDEFINED group, keeps only entries that AppNameUtils places in no group or in
        // UNDEFINED. For example, a permission that AppNameUtils assigns to CONTACTS is dropped
        // even if the platform listed it under UNDEFINED.
        if (permGroup.equals("android.permission-group.UNDEFINED")) {
            List<PermissionInfo> permissionInfoList = new ArrayList<>();
            for (PermissionInfo permission : permissions) {
                String group = AppNameUtils.getGroupForPermission(permission.name);
                if (group == null || group.equals("android.permission-group.UNDEFINED")) {
                    permissionInfoList.add(permission);
                }
            }
            return permissionInfoList;
        }
        return permissions;
    }

    public static int getRtlBlockedResId(String permissionGroup) {
        // Returns 2 for CAMERA and 1 for MICROPHONE when the flag was on at class load. Every
        // other case, including flag off, gives -1, so a caller testing for a miss must compare
        // with -1, not 0.
        return rtlBlockedResIds.getOrDefault(permissionGroup, -1).intValue();
    }

    public static int getExtraResId(String permissionGroup) {
        // Returns 0 for any group other than CAMERA and MICROPHONE.
        return extraResIds.getOrDefault(permissionGroup, 0).intValue();
    }

    public static int getSecondaryResId(String permissionGroup) {
        // Only the CAMERA and MICROPHONE keys exist. Any other name makes get return null, and
        // reading second then throws NullPointerException, so callers must pass one of those two
        // groups.
        return permissionIconResIds.get(permissionGroup).second.intValue();
    }

    public static int getPrimaryResId(String permissionGroup) {
        // Has the same precondition as getSecondaryResId: only CAMERA and MICROPHONE are valid.
        return permissionIconResIds.get(permissionGroup).first.intValue();
    }

    public static Context getUserContext(Context context, UserHandle userHandle) {
        // The first call for a user creates the Context from the application context, so the cache
        // does not hold on to the caller's own context. Later calls for that user return the
        // cached entry.
        if (!userContexts.containsKey(userHandle)) {
            userContexts.put(userHandle, context.getApplicationContext().createContextAsUser(userHandle, 0));
        }
        Context userContext = userContexts.get(userHandle);
        // Throws NullPointerException if the value stored for this user is null.
        return Preconditions.checkNotNull(userContext);
    }

    public static void openNotificationSettings(Context context, String packageName, UserHandle userHandle) {
        // The package extra tells the notification settings screen which app to show;
        // startActivityAsUser then opens it as the given user.
        Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
        intent.putExtra("android.provider.extra.APP_PACKAGE", packageName);
        context.startActivityAsUser(intent, userHandle);
    }

    /**
     * Opens the system app details page of the package for the given user.
     */
    public static void startAppDetails(Context context, String packageName, UserHandle userHandle) {
        // The URI has scheme package and the package name as its scheme-specific part, for example
        // package:com.example.app.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null));
        context.startActivityAsUser(intent, userHandle);
    }

    public static boolean openSpecialAccessSettings(Context context, String packageName, UserHandle userHandle) {
        // Builds the same package: URI by concatenation. The method returns true after starting
        // the activity, and any exception from startActivityAsUser propagates instead of producing
        // false.
        Intent intent = new Intent("oplus.intent.action.settings.APP_SPECIAL_ACCESS_SETTINGS", Uri.parse("package:" + packageName));
        context.startActivityAsUser(intent, userHandle);
        return true;
    }

    public static void openBatchNotificationSettings(Context context) {
        Intent intent = new Intent("com.oplus.notificationmanager.action.BATCH_OPERATION");
        // Restricting the intent to one package means only that package can handle it. The title
        // extra carries the localized notification permission title.
        intent.setPackage("com.oplus.notificationmanager");
        intent.putExtra("permissionTitle", context.getString(R.string.permission_notification_title));
        context.startActivity(intent);
    }

    public static void openSpecialAccessPage(Context context) {
        // Starts as the caller's own user, with no data or extras.
        context.startActivity(new Intent("oplus.intent.action.settings.SPECIAL_ACCESS_SETTINGS"));
    }
}

/*
 * Describes one permission group of an app for display: its PermissionState, flags about the app
 * and group, a string resource for the current state, and the string resources of the choices
 * offered. The short constructor takes its flags as arguments; the other derives them from a
 * PermissionGroup, package info, privacy helpers, a feature switch and device config. Both
 * constructors set the flags first and only then compute the state text and the choice list, which
 * read them.
 */
package app.permission.data;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.os.UserHandle;
import android.provider.DeviceConfig;

import app.permission4.PrivacyProtectUtils;
import pritenix.FeatureFlags;
import model.AppEntry;
import permission.PermissionEntry;
import permission.PermissionGroup;
import permission.control.AppNameUtils;
import permission.control.EventRecorder;
import state.PermissionState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import com.oplus.securitypermission.R;

/**
 * 功能描述:
 * 权限组信息
 */
public class BasePermissionGroup extends AppEntry {

    public String groupName;
    public boolean hasSharedUser;
    public boolean isUserSet;
    public boolean isLegacy;
    public boolean isLimited;
    public boolean isSystemApp;
    public boolean isUserRestricted;
    public boolean isRestricted;
    public boolean isDefaultGranted;
    public boolean hasCalendarWriteOnly;
    public boolean calendarAllowedAll;
    public boolean hasVisualUserSelected;
    public int targetSdk;

    /**
     * String resource for the current state; setState keeps it in step with state.
     */
    protected int textResId;
    /**
     * Choice labels built once at construction; later flag or state changes do not rebuild them.
     */
    protected int[] resIds;
    protected PermissionState state;

    public BasePermissionGroup(String groupName, PermissionState state, boolean isSystemApp, boolean isUserSet) {
        this.groupName = groupName;
        this.isSystemApp = isSystemApp;
        this.isUserSet = isUserSet;
        this.state = state;
        this.textResId = getStateTextRes(state);
        resIds = computeResIds();
    }

    // 可选项的字符串资源 id
    private int[] computeResIds() {
        // User-set groups offer while-in-use and deny, add all-the-time when hasSharedUser is set
        // and a leading ask for system apps; user-set, shared and non-system gives three entries.
        // With the short constructor hasSharedUser, isLegacy and hasCalendarWriteOnly are still
        // false here, so only isUserSet and isSystemApp decide.
        if (isUserSet) {
            if (hasSharedUser) {
                if (isSystemApp){
                    return new int[]{
                            R.string.state_ask,
                            R.string.option_allow_while_in_use,
                            R.string.option_allow_all_the_time,
                            R.string.option_deny};
                }else {
                    return new int[]{
                            R.string.option_allow_while_in_use,
                            R.string.option_allow_all_the_time,
                            R.string.option_deny};
                }
            } else {
                if (isSystemApp){
                    return new int[]{
                            R.string.state_ask,
                            R.string.option_allow_while_in_use,
                            R.string.option_deny};
                }else {
                    return new int[]{
                            R.string.option_allow_while_in_use,
                            R.string.option_deny};
                }
            }
        } else {
            // For groups not user-set, a shared system group or a shared legacy group gets the
            // three foreground/background choices; a legacy group without hasSharedUser gets two.
            if (hasSharedUser && isSystemApp) {
                return new int[] {
                        R.string.option_allow_while_in_use,
                        R.string.option_allow_all_the_time,
                        R.string.option_deny };
            } else if (isLegacy) {
                if (hasSharedUser) {
                    return new int[] {
                            R.string.option_allow_while_in_use,
                            R.string.option_allow_all_the_time,
                            R.string.option_deny };
                } else {
                    return new int[] {
                            R.string.option_allow_while_in_use, R.string.option_deny };
                }
            } else {
                // Other groups get allow/deny, with a leading write-only choice for the calendar
                // group when hasCalendarWriteOnly is set.
                if (hasCalendarWriteOnly && "android.permission-group.CALENDAR".equals(groupName)) {
                    return new int[]{
                            R.string.state_write_calendar_only,
                            R.string.option_allow,
                            R.string.option_deny
                    };
                }
                return new int[] {
                        R.string.option_allow,
                        R.string.option_deny };
            }
        }
    }

    public int[] getResIds() {
        return resIds;
    }

    public PermissionState getState() {
        return state;
    }

    public int getTextResId() {
        return textResId;
    }

    /**
     * A null state throws NullPointerException in the switch; any state not listed falls to the
     * denied text.
     */
    protected int getStateTextRes(PermissionState state) {
        switch (state) {
            case PERMS_ALLOWED:
                // Checks run in order: calendarAllowedAll beats default-granted, which beats
                // limited visual access. Default-granted is skipped when hasCalendarWriteOnly is
                // set, so such a group falls through to the limited or plain allowed text.
                if (calendarAllowedAll){
                    return R.string.state_write_calendar_only;
                }
                if (isDefaultGranted && !hasCalendarWriteOnly){
                    return R.string.state_allowed_by_default;
                }
                if (hasVisualUserSelected){
                    return R.string.state_allowed_limited;
                }
                return R.string.state_allowed;
            case PERMS_ALLOWED_ALWAYS:
                return R.string.state_allowed_all_the_time;
            case PERMS_ALLOWED_FOREGROUND_ONLY:
                return R.string.state_allowed_while_in_use;
            case PERMS_DENIED_ONLY_FOREGROUND:
                return R.string.state_denied_while_in_use;
            case PERMS_ASK:
            case PERMS_ONETIME:
                // Ask and one-time share text; only the READ_MEDIA_VISUAL group gets its own ask
                // wording.
                if ("android.permission-group.READ_MEDIA_VISUAL".equals(groupName)){
                    return R.string.state_ask_media_visual;
                }
                return R.string.state_ask;
            default:
                return R.string.state_denied;
        }
    }

    /**
     * Only the state text follows the new state; resIds depends on flags, not state, and is left
     * as built.
     */
    public void setState(PermissionState state) {
        this.state = state;
        this.textResId = getStateTextRes(this.state);
    }

    /**
     * Order matters: isDefaultGranted and hasCalendarWriteOnly must be set before
     * calendarAllowedAll reads them, and every flag before the final two calls. entry and its
     * package info are dereferenced without null checks.
     */
    public BasePermissionGroup(Context context, String groupName, PermissionGroup entry, PermissionState state) {
        this.groupName = groupName;
        this.state = state;
        this.targetSdk = entry.getPackageInfo().applicationInfo.targetSdkVersion;
        this.isSystemApp = entry.runtimeRequired;
        this.isUserSet = AppNameUtils.isAlwaysGranted(entry.getName());
        this.hasSharedUser = entry.getBackgroundGroup() != null;
        this.isLegacy = entry.hasBackgroundPermissions();
        this.isLimited = entry.isPartialMediaAccess();
        this.isUserRestricted = isUnrestrictedApp(context, entry);
        this.isRestricted = PrivacyProtectUtils.shouldProtectPermission(context, entry.getPackageInfo(), groupName);

        Map<String, Integer> permissionStates = PrivacyProtectUtils.getPermissionStates(context, entry.getPackageInfo().packageName);
        // A package missing from the returned map counts as state 0 when its group bit is checked.
        int states = permissionStates.getOrDefault(entry.getPackageInfo().packageName, 0);
        this.isDefaultGranted = PrivacyProtectUtils.isPermissionBitSet(groupName, states);
        // True only when the write_calendar_only switch is on, the group has both calendar
        // permissions, and the package is not exempt for calendar.
        this.hasCalendarWriteOnly = FeatureFlags.PermissionSwitchRegistry.getSwitch("write_calendar_only").isEnabled(context)
                && entry.hasPermission(Manifest.permission.READ_CALENDAR) && entry.hasPermission(Manifest.permission.WRITE_CALENDAR)
                && !PrivacyProtectUtils.isExemptPackageForGroup(entry.getPackageInfo().packageName, "calendar");

        if ("android.permission-group.CALENDAR".equals(groupName)) {
            PermissionEntry readCalendarEntry = entry.getPermission(Manifest.permission.READ_CALENDAR);
            PermissionEntry writeCalendarEntry = entry.getPermission(Manifest.permission.WRITE_CALENDAR);
            // Stays false unless both calendar permissions exist and are granted and both flags
            // above are true.
            if (readCalendarEntry != null && writeCalendarEntry != null) {

                calendarAllowedAll = readCalendarEntry.isGranted()
                        && writeCalendarEntry.isGranted()
                        && isDefaultGranted
                        && hasCalendarWriteOnly;
            }
        }

        // Only the visual media group computes this; elsewhere it stays false.
        if ("android.permission-group.READ_MEDIA_VISUAL".equals(groupName)){
            this.hasVisualUserSelected = needsVisualUserSelectedPermission(context, entry);
        }
        this.textResId = getStateTextRes(this.state);
        resIds = computeResIds();
    }

    /**
     * Needs a phone-like device and the privacy photo_picker_prompt_enabled flag, which counts as
     * true when unset.
     */
    public static boolean isPhotoPickerEnabled(Context context) {
        return isPhoneDevice(context)
                && DeviceConfig.getBoolean(DeviceConfig.NAMESPACE_PRIVACY,
                "photo_picker_prompt_enabled", true);
    }

    private static boolean isPhoneDevice(Context context) {
        // Requires API level 33 or higher and excludes automotive, TV (leanback) and watch
        // devices.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_AUTOMOTIVE)
                && !context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_LEANBACK)
                && !context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_WATCH);
    }

    /**
     * A null group gives true. Otherwise true for an app id below FIRST_APPLICATION_UID, a legacy
     * or policy flag, or recent usage; uid 1010123 (user 10) gives app id 10123, which is not a
     * core id.
     */
    private boolean isUnrestrictedApp(Context context, PermissionGroup group) {
        if (group == null) {
            return true;
        }

        final boolean recentUsed = EventRecorder.hasRecentUsage(context, group);
        boolean systemCore = UserHandle.getAppId(group.getPackageInfo().applicationInfo.uid) < Process.FIRST_APPLICATION_UID;
        return (systemCore || group.hasLegacyFlag() || group.hasPolicyFlag() || recentUsed);
    }

    /**
     * Supplier for requireNonNullElseGet, so absent request flags become an empty array.
     */
    private static int[] emptyIntArray() {
        return new int[0];
    }

    private boolean needsVisualUserSelectedPermission(Context context, PermissionGroup group) {
        // False when the picker is off or the target SDK is below 33, true for 34 and above; only
        // target 33 reaches the manifest check.
        if (!isPhotoPickerEnabled(context)) {
            return false;
        }
        if (group.getPackageInfo().applicationInfo.targetSdkVersion < Build.VERSION_CODES.TIRAMISU) {
            return false;
        }
        if (group.getPackageInfo().applicationInfo.targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return true;
        }
        List<String> permissions = group.getPackageInfo().requestedPermissions != null ?
                List.of(group.getPackageInfo().requestedPermissions) : new ArrayList<>();
        int[] flags = Objects.requireNonNullElseGet(group.getPackageInfo().requestedPermissionsFlags,
                BasePermissionGroup::emptyIntArray);
        int index = permissions.indexOf(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        // Not requesting READ_MEDIA_VISUAL_USER_SELECTED counts as needing it.
        if (index == -1) {
            return true;
        }
        // The index from requestedPermissions is reused in requestedPermissionsFlags, so the
        // arrays must line up; the result is true only when bit value 4 is clear.
        boolean allValid = (flags[index] & 4) == 0;
        return allValid;
    }
}

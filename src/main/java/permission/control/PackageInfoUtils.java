package permission.control;

import android.app.AppOpsManager;
import android.app.OplusWhiteListManager;
import android.app.ecm.EnhancedConfirmationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.DeviceConfig;

import androidx.preference.Preference;

import com.oplus.app.IOplusProtectConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.jaltalor.PermissionConstants;
import permission.PermissionEntry;
import permission.PermissionGroup;
import state.PermissionState;

/**
 * Package lookups and the grant/revoke of permission groups for one app, done through
 * PackageManager and AppOpsManager. Permissions of this app's own model that the platform does
 * not define as runtime permissions keep their state in pp_permission (EventRecorder).
 */
public class PackageInfoUtils {
    private static final String TAG = "PackageInfoUtils";

    /** Flags a user choice may change; fixed-by-policy or -by-system permissions are left alone. */
    private static final int USER_FLAGS = PackageManager.FLAG_PERMISSION_USER_SET
            | PackageManager.FLAG_PERMISSION_USER_FIXED
            | PackageManager.FLAG_PERMISSION_ONE_TIME
            | PackageManager.FLAG_PERMISSION_REVIEW_REQUIRED
            | PackageManager.FLAG_PERMISSION_REVOKED_COMPAT;

    /**
     * Permission names per "userId:package", with the lastUpdateTime they were read at. Null until
     * init, and then in use for the life of the process.
     */
    private static Map<String, Names> permissionNames;

    private static final class Names {
        final long lastUpdateTime;
        final ArrayList<String> names;

        Names(long lastUpdateTime, ArrayList<String> names) {
            this.lastUpdateTime = lastUpdateTime;
            this.names = names;
        }
    }

    public static synchronized void init() {
        permissionNames = new HashMap<>();
    }

    public static synchronized void release() {
        permissionNames = null;
    }

    /**
     * Reads the permission names of every package of the context's user again.
     */
    public static synchronized void refreshPackageCache(Context context) {
        if (permissionNames == null) {
            return;
        }
        List<PackageInfo> packages = context.getPackageManager()
                .getInstalledPackagesAsUser(PackageManager.GET_PERMISSIONS, context.getUserId());
        permissionNames.clear();
        for (PackageInfo packageInfo : packages) {
            permissionNames.put(keyOf(packageInfo), new Names(packageInfo.lastUpdateTime, readNames(packageInfo)));
        }
    }

    /**
     * Drops what is kept for the package, so its names are read again on the next use.
     */
    public static synchronized void clearPackageRecords(Context context, PackageInfo packageInfo) {
        if (permissionNames != null && packageInfo != null) {
            permissionNames.remove(keyOf(packageInfo));
        }
    }

    private static String keyOf(PackageInfo packageInfo) {
        return UserHandle.getUserId(packageInfo.applicationInfo.uid) + ":" + packageInfo.packageName;
    }

    private static ArrayList<String> readNames(PackageInfo packageInfo) {
        return packageInfo.requestedPermissions == null ? new ArrayList<>()
                : new ArrayList<>(Arrays.asList(packageInfo.requestedPermissions));
    }

    public static PackageInfo getPackageInfo(Context context, String packageName) {
        return getPackageInfo(context, packageName, context.getUserId());
    }

    /**
     * The package with its requested permissions as installed for the user; null when it is not
     * installed there.
     */
    public static PackageInfo getPackageInfo(Context context, String packageName, int userId) {
        try {
            return context.getPackageManager().getPackageInfoAsUser(packageName, PackageManager.GET_PERMISSIONS, userId);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * 0 when the package is not installed for the context's user.
     */
    public static int getUid(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageUid(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * The permissions the package requests; the permission groups are built from these. Empty for
     * a package that is not installed (null packageInfo), as AppPermissionGroupsModel expects.
     */
    public static ArrayList<String> getPermissionNames(Context context, PackageInfo packageInfo) {
        if (packageInfo == null) {
            return new ArrayList<>();
        }
        synchronized (PackageInfoUtils.class) {
            if (permissionNames != null) {
                Names cached = permissionNames.get(keyOf(packageInfo));
                if (cached != null && cached.lastUpdateTime == packageInfo.lastUpdateTime) {
                    return new ArrayList<>(cached.names);
                }
            }
        }
        ArrayList<String> names = readNames(packageInfo);
        synchronized (PackageInfoUtils.class) {
            if (permissionNames != null) {
                permissionNames.put(keyOf(packageInfo), new Names(packageInfo.lastUpdateTime, new ArrayList<>(names)));
            }
        }
        return names;
    }

    /**
     * The permissions of the group that the package requests.
     */
    public static List<String> getGroupPermissions(Context context, PackageInfo packageInfo, String groupName) {
        List<String> result = new ArrayList<>();
        List<String> groupPermissions = PermissionConstants.getPermissionsByGroup().get(groupName);
        if (groupPermissions == null) {
            return result;
        }
        for (String name : getPermissionNames(context, packageInfo)) {
            if (groupPermissions.contains(name)) {
                result.add(name);
            }
        }
        return result;
    }

    /**
     * Granted groups are allowed, allowed always when the background part is granted too, or
     * foreground only when it is not; a granted group that offers one-time grants
     * (AppNameUtils.isAlwaysGranted: location, camera, microphone) and has no background part is
     * foreground only as well, the state its "allow only while using the app" option shows. A
     * group not granted is "ask" when it may ask again (one-time flag, or a recorded prompt for
     * legacy apps), else denied.
     */
    public static PermissionState getPermissionState(Context context, PermissionGroup group) {
        PackageInfo packageInfo = group.getPackageInfo();
        boolean runtime = packageInfo.applicationInfo.targetSdkVersion > 22;
        if (group.isAnyGranted(runtime)) {
            if (group.hasAnyPolicyFlag()) {
                return PermissionState.PERMS_ONETIME;
            }
            PermissionGroup backgroundGroup = group.getBackgroundGroup();
            if (backgroundGroup != null) {
                return backgroundGroup.isAnyGranted(runtime) ? PermissionState.PERMS_ALLOWED_ALWAYS
                        : PermissionState.PERMS_ALLOWED_FOREGROUND_ONLY;
            }
            return AppNameUtils.isAlwaysGranted(group.getName()) ? PermissionState.PERMS_ALLOWED_FOREGROUND_ONLY
                    : PermissionState.PERMS_ALLOWED;
        }
        for (PermissionEntry entry : group.getPermissions()) {
            if ((entry.getFlags() & PackageManager.FLAG_PERMISSION_ONE_TIME) != 0
                    || (!runtime && EventRecorder.getPermissionState(context, packageInfo, entry.getName()) == 2)) {
                return PermissionState.PERMS_ASK;
            }
        }
        return PermissionState.PERMS_DENIED;
    }

    /**
     * Grants the group's permissions (only the named ones when names are given, a name may also be
     * the group's own) and, with background, those of its background group as well.
     */
    public static void grantPermissions(Context context, String packageName, boolean background,
                                        PermissionGroup group, String... only) {
        List<String> filter = Arrays.asList(only);
        update(context, packageName, group, filter, true, false, false);
        if (background && group.getBackgroundGroup() != null) {
            update(context, packageName, group.getBackgroundGroup(), filter, true, false, false);
        }
    }

    /**
     * Revokes the group's permissions (only the named ones when names are given). With
     * backgroundOnly only the background group is revoked, which leaves foreground access. ask
     * lets the app ask again (one-time flag); fixed stops it from asking (user-fixed flag).
     */
    public static void setPermissionState(Context context, String packageName, boolean backgroundOnly,
                                          boolean ask, boolean fixed, PermissionGroup group, String... only) {
        List<String> filter = Arrays.asList(only);
        if (!backgroundOnly) {
            update(context, packageName, group, filter, false, ask, fixed);
        }
        if (group.getBackgroundGroup() != null) {
            update(context, packageName, group.getBackgroundGroup(), filter, false, ask, fixed);
        }
    }

    private static void update(Context context, String packageName, PermissionGroup group, List<String> only,
                               boolean grant, boolean ask, boolean fixed) {
        PackageManager pm = context.getPackageManager();
        AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
        PackageInfo packageInfo = group.getPackageInfo();
        UserHandle user = group.getUser();
        boolean legacy = packageInfo.applicationInfo.targetSdkVersion <= 22;
        int state = grant ? 0 : ask ? 2 : 1;
        for (PermissionEntry entry : group.getPermissions()) {
            String name = entry.getName();
            if (!only.isEmpty() && !only.contains(name) && !only.contains(group.getName())) {
                continue;
            }
            if (entry.isSystemFixed() || entry.isPolicyFixed()) {
                continue;
            }
            PermissionInfo info = getPermissionInfo(pm, name);
            if (info == null || !info.isRuntime() || "com.android.permission.GET_INSTALLED_APPS".equals(name)) {
                // This app's own permission, or one its op decides: the op, where it has one, and
                // the recorded state.
                if (entry.getAppOp() != null) {
                    appOps.setUidMode(entry.getAppOp(), packageInfo.applicationInfo.uid,
                            grant ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
                }
                EventRecorder.setPermissionState(context, packageInfo, name, state);
                continue;
            }
            if (!legacy) {
                if (grant) {
                    pm.grantRuntimePermission(packageName, name, user);
                } else {
                    pm.revokeRuntimePermission(packageName, name, user);
                }
            } else {
                EventRecorder.setPermissionState(context, packageInfo, name, state);
            }
            int flags = PackageManager.FLAG_PERMISSION_USER_SET;
            if (!grant && fixed) {
                flags |= PackageManager.FLAG_PERMISSION_USER_FIXED;
            }
            if (!grant && ask) {
                flags |= PackageManager.FLAG_PERMISSION_ONE_TIME;
            }
            if (!grant && legacy) {
                flags |= PackageManager.FLAG_PERMISSION_REVOKED_COMPAT;
            }
            pm.updatePermissionFlags(name, packageName, USER_FLAGS, flags, user);
        }
    }

    private static PermissionInfo getPermissionInfo(PackageManager pm, String name) {
        try {
            return pm.getPermissionInfo(name, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Precise location on grants fine location next to coarse; off revokes fine location only.
     */
    public static void setPreciseLocation(Context context, PermissionGroup group, boolean precise) {
        String packageName = group.getPackageInfo().packageName;
        if (precise) {
            grantPermissions(context, packageName, false, group, "android.permission.ACCESS_FINE_LOCATION");
        } else {
            setPermissionState(context, packageName, false, false, false, group, "android.permission.ACCESS_FINE_LOCATION");
        }
    }

    /**
     * Location accuracy can be chosen from Android S on, unless the privacy configuration turns
     * it off.
     */
    public static boolean isPreciseLocationSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && DeviceConfig.getBoolean(DeviceConfig.NAMESPACE_PRIVACY, "location_accuracy_enabled", true);
    }

    public static boolean isCoarseLocationOnly() {
        return !isPreciseLocationSupported();
    }

    /**
     * Asks the system to keep this app's process alive for timeout ms while it works.
     */
    public static void addProtect(Context context, OplusWhiteListManager whiteListManager, String description,
                                  long timeout, IOplusProtectConnection connection) {
        whiteListManager.addStageProtectInfo(context.getPackageName(), description, timeout, connection);
    }

    /**
     * Ends the protection that addProtect asked for; both callers ask under "protect pkg".
     */
    public static void releaseProtect(Context context, OplusWhiteListManager whiteListManager) {
        whiteListManager.removeStageProtectInfo(context.getPackageName(), "protect pkg");
    }

    /**
     * Checks the signing certificate of every package of the context's user against the
     * protected list and sets its installed-apps op to match.
     */
    public static void checkPackageSignatures(Context context) {
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackagesAsUser(
                PackageManager.GET_PERMISSIONS | PackageManager.GET_SIGNING_CERTIFICATES, context.getUserId());
        for (PackageInfo packageInfo : packages) {
            AppInfoUtils.updateAppOpForPackage(context, packageInfo, context.getUserId(), true);
        }
    }

    /**
     * Whether the system restricts this setting of the package for the user (enhanced
     * confirmation mode).
     */
    public static boolean isRestrictedSetting(UserHandle user, Context context, String packageName, String permission) {
        EnhancedConfirmationManager manager = context.createContextAsUser(user, 0)
                .getSystemService(EnhancedConfirmationManager.class);
        if (manager == null) {
            return false;
        }
        try {
            return manager.isRestricted(packageName, permission);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The camera or microphone privacy switch is enabled unless a user restriction forbids
     * changing it.
     */
    public static void configureSwitch(Preference preference, String group) {
        String restriction = "android.permission-group.CAMERA".equals(group)
                ? UserManager.DISALLOW_CAMERA_TOGGLE : UserManager.DISALLOW_MICROPHONE_TOGGLE;
        UserManager userManager = preference.getContext().getSystemService(UserManager.class);
        preference.setEnabled(!userManager.hasUserRestriction(restriction));
    }

    /**
     * Entry for a permission of this app's model that the platform does not grant at runtime: its
     * recorded state decides, or the package manager when nothing is recorded.
     */
    public static PermissionEntry createEntry(Context context, String permission, PackageInfo packageInfo, UserHandle user) {
        PackageManager pm = context.getPackageManager();
        PermissionInfo info = getPermissionInfo(pm, permission);
        int state = EventRecorder.getPermissionState(context, packageInfo, permission);
        boolean granted = state == -1
                ? context.createContextAsUser(user, 0).getPackageManager()
                        .checkPermission(permission, packageInfo.packageName) == PackageManager.PERMISSION_GRANTED
                : state == 0;
        int flags = info != null ? pm.getPermissionFlags(permission, packageInfo.packageName, user) : 0;
        return new PermissionEntry(permission, info, granted, null, AppOpsManager.MODE_DEFAULT, flags);
    }

    public static String permissionToOp(String permission) {
        String op = AppOpsManager.permissionToOp(permission);
        if (op == null && "com.android.permission.GET_INSTALLED_APPS".equals(permission)) {
            return "android:get_installed_apps";
        }
        return op;
    }

    /**
     * An app op rather than the runtime grant controls the permission: for apps built before
     * runtime permissions, and for permissions with an op that are not runtime permissions.
     */
    public static boolean isOpControlled(Context context, String permission, int targetSdkVersion) {
        if (permissionToOp(permission) == null) {
            return false;
        }
        if (targetSdkVersion <= 22) {
            return true;
        }
        PermissionInfo info = getPermissionInfo(context.getPackageManager(), permission);
        return info == null || !info.isRuntime();
    }
}

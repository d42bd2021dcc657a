package permission.control;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.os.UserHandle;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import app.jaltalor.PermissionConstants;
import app.notice.SwitchReporter;
import app.permission.data.PermissionUriData;
import permission.PermissionEntry;
import permission.PermissionGroup;
import permission.PermissionGroupRegistry;
import permission2.PermissionContract;

/**
 * The state of one package's permissions as this app records it in pp_permission: bit i of the
 * accept, reject and prompt masks belongs to PermissionConstants.permissionList.get(i), and a
 * state is 0 (accept), 1 (reject), 2 (prompt) or -1 (nothing recorded). Also the pages that taps
 * on a permission open, and the click and change reports.
 */
public class EventRecorder {

    /** Columns of pp_permission before the first per-permission column (_id ... trust). */
    private static final int PERMISSION_COLUMN_OFFSET = 7;

    /** Usage within this window counts as recent. */
    private static final long RECENT_USAGE_MILLIS = TimeUnit.DAYS.toMillis(1);

    /** Media access state (1 allowed, 2 not) last recorded for each package in this process. */
    private static final Map<String, Integer> packageStates = new ConcurrentHashMap<>();

    /** pp_permission of the user the package belongs to. */
    private static Uri uriOf(Context context, int userId) {
        return userId == context.getUserId() ? PermissionContract.CONTENT_URI
                : ContentProvider.maybeAddUserId(PermissionContract.CONTENT_URI, userId);
    }

    private static int userOf(PackageInfo packageInfo) {
        return UserHandle.getUserId(packageInfo.applicationInfo.uid);
    }

    /**
     * accept, reject and prompt masks of the package's row; null when it has no row.
     */
    private static long[] readMasks(Context context, Uri uri, String packageName) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"accept", "reject", "prompt"},
                "pkg_name=?", new String[]{packageName}, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            return new long[]{cursor.getLong(0), cursor.getLong(1), cursor.getLong(2)};
        }
    }

    public static int getPermissionState(Context context, PackageInfo packageInfo, String permission) {
        long bit = PermissionConstants.getPermissionMask(permission);
        if (bit == 0) {
            return -1;
        }
        long[] masks = readMasks(context, uriOf(context, userOf(packageInfo)), packageInfo.packageName);
        if (masks == null) {
            return -1;
        }
        for (int state = 0; state < 3; state++) {
            if ((masks[state] & bit) != 0) {
                return state;
            }
        }
        return -1;
    }

    /**
     * Records state 0, 1 or 2 for the permission in the package's row; any other value clears it.
     */
    public static void setPermissionState(Context context, PackageInfo packageInfo, String permission, int state) {
        long bit = PermissionConstants.getPermissionMask(permission);
        if (bit == 0) {
            return;
        }
        Uri uri = uriOf(context, userOf(packageInfo));
        long[] masks = readMasks(context, uri, packageInfo.packageName);
        if (masks == null) {
            masks = new long[3];
        }
        ContentValues values = new ContentValues();
        String[] columns = {"accept", "reject", "prompt"};
        for (int i = 0; i < 3; i++) {
            values.put(columns[i], i == state ? masks[i] | bit : masks[i] & ~bit);
        }
        context.getContentResolver().update(uri, values, "pkg_name=?", new String[]{packageInfo.packageName});
    }

    /**
     * Position of the permission's own column in a full pp_permission row; -1 for a permission
     * without one.
     */
    public static int getPermissionIndex(String permission) {
        int index = PermissionConstants.permissionList.indexOf(permission);
        return index < 0 ? -1 : PERMISSION_COLUMN_OFFSET + index;
    }

    /**
     * Packages this app keeps no permission records for: unknown ones, core system uids and
     * itself.
     */
    public static boolean isSkippedPackage(Context context, String packageName, PackageInfo packageInfo) {
        return TextUtils.isEmpty(packageName) || packageInfo == null || packageInfo.applicationInfo == null
                || UserHandle.getAppId(packageInfo.applicationInfo.uid) < Process.FIRST_APPLICATION_UID
                || packageName.equals(context.getPackageName());
    }

    /**
     * Applies the recorded accept or reject of each listed runtime permission to the platform
     * grant; a prompt leaves the grant as it is.
     */
    public static void recordPermissions(Context context, String packageName, List<String> permissions,
                                         boolean isNewPackage, PermissionUriData uriData) {
        PackageInfo packageInfo = PackageInfoUtils.getPackageInfo(context, packageName, uriData.getUserId());
        long[] masks = readMasks(context, uriData.getUri(), packageName);
        if (packageInfo == null || masks == null || packageInfo.requestedPermissions == null) {
            return;
        }
        PackageManager pm = context.getPackageManager();
        UserHandle user = UserHandle.of(uriData.getUserId());
        List<String> requested = Arrays.asList(packageInfo.requestedPermissions);
        for (String permission : permissions) {
            long bit = PermissionConstants.getPermissionMask(permission);
            PermissionInfo info = getPermissionInfo(pm, permission);
            if (bit == 0 || info == null || !info.isRuntime() || !requested.contains(permission)) {
                continue;
            }
            boolean granted = context.createContextAsUser(user, 0).getPackageManager()
                    .checkPermission(permission, packageName) == PackageManager.PERMISSION_GRANTED;
            if ((masks[0] & bit) != 0 && !granted) {
                pm.grantRuntimePermission(packageName, permission, user);
            } else if ((masks[1] & bit) != 0 && granted) {
                pm.revokeRuntimePermission(packageName, permission, user);
            }
        }
    }

    private static PermissionInfo getPermissionInfo(PackageManager pm, String permission) {
        try {
            return pm.getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static void recordState(String packageName, int state) {
        packageStates.put(packageName, state);
    }

    /**
     * Drops the package's row for the user and has PermissionService write it again from the
     * defaults.
     */
    public static void clearPermissionRecords(Context context, PackageInfo packageInfo, int userId) {
        context.getContentResolver().delete(uriOf(context, userId), "pkg_name=?", new String[]{packageInfo.packageName});
        Intent intent = new Intent("action.PACKAGE_ADDED");
        intent.setClassName(context.getPackageName(), "com.valberen.securitypermission.permission.PermissionService");
        intent.putExtra("extra.PACKAGE_NAME", packageInfo.packageName);
        intent.putExtra("extra.PACKAGE_USER_ID", userId);
        context.startService(intent);
    }

    /**
     * Denies every permission group of the package and keeps it from asking again.
     */
    public static void revokePermissions(Context context, String packageName) {
        PackageInfo packageInfo = PackageInfoUtils.getPackageInfo(context, packageName);
        if (packageInfo == null) {
            return;
        }
        ArrayList<String> names = PackageInfoUtils.getPermissionNames(context, packageInfo);
        PermissionGroupRegistry registry = new PermissionGroupRegistry(context, names);
        registry.loadGroups(names, packageInfo);
        for (PermissionGroup group : registry.getGroups()) {
            PackageInfoUtils.setPermissionState(context, packageName, false, false, true, group);
        }
    }

    /**
     * Opens the page of one permission (or permission group) of the package for the user.
     */
    public static void recordPermissionClick(Context context, String packageName, String permission, UserHandle user) {
        Intent intent = new Intent(Intent.ACTION_MANAGE_APP_PERMISSION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(Intent.EXTRA_PACKAGE_NAME, packageName);
        intent.putExtra(PermissionConstants.getPermissionsByGroup().containsKey(permission)
                ? Intent.EXTRA_PERMISSION_GROUP_NAME : Intent.EXTRA_PERMISSION_NAME, permission);
        intent.putExtra(Intent.EXTRA_USER, user);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivityAsUser(intent, user);
    }

    /**
     * Records the permission as accepted or rejected for each of the packages.
     */
    public static void recordEvent(Context context, Set<String> packageNames, String permission, boolean allowed) {
        for (String packageName : packageNames) {
            PackageInfo packageInfo = PackageInfoUtils.getPackageInfo(context, packageName);
            if (packageInfo != null) {
                setPermissionState(context, packageInfo, permission, allowed ? 0 : 1);
            }
        }
    }

    /**
     * Reports a permission state changed by the quick fix.
     */
    public static void recordPermissionChange(Context context, String packageName, String permission, int state) {
        SwitchReporter.create(context, "quick_fix_permission")
                .reportPermission(PackageInfoUtils.getPackageInfo(context, packageName), permission, String.valueOf(state));
    }

    /**
     * Context of the package, for showing things in its name; null when it is not installed.
     */
    public static Context getPackageContext(Context context, String packageName) {
        try {
            return context.createPackageContext(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isDualSimDevice(Context context) {
        return context.getSystemService(TelephonyManager.class).getActiveModemCount() > 1;
    }

    public static boolean hasMultipleSimCards(Context context) {
        return context.getSystemService(SubscriptionManager.class).getActiveSubscriptionInfoCount() > 1;
    }

    /**
     * Whether the app used one of the group's app ops within the last day.
     */
    public static boolean hasRecentUsage(Context context, PermissionGroup group) {
        List<String> ops = new ArrayList<>();
        for (PermissionEntry entry : group.getPermissions()) {
            if (entry.getAppOp() != null) {
                ops.add(entry.getAppOp());
            }
        }
        if (ops.isEmpty()) {
            return false;
        }
        PackageInfo packageInfo = group.getPackageInfo();
        List<AppOpsManager.PackageOps> packageOps = context.getSystemService(AppOpsManager.class)
                .getOpsForPackage(packageInfo.applicationInfo.uid, packageInfo.packageName, ops.toArray(new String[0]));
        long since = System.currentTimeMillis() - RECENT_USAGE_MILLIS;
        for (AppOpsManager.PackageOps pkgOps : packageOps) {
            for (AppOpsManager.OpEntry opEntry : pkgOps.getOps()) {
                if (opEntry.getLastAccessTime(AppOpsManager.OP_FLAGS_ALL_TRUSTED) >= since) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sets state 0, 1 or 2 of the permission and whether policy or system has fixed it.
     */
    public static void setFixedPermission(Context context, String packageName, String permission, int state,
                                          boolean policyFixed, boolean systemFixed) {
        recordAppOpChange(context, packageName, permission, state == 0, state == 1, state == 2,
                false, policyFixed, systemFixed, context.getUserId());
    }

    public static void recordAppOpChange(Context context, PackageInfo packageInfo, String permission, boolean accept,
                                         boolean reject, boolean prompt, boolean userFixed, boolean policyFixed,
                                         boolean systemFixed, int userId, int uid) {
        recordAppOpChange(context, packageInfo.packageName, permission, accept, reject, prompt, userFixed,
                policyFixed, systemFixed, userId);
    }

    /**
     * Records accept, reject or prompt (none of them clears the record) of the permission for the
     * package of the user. For a runtime permission the package requests, the platform grant
     * follows and the user, policy and system fixed flags are set as given.
     */
    public static void recordAppOpChange(Context context, String packageName, String permission, boolean accept,
                                         boolean reject, boolean prompt, boolean userFixed, boolean policyFixed,
                                         boolean systemFixed, int userId) {
        PackageInfo packageInfo = PackageInfoUtils.getPackageInfo(context, packageName, userId);
        if (packageInfo == null) {
            return;
        }
        setPermissionState(context, packageInfo, permission, accept ? 0 : reject ? 1 : prompt ? 2 : -1);
        PackageManager pm = context.getPackageManager();
        PermissionInfo info = getPermissionInfo(pm, permission);
        if (info == null || !info.isRuntime() || packageInfo.requestedPermissions == null
                || !Arrays.asList(packageInfo.requestedPermissions).contains(permission)) {
            return;
        }
        UserHandle user = UserHandle.of(userId);
        int fixedFlags = PackageManager.FLAG_PERMISSION_USER_FIXED | PackageManager.FLAG_PERMISSION_POLICY_FIXED
                | PackageManager.FLAG_PERMISSION_SYSTEM_FIXED;
        // Fixed flags are cleared first, since a fixed permission cannot be granted or revoked.
        pm.updatePermissionFlags(permission, packageName, fixedFlags, 0, user);
        if (accept) {
            pm.grantRuntimePermission(packageName, permission, user);
        } else if (reject || prompt) {
            pm.revokeRuntimePermission(packageName, permission, user);
        }
        int flags = (userFixed ? PackageManager.FLAG_PERMISSION_USER_FIXED : 0)
                | (policyFixed ? PackageManager.FLAG_PERMISSION_POLICY_FIXED : 0)
                | (systemFixed ? PackageManager.FLAG_PERMISSION_SYSTEM_FIXED : 0);
        pm.updatePermissionFlags(permission, packageName, fixedFlags, flags, user);
    }

    public static boolean checkDangerous(Context context, String permission) {
        PermissionInfo info = getPermissionInfo(context.getPackageManager(), permission);
        return info != null && info.getProtection() == PermissionInfo.PROTECTION_DANGEROUS;
    }
}

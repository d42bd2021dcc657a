/*
 * Restricts risky apps by combining local permission and package-manager changes with calls into
 * several content providers. revokePermissions indexes installed packages and filters each
 * requested list to the keys of sensitivePermissionMap. It then hands each list to
 * revokeAppPermissions, which revokes runtime groups, marks ad tracking through setAdTrackingRisk
 * and seeds a clipboard counter. clearControlledInfo undoes user-set flags using the groups stored
 * per package in the controlled_app_info preferences. The remaining methods open an unstable
 * provider client per call, invoke one named method or query, and close the client in finally,
 * returning null, false or an empty result when the provider is absent or throws.
 */
package app.blockrecord;

import android.annotation.NonNull;
import android.annotation.SuppressLint;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.UserHandle;
import android.util.Pair;

import app.permission4.PermissionCache;
import app.permission4.PrivacyProtectUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.log.Logger2;

import com.oplus.securitypermission.R;

import permission.control.AppNameUtils;
import permission.control.PackageInfoUtils;

import permission.PermissionGroup;
import permission.PermissionGroupRegistry;

import appinfo.AppState;

public class ControlledAppInfoManager {
    private static final String TAG = "ControlledAppInfoManager";

    /**
     * Authority used by acquireProviderClient for the controlled-list, per-app permission, lift
     * and add-control calls.
     */
    private static final Uri controlProviderUri = Uri
            .parse("content://com.oplus.securitypermission.AppControlCenterProvider");

    /**
     * Names that revocation acts on, each mapped to a string resource and a drawable. Its key set
     * filters caller-supplied lists in revokePermissions and becomes the whole request when a
     * package's list is null; LinkedHashMap keeps insertion order.
     */
    public static final Map<String, Pair<Integer, Integer>> sensitivePermissionMap;


    /**
     * Maps privacy group keys to a label string and an icon drawable, kept in insertion order.
     */
    public static final Map<String, Pair<Integer, Integer>> privacyGroupMap;//权限的描述和logo

    /**
     * Maps a risk level to a title string and a color resource; levels 0 to 2 share one entry and
     * only level 3 differs.
     */
    private static final Map<Integer, Pair<Integer, Integer>> riskLevelMap;
    /**
     * Provider reached only by setAdTrackingRisk.
     */
    private static final Uri oaidStatusUri = Uri.parse("content://com.oplus.omes.oaid_status_provider");

    static {
        Map<String, Pair<Integer, Integer>> permissionLabels = new LinkedHashMap<>();
        permissionLabels.put("android.permission-group.LOCATION", new Pair<>(R.string.permission_location, R.drawable.ic_location));
        permissionLabels.put("android.permission-group.CAMERA", new Pair<>(R.string.permission_camera, R.drawable.ic_camera));
        permissionLabels.put("android.permission-group.MICROPHONE", new Pair<>(R.string.permission_microphone, R.drawable.ic_micphone));
        permissionLabels.put("android.permission-group.READ_APPLIST", new Pair<>(R.string.permission_group_readApplist, R.drawable.ic_getinstapp));
        permissionLabels.put("oplus.permission.READ_CLIPBOARD", new Pair<>(R.string.permission_clipboard, R.drawable.ic_permission_clipboard));
        permissionLabels.put("com.oplus.ad_tracking", new Pair<>(R.string.permission_adtrack, R.drawable.ic_permission_advertising));
        sensitivePermissionMap = Collections.unmodifiableMap(permissionLabels);

        Map<String, Pair<Integer, Integer>> privacyGroups = new LinkedHashMap<>();
        privacyGroups.put("sms", new Pair<>(R.string.sms, R.drawable.ic_short_message));
        privacyGroups.put("call", new Pair<>(R.string.call, R.drawable.ic_call));
        privacyGroups.put("contact", new Pair<>(R.string.contacts, R.drawable.ic_contacts));
        privacyGroups.put("calendar", new Pair<>(R.string.calendar, R.drawable.ic_calendar));
        privacyGroupMap = Collections.unmodifiableMap(privacyGroups);//短信、电话、联系人、日历

        Map<Integer, Pair<Integer, Integer>> temp = new HashMap<>();
        temp.put(3, new Pair<>(R.string.risk_app, R.color.risk_app_color));
        temp.put(2, new Pair<>(R.string.ramke_control_prompt, R.color.controlled_app_color));
        temp.put(1, new Pair<>(R.string.ramke_control_prompt, R.color.controlled_app_color));
        temp.put(0, new Pair<>(R.string.ramke_control_prompt, R.color.controlled_app_color));
        riskLevelMap = Collections.unmodifiableMap(temp);
    }

    @NonNull
    public static Map<String, List<String>> revokePermissions(Context context, Map<String, List<String>> revokePermissionMap) {
        // Null or empty input returns null rather than an empty map, so callers must check the
        // result for null.
        if (revokePermissionMap == null || revokePermissionMap.isEmpty()) {
            Logger2.d(TAG, "risk app info is empty");
            return null;
        }
        Map<String, List<String>> revokeSucc = new HashMap<>();

        // One bulk query of installed packages, indexed by name, avoids a lookup per package;
        // requested packages that are not installed are skipped and get no entry in the result.
        PackageManager.PackageInfoFlags flags = PackageManager.PackageInfoFlags.of(
                PackageManager.GET_PERMISSIONS
                        | PackageManager.GET_SIGNING_CERTIFICATES);
        List<PackageInfo> installedPackages = context.getPackageManager().getInstalledPackages(flags);
        Map<String, PackageInfo> installedPackagesMap = new HashMap<>();
        for (PackageInfo packageInfo : installedPackages) {
            installedPackagesMap.put(packageInfo.packageName, packageInfo);
        }

        // Snapshot read once before any revocation. For each processed package, a positive stored
        // value is written back through savePackageBitmask after revokeAppPermissions runs; zero
        // or absent values are not written.
        Map<String, Integer> savedBitmasks = PrivacyProtectUtils
                .getProtectedPackageStates(context);
        for (Map.Entry<String, List<String>> pkgEntry : revokePermissionMap.entrySet()) {
            PackageInfo pi = installedPackagesMap.get(pkgEntry.getKey());
            if (pi == null) {
                continue;
            }

            List<String> permissionNames;
            // A null list means all six keys of sensitivePermissionMap. Otherwise retainAll trims
            // the caller's own list in place, so the input map is modified; e.g. [the camera
            // group, an unlisted permission] becomes just the camera group.
            if (pkgEntry.getValue() == null) {
                Logger2.d(TAG, "will revoke all sensitive permissions for " + pi.packageName);
                permissionNames = new ArrayList<>(sensitivePermissionMap.keySet());
            } else {
                pkgEntry.getValue().retainAll(sensitivePermissionMap.keySet());
                Logger2.d(TAG, "will revoke " + pkgEntry.getValue().size() + " sensitive permissions for " + pi.packageName);
                permissionNames = new ArrayList<>(pkgEntry.getValue());
            }
            // 撤销敏感权限
            List<String> revokeSuccPermissions = revokeAppPermissions(context,
                    pi, permissionNames);
            int permissionChanges = savedBitmasks.getOrDefault(pkgEntry.getKey(), 0);
            if (permissionChanges > 0) {
                PrivacyProtectUtils.savePackageBitmask(context, pkgEntry.getKey(),
                        permissionChanges);
            }
            // Stores the names actually handled, which can be fewer than requested when the app
            // lacks a group or the ad-tracking call fails.
            revokeSucc.put(pkgEntry.getKey(), revokeSuccPermissions);
        }
        return revokeSucc;
    }


    /**
     * For each listed package that is installed, clears USER_SET and USER_FIXED on every requested
     * permission whose group is recorded in that package's controlled_app_info set. It resets ad
     * tracking if the set still holds that key, zeroes the saved bitmask and deletes the
     * preference entry. Packages that are not installed keep their entry.
     */
    @SuppressLint("MissingPermission")
    public static void clearControlledInfo(Context context, List<String> targetPackageList) {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> installedPackages = pm.getInstalledPackages(
                PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS));
        Map<String, PackageInfo> installedPackageMap = new HashMap<>();
        for (PackageInfo packageInfo : installedPackages) {
            installedPackageMap.put(packageInfo.packageName, packageInfo);
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences("controlled_app_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        for (String pkg : targetPackageList) {
            PackageInfo packageInfo = installedPackageMap.get(pkg);
            if (packageInfo == null) {
                continue;
            }
            // The set returned by getStringSet must not be modified, so it is copied.
            // controlledGroups stays fixed for lookups, while permissionSet drops each group that
            // had a matching requested permission.
            Set<String> permissionSet = new HashSet<>(sharedPreferences.getStringSet(pkg, new HashSet<>()));
            Set<String> controlledGroups = new HashSet<>(permissionSet);
            UserHandle userHandle = UserHandle.getUserHandleForUid(packageInfo.applicationInfo.uid);
            for (String permission : packageInfo.requestedPermissions) {
                String groupName = AppNameUtils.getGroupForPermission(permission);
                if (controlledGroups.contains(groupName)) {
                    // The mask names both flags and the value 0 clears them, so the user can
                    // change the grant again; the grant itself is not changed here.
                    pm.updatePermissionFlags(
                            permission,
                            pkg,
                            PackageManager.FLAG_PERMISSION_USER_SET | PackageManager.FLAG_PERMISSION_USER_FIXED,
                            0,
                            userHandle);
                    permissionSet.remove(groupName);
                }
            }
            // Checked on permissionSet after the removals above; ad tracking is reset with type 0
            // only when its key is still present.
            if (permissionSet.contains("com.oplus.ad_tracking")) {
                setAdTrackingRisk(context, pkg, 0);
            }
            PrivacyProtectUtils
                    .savePackageBitmask(context, pkg, 0);
            editor.remove(pkg);
        }
        // apply writes all removals in one batch after the loop, without blocking on disk.
        editor.apply();
        Logger2.d(TAG, "clear controlled info for " + targetPackageList + " successful");
    }

    // 风险等级
    private static AppState buildRiskInfo(Context context, String riskName, int riskLevel, String controlDesc, boolean shortTitle) {
        // Unknown levels, e.g. 7, fall back to the level 0 entry, so riskPair is not null
        // afterwards.
        Pair<Integer, Integer> riskPair = riskLevelMap.get(riskLevel);
        if (riskPair == null) {
            riskPair = riskLevelMap.get(0);
        }
        int titleRes = riskPair.first;
        // When shortTitle is false the _short strings are used: level 3 gets risk_app_short and
        // every other level gets ramke_control_prompt_short. When it is true, the map's title is
        // kept.
        if (!shortTitle) {
            if (titleRes == R.string.risk_app) {
                titleRes = R.string.risk_app_short;
            } else {
                titleRes = R.string.ramke_control_prompt_short;
            }
        }
        // The pair's second value is a color resource id, passed on without being resolved.
        return new AppState(riskName,
                context.getString(titleRes),
                riskPair.second,
                controlDesc);
    }

    /**
     * The caller must close the returned client; null means the provider could not be reached.
     */
    private static ContentProviderClient acquireProviderClient(Context context) {
        ContentProviderClient providerClient = context
                .getContentResolver()
                .acquireUnstableContentProviderClient(controlProviderUri);
        if (providerClient == null) {
            Logger2.d(TAG, "can not find controlled data provider");
        }
        return providerClient;
    }

    /**
     * 获取被管控的应用列表
     */
    public static List<String> getControlledAppList(Context context) {
        // Null is returned for a missing provider, a null bundle or a RemoteException, so null
        // does not tell these cases apart. finally closes the client on every path, including the
        // early return.
        ContentProviderClient providerClient = acquireProviderClient(context);
        if (providerClient == null) {
            return null;
        }
        Bundle resultBundle;
        try {
            resultBundle = providerClient.call(
                    "getAppControlledAppList",
                    null,
                    null);
            if (resultBundle == null) {
                return null;
            }
            // The list is read from the applist key and is itself null if the provider omits that
            // key.
            return resultBundle.getStringArrayList("applist");
        } catch (RemoteException e) {
            Logger2.d(TAG, "get controlled app list fail, reason : " + e.getMessage());
        } finally {
            providerClient.close();
        }
        return null;
    }

    /**
     * 获取指定包名被管控的权限
     */
    public static List<String> getControlledPermissions(Context context,
                                                        String targetApp) {
        // Same null contract and close-in-finally handling as getControlledAppList.
        ContentProviderClient providerClient = acquireProviderClient(context);
        if (providerClient == null) {
            return null;
        }
        Bundle queryArg = new Bundle();
        // The package goes under pkg_name, and the answer is read from target_permissions.
        queryArg.putString("pkg_name", targetApp);

        try {
            Bundle result = providerClient.call(
                    "getControlledPermissionList",
                    null,
                    queryArg);
            if (result == null) {
                return null;
            }
            return result.getStringArrayList("target_permissions");
        } catch (RemoteException e) {
            Logger2.d(TAG, "get controlled permissions fail, reason : " + e.getMessage());
        } finally {
            providerClient.close();
        }
        return null;
    }

    /**
     * Reads every row of the riskApps provider and keeps packages in targetApps, or all packages
     * when targetApps is null, building an AppState for each. The map is never null; it is empty
     * when the provider, cursor or a required column is missing. Row order is kept, and a later
     * row for the same package replaces the earlier value in its original position.
     */
    @NonNull
    public static Map<String, AppState> getRiskApps(Context context, Set<String> targetApps, boolean debug) {
        Map<String, AppState> riskApps = new LinkedHashMap<>();
        Uri riskAppUri = Uri.parse("content://com.oplus.phonemanager.GrayProductProvider/riskApps");
        ContentProviderClient grayProviderClient = context.getContentResolver().acquireUnstableContentProviderClient(riskAppUri);
        if (grayProviderClient == null) {
            Logger2.d(TAG, "can not find risk data provider");
            return riskApps;
        }
        Cursor cursor = null;
        try {
            cursor = grayProviderClient.query(riskAppUri, null, null, null, null);
            if (cursor == null) {
                Logger2.d(TAG, "can not get risk data");
                return riskApps;
            }
            int pkgIndex = cursor.getColumnIndex("pkg_name");
            int riskNameIndex = cursor.getColumnIndex("risk_name");
            int riskLevelIndex = cursor.getColumnIndex("risk_level");
            int controlDescIndex = cursor.getColumnIndex("risk_desc");

            // All four columns must exist; a single missing column returns the empty map without
            // reading rows.
            if (pkgIndex < 0 || riskLevelIndex < 0 || controlDescIndex < 0 || riskNameIndex < 0) {
                return riskApps;
            }
            while (cursor.moveToNext()) {
                String pkg = cursor.getString(pkgIndex);
                if (targetApps != null && !targetApps.contains(pkg)) {
                    continue;
                }
                int riskLevel = cursor.getInt(riskLevelIndex);
                String controlDesc = cursor.getString(controlDescIndex);
                String riskName = cursor.getString(riskNameIndex);
                // debug is passed as shortTitle, so debug true keeps the map titles and false
                // switches to the short variants.
                riskApps.put(pkg, buildRiskInfo(context, riskName, riskLevel, controlDesc, debug));
            }
        } catch (RemoteException e) {
            Logger2.d(TAG, "get risk data fail, reason : " + e.getMessage());
        } finally {
            // Both the client and the cursor are closed whether the query succeeded or threw.
            grayProviderClient.close();
            if (cursor != null) {
                cursor.close();
            }
        }
        if (debug) {
            Logger2.d(TAG, "there are " + riskApps.size() + " risk app : " + riskApps.keySet());
        }
        return riskApps;
    }

    /**
     * 取消指定应用的管控
     */
    public static void liftControl(Context context, String pkg) {
        ContentProviderClient providerClient = acquireProviderClient(context);
        if (providerClient == null) {
            return;
        }
        // The provider reads a string list under pkg_name even for one package, so the name is
        // wrapped in a one-element list; the cast holds because the list was created as an
        // ArrayList.
        Bundle liftControlArg = new Bundle();
        List<String> permissionGroups = new ArrayList<>();
        permissionGroups.add(pkg);
        liftControlArg.putStringArrayList("pkg_name", (ArrayList<String>) permissionGroups);
        try {
            providerClient.call("liftControls", null, liftControlArg);
        } catch (RemoteException e) {
            Logger2.d(TAG, "lift controls for " + pkg + " fail, reason : " + e.getMessage());
        } finally {
            providerClient.close();
        }
    }

    /**
     * 加入管控应用
     */
    public static void setControlledApps(Context context, HashMap<String, List<String>> controlledApps) {
        ContentProviderClient providerClient = acquireProviderClient(context);
        if (providerClient == null) {
            return;
        }
        // The client is acquired before this check, so it is closed explicitly on this early path.
        if (controlledApps == null || controlledApps.isEmpty()) {
            Logger2.d(TAG, "not contlrollable data");
            providerClient.close();
            return;
        }
        Bundle controldApps = new Bundle();
        // putSerializable needs a Serializable value, which HashMap is; the package-to-permissions
        // map goes under applist.
        controldApps.putSerializable("applist", controlledApps);
        try {
            providerClient.call("makeRiskAppControlled", null, controldApps);
        } catch (RemoteException e) {
            Logger2.d(TAG, "make app controlled error reason : " + e.getMessage());
        } finally {
            providerClient.close();
        }
    }

    /**
     * Returns the subset of permissionNames acted on. This includes ad tracking when the provider
     * reports success, each requested sensitive group the app has, and the clipboard key whenever
     * it was requested.
     */
    @NonNull
    private static List<String> revokeAppPermissions(Context context,
            PackageInfo pi, @NonNull List<String> permissionNames) {
        List<String> controlledPermissionInfo = new ArrayList<>();

        if (permissionNames.contains("com.oplus.ad_tracking") &&
                setAdTrackingRisk(context, pi.packageName, 1)) {
            controlledPermissionInfo.add("com.oplus.ad_tracking");
        }
        // Groups are built from the package's own permissions, so a requested group the app never
        // declares is absent here and is not revoked or reported.
        ArrayList<String> permissionList = PackageInfoUtils.getPermissionNames(context, pi);
        PermissionGroupRegistry registry = new PermissionGroupRegistry(context, permissionList);
        registry.loadGroups(permissionList, pi);

        // 获取应用的权限组
        ArrayList<PermissionGroup> configGroups = new ArrayList<>(registry.getGroups());
        for (PermissionGroup group : configGroups) {
            if (sensitivePermissionMap.containsKey(group.getName())
                    && permissionNames.contains(group.getName())) {
                // Applied only to groups that are both in sensitivePermissionMap and in the
                // requested names.
                PackageInfoUtils.setPermissionState(context, pi.packageName, false, false, true, group);
                controlledPermissionInfo.add(group.getName());
            }
        }

        if (permissionNames.contains("oplus.permission.READ_CLIPBOARD")) {
            int uid = PackageInfoUtils.getUid(context, pi.packageName);
            // The count is set to 5 only when the current count is 0, leaving any nonzero value in
            // place; the clipboard key is reported as handled either way.
            if (PermissionCache.getInstance().queryCount(context, pi.packageName, uid) == 0) {
                PermissionCache.getInstance().setCount(context, pi.packageName, 5);
            }
            controlledPermissionInfo.add("oplus.permission.READ_CLIPBOARD");
        }

        Logger2.d(TAG, "app " + pi.packageName + " revoke " + controlledPermissionInfo + " successful");
        return controlledPermissionInfo;
    }

    /**
     * type is sent as riskStatus: revocation passes 1 and clearing passes 0. Returns true only
     * when the result's code is 1000. A missing code defaults to 1001 and counts as failure, as do
     * a null bundle, a missing provider and a RemoteException.
     */
    public static boolean setAdTrackingRisk(Context context, String pkg, int type) {
        ContentProviderClient providerClient = context
                .getContentResolver()
                .acquireUnstableContentProviderClient(oaidStatusUri);
        if (providerClient == null) {
            Logger2.d(TAG, "not interface for forbiding ad_trace");
            return false;
        }

        Bundle resultBundle, forbidProviderArg = new Bundle();
        forbidProviderArg.putString("packageName", pkg);
        forbidProviderArg.putInt("riskStatus", type);
        try {
            resultBundle = providerClient.call(
                    "setOAIDRisk",
                    null,
                    forbidProviderArg);
            if (resultBundle == null) {
                Logger2.d(TAG, "revoke ad trace fail, no result");
                return false;
            }
            if (resultBundle.getInt("code", 1001) == 1000) {
                return true;
            } else {
                Logger2.d(TAG, "revoke ad trace fail, reason : "
                        + resultBundle.getString("result"));
            }
        } catch (RemoteException e) {
            Logger2.d(TAG, "somthing error when revoke ad trace : " + e.getMessage());
        } finally {
            providerClient.close();
        }
        return false;
    }
}

/*
 * Backs a per-app permission settings page. For one package it loads permission groups through a
 * PermissionGroupRegistry and wraps each in a BasePermissionGroup record keyed by group name. It
 * then applies switch changes from the UI. requestChange routes each change either to a rationale
 * or deny dialog, which gets this model as its listener, or straight to PackageInfoUtils grants
 * and state writes, and then updates the cached record and notifies the Callback listener.
 * permissionItems starts empty and is filled only by refreshPermissionRecords or a flag-64 change,
 * so a change requested before that fails the record lookup and returns false. While the
 * lock-screen intercept service is connected, it is told about LOCK_SCREEN group changes.
 */
package app.permission5;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.oplusdevicepolicy.OplusDevicepolicyManager;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import com.oplus.lockscreen.IInterceptWindow;
import com.oplus.lockscreen.LockScreenInterceptUtils;
import com.valberen.lockscreenintercept.LockScreenInterceptService;

import app.blockrecord.ControlledAppInfoManager;
import app.notice.SwitchReporter;
import app.permission.data.BasePermissionGroup;
import app.permission4.PrivacyProtectUtils;
import app.jaltalor.AutoRevokeManager;
import pritenix.FeatureFlags;
import permission3.AccelerationPermissionUtils;
import permission.PermissionGroup;
import permission.PermissionGroupRegistry;
import permission.control.AutoRevokeUtils;
import permission.control.PackageInfoUtils;
import permission.guard.DefaultDenyDialog;
import state.PermissionState;
import app.jaltalor.PermissionConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class AppPermissionGroupsModel extends PermissionBaseModel implements DefaultDenyDialog.DenyDialogListener {
    private final String tag = "AppPermissionGroupsModel";
    private Context appContext;
    private PackageInfo packageInfo;
    private PackageManager packageManager;
    /**
     * List from PackageInfoUtils.getPermissionNames for the package; it is handed to the registry
     * on construction and on every reload.
     */
    private ArrayList<String> permissionGroupNames;
    /**
     * Cache of records by group name. buildPermissionRecords replaces it wholesale and
     * updatePermissionState mutates it in place; the listener is always given this same map
     * instance.
     */
    private Map<String, BasePermissionGroup> permissionItems = new ArrayMap<>();
    private Callback listener;
    /**
     * Cleared in the constructor when the target SDK is below M (API 23); a null package info
     * leaves it true.
     */
    private boolean runtimeSupported = true;
    /**
     * Package names from AutoRevokeUtils.getLauncherPackages, consulted only by
     * isExemptFromAutoRevoke.
     */
    private ArrayList<String> autoRevokeWhitelist;
    private PermissionGroupRegistry permissionGroupLoader;

    /**
     * Non-null only between onServiceConnected and a disconnect or successful unbind; it gates
     * both binding calls and the LOCK_SCREEN calls in requestChangeInternal.
     */
    private IInterceptWindow interceptWindow = null;

    /**
     * The exemption check does not depend on the group, so for one package getPageState keeps
     * either every eligible name or none.
     */
    private boolean isVisibleGroup(String group) {
        return group != null && !isExemptFromAutoRevoke();
    }

    // Legacy apps and packages outside the list are exempt; listed ones only with privileged phone state
    private boolean isExemptFromAutoRevoke() {
        ApplicationInfo applicationInfo = packageInfo.applicationInfo;
        // Build.VERSION_CODES.M is 23, so a target of 22 or lower returns true before the list is
        // read.
        if (applicationInfo.targetSdkVersion < Build.VERSION_CODES.M) {
            return true;
        }
        if (!autoRevokeWhitelist.contains(applicationInfo.packageName)) {
            return true;
        }
        return packageManager.checkPermission("android.permission.READ_PRIVILEGED_PHONE_STATE",
                packageInfo.applicationInfo.packageName) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns the group's name only when it is displayable and none of the exclusions below match;
     * every rejection yields null, which getPageState filters out.
     */
    private String getEligibleGroupName(PermissionGroup group) {
        if (group != null && group.isDisplayable()) {
            String groupName = group.getName();
            int flags = group.getCombinedFlags();
            // Bit 0x20 and bit 0x8000 of the combined flags each exclude the group; combined flags
            // of 0x8021, for example, set both and the method returns null.
            boolean hasLocationHubFlag = (flags & 32) != 0;
            boolean hasFlagConfidential = (flags & 32768) != 0;

            if ("android.permission-group.READ_APPLIST".equals(groupName)) return null;

            if (group.hasOpFlag()) return null;

            // Only an SMS group whose single permission is SEND_MMS is hidden; SEND_MMS together
            // with any other permission keeps the group.
            if ("android.permission-group.SMS".equals(groupName) &&
                    group.getPermissionNames().size() == 1 &&
                    "android.permission.SEND_MMS".equals(group.getPermissionNames().get(0))) return null;

            // NEARBY_DEVICES and READ_MEDIA_VISUAL are dropped only for targets above S (API 31),
            // so an app targeting 31 still shows them while 32 and up do not.
            if ("android.permission-group.ACTIVITY_RECOGNITION".equals(groupName) ||
                    "android.permission-group.NOTIFICATIONS".equals(groupName) ||
                    group.hasAnyPolicyFlag() ||
                    ("android.permission-group.NEARBY_DEVICES".equals(groupName) &&
                            packageInfo.applicationInfo.targetSdkVersion > Build.VERSION_CODES.S) ||
                    ("android.permission-group.READ_MEDIA_VISUAL".equals(groupName) &&
                            packageInfo.applicationInfo.targetSdkVersion > Build.VERSION_CODES.S) ||
                    hasLocationHubFlag || hasFlagConfidential) return null;

            return groupName;
        }
        return null;
    }

    /**
     * Builds a fresh map with one record per loaded group, keyed by the record's groupName and
     * carrying the state read by PackageInfoUtils. A null group list gives an empty map, and a
     * later group with an equal name overwrites an earlier one.
     */
    private Map<String, BasePermissionGroup> buildPermissionRecords() {
        // Both loads finish before getGroups reads the registry's list.
        permissionGroupLoader.loadGroups(permissionGroupNames, packageInfo);
        permissionGroupLoader.addPackageGroups(permissionGroupNames, packageInfo);
        List<PermissionGroup> groups = permissionGroupLoader.getGroups();
        Map<String, BasePermissionGroup> result = new ArrayMap<>();
        if (groups != null) {
            for (PermissionGroup group : groups) {
                PermissionState state = PackageInfoUtils.getPermissionState(appContext, group);
                BasePermissionGroup item = new BasePermissionGroup(appContext, group.getName(), group, state);
                result.put(item.groupName, item);
            }
        }
        return result;
    }

    /**
     * The callbacks only set or clear interceptWindow; every use of the service checks that field
     * first.
     */
    private ServiceConnection oplusLockSreenConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            interceptWindow = IInterceptWindow.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(tag, "onServiceDisconnected");
            interceptWindow = null;
        }
    };

    /**
     * Unbind Oplus lockscreen intercept service
     */
    public void unbindInterceptService() {
        // Unbinds only once a connection has been delivered; an exception from unbindService is
        // logged and leaves interceptWindow set.
        if (interceptWindow != null) {
            try {
                appContext.unbindService(oplusLockSreenConnection);
                interceptWindow = null;
            } catch (Exception e) {
                Log.e(tag, "onPause: unbindService fail.", e);
            }
        }
    }

    /**
     * Bind Oplus lockscreen intercept service
     */
    public void bindInterceptService() {
        // Skips binding while a connection is live; BIND_AUTO_CREATE starts the service if needed,
        // and a failure is only logged.
        if (interceptWindow == null) {
            Intent intent = new Intent(appContext, LockScreenInterceptService.class);
            try {
                appContext.bindService(intent, oplusLockSreenConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                Log.e(tag, "onStart: bindService fail", e);
            }
        }
    }

    /**
     * Reads package info, its permission names and a registry eagerly; records are not built here,
     * so permissionItems stays empty until refreshPermissionRecords runs.
     */
    public AppPermissionGroupsModel(Context context, String packageName) {
        // The application context is kept so the model does not hold on to the caller's activity.
        appContext = context.getApplicationContext();
        packageInfo = PackageInfoUtils.getPackageInfo(context, packageName);
        permissionGroupNames = PackageInfoUtils.getPermissionNames(appContext, packageInfo);
        permissionGroupLoader = new PermissionGroupRegistry(appContext, permissionGroupNames);
        if (packageInfo != null && packageInfo.applicationInfo.targetSdkVersion < Build.VERSION_CODES.M) {
            runtimeSupported = false;
        }
        autoRevokeWhitelist = AutoRevokeUtils.getLauncherPackages(context);
        packageManager = context.getPackageManager();
    }

    public void setListener(Callback listener) {
        this.listener = listener;
    }

    /**
     * Entry point without the calendar option: allowedCalendarAll is always false here.
     */
    public boolean requestChange(String permissionGroupName, boolean allowed, int flag, Context activity) {
        return requestChangeInternal(permissionGroupName, allowed, false, flag, activity);
    }

    /**
     * Returns true once a change or precise-location flag is handled. Returns false when the group
     * or its record is missing, or when a rationale or deny dialog takes over instead.
     */
    public boolean requestChangeInternal(String permissionGroupName, boolean allowed, boolean allowedCalendarAll, int flag, Context activity) {
        PermissionGroup permissionGroup = permissionGroupLoader.getGroupByName(permissionGroupName);
        AutoRevokeManager autoRevokeManager = AutoRevokeManager.getInstance(appContext);
        SwitchReporter switchReporter = SwitchReporter.create(appContext, "perms_settings");

        BasePermissionGroup appPermGroup = permissionItems.get(permissionGroupName);
        // Needs both the registry's group and a cached record; the flag 32 and 64 paths below are
        // also blocked by this check.
        if (permissionGroup == null || appPermGroup == null) {
            Log.w(tag, "requestChange fail due to not found AppPermissionGroup for: " + permissionGroupName);
            return false;
        }

        // Flag 32 grants the group when it has no location permission yet and turns precise
        // location on. Unlike flag 64, it reloads only the registry, so neither permissionItems
        // nor the listener is updated.
        if (flag == 32) {
            if (!permissionGroup.hasLocationPermission()) {
                PackageInfoUtils.grantPermissions(appContext,
                        permissionGroup.getPackageInfo().packageName,
                        false, permissionGroup);
            }
            PackageInfoUtils.setPreciseLocation(appContext, permissionGroup, true);
            permissionGroupLoader.loadGroups(permissionGroupNames, packageInfo);
            return true;
        }
        // Flag 64 clears fine location if the group has no location permission yet, then turns off
        // precise location. It rebuilds the records, stores them in permissionItems and passes them
        // to the listener.
        if (flag == 64) {
            if (!permissionGroup.hasLocationPermission()) {
                PackageInfoUtils.setPermissionState(appContext,
                        permissionGroup.getPackageInfo().packageName,
                        false, false, false, permissionGroup,
                        Manifest.permission.ACCESS_FINE_LOCATION);
            }
            PackageInfoUtils.setPreciseLocation(appContext, permissionGroup, false);
            Map<String, BasePermissionGroup> refreshedMap = buildPermissionRecords();
            permissionItems = refreshedMap;
            if (listener != null) {
                listener.onPermissionsChanged(refreshedMap);
            }
            return true;
        }

        // True when the cached record shows any of the three allowed states; the deny dialog can
        // appear only then.
        boolean isTargetOne =
                appPermGroup.getState() == PermissionState.PERMS_ALLOWED ||
                        appPermGroup.getState() == PermissionState.PERMS_ALLOWED_FOREGROUND_ONLY ||
                        appPermGroup.getState() == PermissionState.PERMS_ALLOWED_ALWAYS;
        // allowed=false with flag 1 grants, with flag 9 grants foreground only, and with flag 5
        // marks always; flag 10 means ask when allowed and deny otherwise. Any other pair applies
        // no state change but still returns true.
        boolean isAskForThis = !allowed && flag == 1;
        boolean isAlwaysForThis = !allowed && flag == 5;
        boolean isAsk = allowed && flag == 10;
        boolean isDeny = !allowed && flag == 10;
        boolean isForegroundOnly = !allowed && flag == 9;

        // A dialog is wanted for groups with restricted permissions or op flags, or that are not
        // runtime-required.
        boolean shouldShowDialog =
                permissionGroup.hasRestrictedPermission() || permissionGroup.hasOpFlag() || !permissionGroup.runtimeRequired;
        // Legacy groups other than STORAGE show a rationale for flags 1 and 10 and stop. STORAGE
        // and other flags fall through with the deny dialog suppressed.
        if (isLegacyPermission(permissionGroup)) {
            if (!permissionGroupName.equals("android.permission-group.STORAGE")) {
                if (flag == 1) {
                    // The rationale gets 128 for flag 1 and 256 for flag 10, together with the
                    // target SDK.
                    showPermissionRationale(allowed, activity, this,
                            128,
                            permissionGroupName,
                            packageInfo.applicationInfo.targetSdkVersion);
                    return false;
                } else if (flag == 10) {
                    showPermissionRationale(allowed, activity, this,
                            256,
                            permissionGroupName,
                            packageInfo.applicationInfo.targetSdkVersion);
                    return false;
                }
            }
            shouldShowDialog = false;
        }
        // All conditions must hold. A currently allowed restricted group switched with flag 10
        // from an activity opens the dialog instead of changing anything. hidden is set by
        // onAllowedWithOptions, so after one dialog result the group changes directly.
        if (isTargetOne && shouldShowDialog && !permissionGroup.hidden && (isAsk || isDeny) && activity != null) {
            DefaultDenyDialog.create(activity, this).showDenyDialog(permissionGroupName, flag, allowed, allowedCalendarAll);
            return false;
        }
        if (isAskForThis || isForegroundOnly) {
            Log.d(tag, "requestChange allow or foreground only: " + permissionGroupName);
            // The booleans differ by branch: (true, false, false) here, (false, true, false) for
            // ask and (false, false, false) for deny, matching the state each branch records.
            PackageInfoUtils.setPermissionState(appContext, permissionGroup.getPackageInfo().packageName, true, false, false, permissionGroup);
            // The intercept service is called only while connected. A RemoteException is logged
            // and also skips the AutoRevokeManager call in the same try.
            if ("android.permission-group.LOCK_SCREEN".equals(permissionGroupName) && interceptWindow != null) {
                try {
                interceptWindow.changePackageState(permissionGroup.getPackageInfo().packageName,LockScreenInterceptUtils.convertToState(true));
                    autoRevokeManager.onPermissionChanged(permissionGroup.getPackageInfo().applicationInfo.uid);
                } catch (RemoteException e) {
                    Log.e(tag, "changePackageState failed:" + e);
                }
            }
            // A calendar grant stores the all-calendars choice on the record and through
            // PrivacyProtectUtils, but only while the write_calendar_only switch is on.
            if (FeatureFlags.PermissionSwitchRegistry.getSwitch("write_calendar_only").isEnabled(appContext)) {
                if (TextUtils.equals(permissionGroupName, "android.permission-group.CALENDAR")) {
                    appPermGroup.calendarAllowedAll = allowedCalendarAll;
                    PrivacyProtectUtils.updatePermissionState(appContext, "calendar", permissionGroup.getPackageInfo().packageName, allowedCalendarAll);
                }
            }
            // The record and listener are updated before the grant itself, which runs in the block
            // further down.
            updatePermissionState(permissionGroupName, isAskForThis ? PermissionState.PERMS_ALLOWED : PermissionState.PERMS_ALLOWED_FOREGROUND_ONLY);
            // Report codes per branch: 0 for allow and always, 3 for foreground only, 2 for ask, 1
            // for deny.
            switchReporter.reportPermission(permissionGroup.getPackageInfo(), permissionGroupName, isAskForThis ? "0" : "3");
        } else if (isAlwaysForThis) {
            Log.d(tag, "requestChange allow always: " + permissionGroupName);
            // Only the state is recorded here; the grant for this case happens in the shared block
            // below.
            updatePermissionState(permissionGroupName, PermissionState.PERMS_ALLOWED_ALWAYS);
            switchReporter.reportPermission(permissionGroup.getPackageInfo(), permissionGroupName, "0");
        } else if (isAsk) {
            Log.d(tag, "requestChange ask: " + permissionGroupName);
            PackageInfoUtils.setPermissionState(appContext, permissionGroup.getPackageInfo().packageName, false, true, false, permissionGroup);
            updatePermissionState(permissionGroupName, PermissionState.PERMS_ASK);
            switchReporter.reportPermission(permissionGroup.getPackageInfo(), permissionGroupName, "2");
        } else if (isDeny) {
            Log.d(tag, "requestChange deny: " + permissionGroupName);
            PackageInfoUtils.setPermissionState(appContext, permissionGroup.getPackageInfo().packageName, false, false, false, permissionGroup);
            if ("android.permission-group.LOCK_SCREEN".equals(permissionGroupName) && interceptWindow != null) {
                try {
                    interceptWindow.changePackageState(permissionGroup.getPackageInfo().packageName,LockScreenInterceptUtils.convertToState(false));
                    autoRevokeManager.onPermissionChanged(permissionGroup.getPackageInfo().applicationInfo.uid);
                } catch (RemoteException e) {
                    Log.e(tag, "changePackageState failed:" + e);
                }
            }
            updatePermissionState(permissionGroupName, PermissionState.PERMS_DENIED);
            switchReporter.reportPermission(permissionGroup.getPackageInfo(), permissionGroupName, "1");
        }

        // Grants for the three allowing cases happen here; shouldKill is true only for the flag-5
        // always case.
        if (isAskForThis || isForegroundOnly || isAlwaysForThis) {
            boolean shouldKill = !isAskForThis && !isForegroundOnly;
            // When both base-class location checks hold, the grant names ACCESS_COARSE_LOCATION
            // explicitly instead of granting the whole group.
            if (isFineLocationRequested(permissionGroup) && isCoarseLocationDowngraded(permissionGroup)) {
                PackageInfoUtils.grantPermissions(appContext, permissionGroup.getPackageInfo().packageName, shouldKill, permissionGroup, Manifest.permission.ACCESS_COARSE_LOCATION);
            } else {
                PackageInfoUtils.grantPermissions(appContext, permissionGroup.getPackageInfo().packageName, shouldKill, permissionGroup);
            }
        }
        // Subgroups copy the parent's new state for allow, foreground-only and deny. Ask and
        // always leave subgroup records untouched, and each update notifies the listener again.
        if (permissionGroup.getSubGroups() != null) {
            for (PermissionGroup subGroup : permissionGroup.getSubGroups()) {
                if (isAskForThis || isForegroundOnly) {
                    Log.d(tag, "requestChange allow or foreground only: " + subGroup.getName());
                    updatePermissionState(subGroup.getName(), isAskForThis ? PermissionState.PERMS_ALLOWED : PermissionState.PERMS_ALLOWED_FOREGROUND_ONLY);
                } else if (isDeny) {
                    Log.d(tag, "requestChange deny: " + subGroup.getName());
                    updatePermissionState(subGroup.getName(), PermissionState.PERMS_DENIED);
                }
            }
        }

        // Changes to either app-list group notify AutoRevokeManager whichever branch ran, even
        // when none did.
        if (permissionGroupName.equals("com.android.permission.GET_INSTALLED_APPS") || permissionGroupName.equals("android.permission-group.READ_APPLIST")) {
            autoRevokeManager.onPermissionChanged(permissionGroup.getPackageInfo().applicationInfo.uid);
        }
        return true;
    }

    /**
     * Maps enable to MODE_ALLOWED and disable to MODE_IGNORED on the package uid's auto-revoke app
     * op; does nothing without package info.
     */
    public void setAutoRevokeEnabled(boolean enable) {
        if (packageInfo == null) {
            return;
        }
        appContext.getSystemService(AppOpsManager.class).setUidMode(
                AppOpsManager.OPSTR_AUTO_REVOKE_PERMISSIONS_IF_UNUSED,
                packageInfo.applicationInfo.uid,
                enable ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /**
     * True only for an installed non-system package with at least one permission that
     * PermissionConstants reports as revocable.
     */
    public boolean hasRevocableApps() {
        return !(packageInfo == null || packageInfo.applicationInfo.isSystemApp())
                && PermissionConstants.getRevocablePermissions(permissionGroupNames).size() != 0;
    }

    /**
     * False unless the package is in the controlled app list; for a listed package a null
     * permission list counts as allowing every permission.
     */
    public boolean isInAllowList(String permission) {
        List<String> controlledApps = ControlledAppInfoManager.getControlledAppList(appContext);
        if (controlledApps == null || !controlledApps.contains(packageInfo.packageName)) {
            return false;
        }
        List<String> controlledPermissions = ControlledAppInfoManager.getControlledPermissions(appContext, packageInfo.packageName);
        return controlledPermissions == null || controlledPermissions.contains(permission);
    }

    /**
     * Null or empty ids are unsupported; only the ACCELERATION group depends on the package, and
     * every other id is supported.
     */
    public boolean isGroupSupported(String permissionId) {
        if (TextUtils.isEmpty(permissionId)) return false;
        if ("com.oplus.permission-group.ACCELERATION".equals(permissionId)) {
            return AccelerationPermissionUtils.isAccelerated(packageInfo, appContext);
        }
        return true;
    }

    @Override
    public void onAllowedWithOptions(String group, int flag, boolean allowed, boolean allowedCalendarAll) {
        PermissionGroup permissionGroup = permissionGroupLoader.getGroupByName(group);
        if (permissionGroup == null) {
            return;
        }
        boolean isAlwaysDeny = flag == 10 && allowed;
        boolean isDeny = flag == 10 && !allowed;
        PackageInfoUtils.setPermissionState(appContext, permissionGroup.getPackageInfo()
                .packageName, false, isAlwaysDeny, false, permissionGroup);
        permissionGroup.hidden = true;
        if (isAlwaysDeny || isDeny) {
            updatePermissionState(group,
                    isAlwaysDeny ? PermissionState.PERMS_ASK : PermissionState.PERMS_DENIED);
            if (permissionGroup.getSubGroups() != null) {
                for (PermissionGroup subGroup : permissionGroup.getSubGroups()) {
                    updatePermissionState(subGroup.getName(), isAlwaysDeny ?
                            PermissionState.PERMS_ASK : PermissionState.PERMS_DENIED);
                }
            }
        }
        // The calendar choice is saved whatever the flag, provided a record exists for the group.
        if (FeatureFlags.PermissionSwitchRegistry.getSwitch("write_calendar_only").isEnabled(appContext) &&
                TextUtils.equals(group, "android.permission-group.CALENDAR")) {
            BasePermissionGroup appPermGroup = permissionItems.get(group);
            if (appPermGroup != null) {
                PrivacyProtectUtils
                        .updatePermissionState(appContext, "calendar", packageInfo.packageName, allowedCalendarAll);
            }
        }
    }

    @Override
    public void onAllowed(String group, int flag) {
        PermissionGroup permissionGroup = permissionGroupLoader.getGroupByName(group);
        if (permissionGroup == null) {
            return;
        }
        PermissionState state = null;
        if (flag == 129) {
            state = PermissionState.PERMS_ALLOWED;
            PackageInfoUtils.grantPermissions(appContext,
                    permissionGroup.getPackageInfo().packageName,
                    false, permissionGroup);
        } else if (flag == 266) {
            state = PermissionState.PERMS_DENIED;
            PackageInfoUtils.setPermissionState(appContext,
                    permissionGroup.getPackageInfo().packageName,
                    false, false, false, permissionGroup);
        }
        if (state != null) {
            updatePermissionState(group, state);
            if (permissionGroup.getSubGroups() != null) {
                for (PermissionGroup subGroup : permissionGroup.getSubGroups()) {
                    updatePermissionState(subGroup.getName(), state);
                }
            }
        }
    }

    @Override
    public void onCancel() {
        // A null name changes no record, so this only makes the listener redraw from the unchanged
        // map.
        updatePermissionState(null, PermissionState.PERMS_ALLOWED);
    }

    /**
     * Inner, non-static, so isAutoRevokeWhitelisted can read the outer packageInfo.
     */
    public class UiState {
        List<String> groupNames;
        public boolean isSupported;
        public boolean isRevokeDisabled;

        public List<String> getGroupNames() {
            return groupNames;
        }

        /**
         * False when the device-policy list names the package; otherwise true exactly when at
         * least one group name survived filtering.
         */
        public boolean isAutoRevokeWhitelisted() {
            List<String> whiteList = OplusDevicepolicyManager.getInstance()
                    .getList("persist.sys.auto_revoke_permissions_whitelist", 1);
            if (whiteList != null && whiteList.contains(packageInfo.packageName)) {
                return false;
            }
            return groupNames != null && !groupNames.isEmpty();
        }
    }

    /**
     * Snapshot of the registry's current groups without reloading them; names pass the eligibility
     * filter and then the exemption check.
     */
    public UiState getPageState() {
        UiState state = new UiState();
        state.isSupported = AutoRevokeUtils.isAutoRevokeEnabled(appContext);
        state.isRevokeDisabled = !AutoRevokeUtils.shouldAutoRevoke(appContext, packageInfo);
        state.groupNames = permissionGroupLoader.getGroups().stream()
                .map(group -> resolveGroupName(group))
                .filter(name -> isVisibleGroup(name))
                .collect(Collectors.toList());
        return state;
    }

    /**
     * Null without package info. Otherwise it rebuilds the cache and returns the very map the
     * model keeps, so later updates show up in it.
     */
    public Map<String, BasePermissionGroup> refreshPermissionRecords() {
        if (packageInfo == null) return null;
        permissionItems = buildPermissionRecords();
        return permissionItems;
    }

    private String resolveGroupName(PermissionGroup group) {
        return getEligibleGroupName(group);
    }

    /**
     * A null or unknown name changes nothing but still notifies, and the listener gets the live
     * map, not a copy.
     */
    private void updatePermissionState(String groupName, PermissionState state) {
        if (groupName != null && permissionItems.containsKey(groupName)) {
            permissionItems.get(groupName).setState(state);
        }
        if (listener != null) {
            listener.onPermissionsChanged(permissionItems);
        }
    }

    /**
     * Whether the last loaded records hold the group.
     */
    public boolean containsGroup(String groupName) {
        return permissionItems.containsKey(groupName);
    }

    /**
     * Reports the record's hasSharedUser; false for a group with no record.
     */
    public boolean isGroupFlagged(String groupName) {
        if (permissionItems == null) return false;
        return permissionItems.containsKey(groupName) ?
                permissionItems.get(groupName).hasSharedUser : false;
    }

    public interface Callback {
        void onPermissionsChanged(Map<String, BasePermissionGroup> updatedItems);
    }

    /**
     * The argument is looked up as a key of permissionItems, which holds group names. True only
     * for the three allowed states; false for a null or unknown key or any other state.
     */
    public boolean isPermissionGranted(String permission) {
        if (permission == null) {
            return false;
        }
        PermissionState state = permissionItems.containsKey(permission) ?
                permissionItems.get(permission).getState() : null;
        if (state == null) return false;
        if (state == PermissionState.PERMS_ALLOWED ||
                state == PermissionState.PERMS_ALLOWED_FOREGROUND_ONLY ||
                state == PermissionState.PERMS_ALLOWED_ALWAYS) {
            return true;
        }
        return false;
    }

    public boolean isRuntimePermissionsSupported() {
        return runtimeSupported;
    }
}

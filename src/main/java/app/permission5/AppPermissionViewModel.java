/*
 * Backs one package's permission screen. It builds a map of the package's permission groups keyed
 * by group name, builds a separate map for the PIN_SHORTCUT state, and applies switch changes.
 * AppAllPermissionsLiveData stores each group load into the shared permissionList and rebuilds its
 * map from that list. requestChange, onAllowed and onAllowedWithOptions search the same list, so
 * they act only on groups that have loaded. requestChange either writes the new state or opens a
 * rationale or deny dialog, and the user's answer comes back through the DenyDialogListener
 * methods. Lock-screen changes also go to a bound service, reachable only after
 * bindInterceptService once the connection callback has run.
 */
package app.permission5;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.blockrecord.ControlledAppInfoManager;
import app.livedata.ValueTrackingLiveData;
import app.notice.SwitchReporter;
import app.permission.AppPermissionGroupLiveData;
import app.permission.PackageAppOpLiveData;
import app.permission.data.BasePermissionGroup;
import app.permission4.PrivacyProtectUtils;
import app.jaltalor.AutoRevokeManager;
import app.shortcut.ShortcutPermissionManager;

import com.oplus.lockscreen.IInterceptWindow;
import com.oplus.lockscreen.LockScreenInterceptUtils;
import com.valberen.lockscreenintercept.LockScreenInterceptService;

import pritenix.FeatureFlags;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import permission.PermissionEntry;
import permission.PermissionGroup;
import permission.control.AppNameUtils;
import permission.control.EventRecorder;
import permission.control.PackageInfoUtils;
import permission.control.PermissionFlags;
import permission.guard.DefaultDenyDialog;

import kotlin.Pair;

import state.PermissionState;

public class AppPermissionViewModel extends PermissionBaseModel implements DefaultDenyDialog.DenyDialogListener {
    private Context context;
    private String packageName;
    /**
     * Shared AutoRevokeManager instance. requestChange calls onPermissionChanged on it with the
     * app's uid after a lock-screen change.
     */
    private AutoRevokeManager permissionHelper;
    /**
     * Fetched once in the constructor. When it is null, the group map publishes null.
     */
    private PackageInfo packageInfo;
    /**
     * Empty until the first group load arrives. Before that, the loop in requestChange
     * matches nothing.
     */
    private ArrayList<PermissionGroup> permissionList = new ArrayList<>();

    /**
     * Builds the map of permission groups shown for the package. Each load from
     * AppPermissionGroupLiveData replaces permissionList, and performUpdate rebuilds the map from
     * that list and packageInfo.
     */
    private class AppAllPermissionsLiveData extends ValueTrackingLiveData<Map<String, ArrayList<BasePermissionGroup>>> {
        private Context context;

        private void onPermissionsLoaded(ArrayList result) {
            // A null load publishes null and keeps the previous permissionList, so requestChange
            // still matches the older groups.
            if (result == null) {
                Log.w("AppAllPermissionsViewModel", "error: AppAllPermissionsLiveData found null!");
                setValue(null);
                return;
            }
            AppPermissionViewModel.this.permissionList = result;
            // The list is stored before requestUpdate so that the rebuild in performUpdate, which
            // reads permissionList, sees the new groups.
            requestUpdate();
        }

        public AppAllPermissionsLiveData(Context context, String packageName) {
            this.context = context;
            // Writes the outer packageName. getPermissionGroups passes the same value the
            // constructor stored.
            AppPermissionViewModel.this.packageName = packageName;
            addSource(new AppPermissionGroupLiveData(context, packageName), result -> onPermissionsLoaded(result));
        }

        @Override
        public void performUpdate() {
            Map<String, ArrayList<BasePermissionGroup>> newData = new ArrayMap<>();
            if (AppPermissionViewModel.this.packageInfo == null) {
                Log.w("AppAllPermissionsViewModel", "nou found package: " + AppPermissionViewModel.this.packageName);
                setValue(null);
                return;
            }
            // These are the names the package requests. They are used only to decide whether the
            // two extra entries below are added.
            ArrayList<String> requestedPermissions = PackageInfoUtils.getPermissionNames(this.context, AppPermissionViewModel.this.packageInfo);
            // Used only by the two extra entries; a target SDK of 23 or higher sets it.
            boolean isTargetAfterSdkM = AppPermissionViewModel.this.packageInfo.applicationInfo.targetSdkVersion >= 23;
            for (int i = 0; i < AppPermissionViewModel.this.permissionList.size(); i++) {
                PermissionGroup perm = AppPermissionViewModel.this.permissionList.get(i);
                ArrayList<BasePermissionGroup> permissionList = new ArrayList<>();
                // An enabled group expands into one entry per permission, each with its own state
                // from resolveState. Any other group becomes a single entry holding the group's
                // overall state.
                if (PermissionFlags.isGroupEnabled(perm.getName())) {
                    ArrayList<PermissionEntry> permissions = perm.getPermissions();
                    for (int j = 0; j < permissions.size(); j++) {
                        PermissionEntry permissionEntry = permissions.get(j);
                        // Entries whose name is listed in primaryGroups are skipped, so an enabled
                        // group whose entries are all listed yields an empty list.
                        if (!AppNameUtils.primaryGroups.contains(permissionEntry.getName())) {
                            PermissionState groupPermissionState = AppPermissionViewModel.this.resolveState(permissionEntry);
                            permissionList.add(new BasePermissionGroup(this.context, permissionEntry.getName(), perm, groupPermissionState));
                        }
                    }
                } else {
                    PermissionState permState = PackageInfoUtils.getPermissionState(this.context, perm);
                    permissionList.add(new BasePermissionGroup(this.context, perm.getName(), perm, permState));
                }
                // Empty lists are left out, so a group with nothing to show has no key in the map.
                if (permissionList.size() > 0) {
                    newData.put(perm.getName(), permissionList);
                }
            }
            ArrayList<BasePermissionGroup> legacyList = new ArrayList<>();
            // The two extra permissions are listed only when the package requests them. Both go
            // under one shared key, which is added only if at least one of them is present.
            if (requestedPermissions.contains("com.android.browser.permission.READ_HISTORY_BOOKMARKS")) {
                PermissionState legacyForegroundState = AppPermissionViewModel.this.checkPermissionState(this.context, AppPermissionViewModel.this.packageInfo, "com.android.browser.permission.READ_HISTORY_BOOKMARKS");
                legacyList.add(new BasePermissionGroup("com.android.browser.permission.READ_HISTORY_BOOKMARKS", legacyForegroundState, isTargetAfterSdkM, false));
            }
            if (requestedPermissions.contains("android.permission.BIND_VPN_SERVICE")) {
                PermissionState specialState = AppPermissionViewModel.this.checkPermissionState(this.context, AppPermissionViewModel.this.packageInfo, "android.permission.BIND_VPN_SERVICE");
                legacyList.add(new BasePermissionGroup("android.permission.BIND_VPN_SERVICE", specialState, isTargetAfterSdkM, false));
            }
            if (legacyList.size() > 0) {
                newData.put("single_permission_category_other", legacyList);
            }
            setValue(newData);
        }
    }

    /**
     * Publishes the PIN_SHORTCUT map for the package, rebuilt each time the app-op loader emits.
     */
    private class PermissionStateLiveData extends ValueTrackingLiveData<Map<String, ArrayList<BasePermissionGroup>>> {
        PackageAppOpLiveData permissionLoader;

        private void onStateLoaded(Pair<?, ?> result) {
            requestUpdate();
        }

        PermissionStateLiveData() {
            // The loader is built from the outer context and packageName as they stand when
            // getPinShortcutGroups first runs.
            addSource(this.permissionLoader = new PackageAppOpLiveData(AppPermissionViewModel.this.context, AppPermissionViewModel.this.packageName), result -> onStateLoaded(result));
        }

        @Override
        protected void performUpdate() {
            // The loaded pair's value is unboxed as an Integer. No value yet, or a null value,
            // publishes null.
            if (this.permissionLoader.isValueSet() && this.permissionLoader.getValue() != null) {
                int packageState = this.permissionLoader.getValue().getSecond();
                setValue(AppPermissionViewModel.this.buildPermissionMap(packageState));
                return;
            }
            setValue(null);
        }
    }

    /**
     * Always returns a map with exactly one key, the PIN_SHORTCUT name, holding one entry; for
     * example, packageState 2 yields one PERMS_ASK entry. requestChange sends the same codes, 0
     * for allow and 2 for ask, to ShortcutPermissionManager.
     */
    private Map<String, ArrayList<BasePermissionGroup>> buildPermissionMap(int packageState) {
        Map<String, ArrayList<BasePermissionGroup>> newData = new ArrayMap<>();
        ArrayList<BasePermissionGroup> list = new ArrayList<>();
        // 0 is allowed, 2 is ask, anything else is denied
        PermissionState customState = PermissionState.PERMS_DENIED;
        if (packageState == 0) {
            customState = PermissionState.PERMS_ALLOWED_FOREGROUND_ONLY;
        } else if (packageState == 2) {
            customState = PermissionState.PERMS_ASK;
        }
        list.add(new BasePermissionGroup("oplus.permission.PIN_SHORTCUT", customState, true, true));
        newData.put("oplus.permission.PIN_SHORTCUT", list);
        return newData;
    }

    /**
     * Set by interceptConnection when the service connects, and cleared on disconnect or unbind.
     * While it is null, requestChange skips the lock-screen calls.
     */
    private IInterceptWindow interceptWindow = null;

    public void unbindInterceptService() {
        // Unbinds only while a connection is held. If unbindService throws, interceptWindow stays
        // set and the error is only logged.
        if (this.interceptWindow != null) {
            try {
                this.context.unbindService(this.interceptConnection);
                this.interceptWindow = null;
            } catch (Exception e) {
                Log.e("AppAllPermissionsViewModel", "onPause: unbindService fail.", e);
            }
        }
    }

    public void bindInterceptService() {
        // Skips binding while a connection is held. interceptWindow stays null until
        // onServiceConnected runs later, so a requestChange made right after binding does not
        // reach the service.
        if (this.interceptWindow == null) {
            Intent intent = new Intent(this.context, LockScreenInterceptService.class);
            try {
                this.context.bindService(intent, this.interceptConnection, 1);
            } catch (Exception e) {
                Log.e("AppAllPermissionsViewModel", "onStart: bindService fail", e);
            }
        }
    }

    private ServiceConnection interceptConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the binder for the changePackageState calls made in requestChange.
            AppPermissionViewModel.this.interceptWindow = IInterceptWindow.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("AppAllPermissionsViewModel", "onServiceDisconnected");
            AppPermissionViewModel.this.interceptWindow = null;
        }
    };

    /**
     * Applies a switch change for name. It returns false only when it opens a dialog instead, and
     * true otherwise, including when no group matches. With isNotice unset, permState 1, 5, 10 and
     * 9 set isForegroundOnly, isAllow, isDeny and isSpecialAllow; with isNotice set, only 10 sets
     * a flag, isAsk. The loop does not stop at a match, so every matching group is updated. The
     * special-permission and PIN_SHORTCUT steps then run on name whether or not any group matched.
     */
    public boolean requestChange(String name, boolean isNotice, int permState, Context dialogContext) {
        SwitchReporter reporter = SwitchReporter.create(this.context, "perms_settings");
        // Used only by the PIN_SHORTCUT update at the end.
        UserHandle user = UserHandle.of(this.context.getUserId());
        boolean isForegroundOnly = !isNotice && permState == 1;
        boolean isAllow = !isNotice && permState == 5;
        boolean isAsk = isNotice && permState == 10;
        boolean isDeny = !isNotice && permState == 10;
        boolean isSpecialAllow = !isNotice && permState == 9;
        for (int i = 0; i < this.permissionList.size(); i++) {
            PermissionGroup group = this.permissionList.get(i);
            // A displayed group matches by its group name or by any permission it contains. A
            // group that is not displayed matches only by its exact group name.
            boolean displayedMatch = group.isDisplayable()
                    && (name.equals(group.getName()) || group.hasPermission(name));
            boolean undisplayedMatch = !group.isDisplayable() && name.equals(group.getName());
            if (displayedMatch || undisplayedMatch) {
                boolean isAnyPermissionGranted = group.isAnyGranted(group.getPackageInfo().applicationInfo.targetSdkVersion >= 23);
                // 32 and 64 are handled first and return at once, skipping the dialogs, the later
                // state changes and reporting. They turn precise location on and off through
                // setPreciseLocation, first granting or setting state when the group has no
                // location permission.
                if (permState == 32) {
                    if (!group.hasLocationPermission()) {
                        PackageInfoUtils.grantPermissions(this.context, this.packageName, false, group);
                    }
                    PackageInfoUtils.setPreciseLocation(this.context, group, true);
                    return true;
                }
                if (permState == 64) {
                    if (!group.hasLocationPermission()) {
                        PackageInfoUtils.setPermissionState(this.context, this.packageName, false, false, false, group, "android.permission.ACCESS_FINE_LOCATION");
                    }
                    PackageInfoUtils.setPreciseLocation(this.context, group, false);
                    return true;
                }
                // Only gates the deny dialog below; the legacy storage branch forces it to false.
                boolean updatePermissionState = group.hasRestrictedPermission() || group.hasOpFlag() || !group.runtimeRequired;
                // Legacy storage groups other than the STORAGE group show a rationale dialog and
                // return false: permState 1 uses code 128 and permState 10 uses code 256.
                // onAllowed later applies the user's answer.
                if (isLegacyPermission(group)) {
                    if (!name.equals("android.permission-group.STORAGE")) {
                        if (permState == 1) {
                            showPermissionRationale(isNotice, dialogContext, this, 128, name, group.getPackageInfo().applicationInfo.targetSdkVersion);
                            return false;
                        }
                        if (permState == 10) {
                            showPermissionRationale(isNotice, dialogContext, this, 256, name, group.getPackageInfo().applicationInfo.targetSdkVersion);
                            return false;
                        }
                    }
                    updatePermissionState = false;
                }
                // Moving a group that has some grant to ask or deny opens the deny dialog first,
                // unless dialogContext is null or the group is hidden. onAllowedWithOptions sets
                // hidden after the user confirms, so later calls for that group skip the dialog.
                if (isAnyPermissionGranted && updatePermissionState && !group.hidden && (isAsk || isDeny) && dialogContext != null) {
                    DefaultDenyDialog.create(dialogContext, this).showDenyDialog(name, permState, isNotice, false);
                    return false;
                }
                // isForegroundOnly and isSpecialAllow share the else branch. Otherwise at most one
                // of isAllow, isAsk and isDeny holds, and if none does, the group is left
                // unchanged.
                if (!isForegroundOnly && !isSpecialAllow) {
                    if (isAllow) {
                        Log.d("AppAllPermissionsViewModel", "requestChange allow always : " + name);
                        // When the group asks for precise location and it is not downgraded,
                        // ACCESS_COARSE_LOCATION is granted instead of name. The foreground branch
                        // makes the same choice.
                        if (!isFineLocationRequested(group) || isCoarseLocationDowngraded(group)) {
                            PackageInfoUtils.grantPermissions(this.context, this.packageName, true, group, name);
                        } else {
                            PackageInfoUtils.grantPermissions(this.context, this.packageName, true, group, "android.permission.ACCESS_COARSE_LOCATION");
                        }
                        // Reported codes are 0 for allow, 2 for ask, 1 for deny, and 0 or 3 for
                        // the foreground and special-allow branch.
                        reporter.reportPermission(group.getPackageInfo(), name, "0");
                    } else if (isAsk) {
                        Log.d("AppAllPermissionsViewModel", "requestChange ask: " + name);
                        PackageInfoUtils.setPermissionState(this.context, this.packageName, false, isAsk, false, group, name);
                        reporter.reportPermission(group.getPackageInfo(), name, "2");
                    } else if (isDeny) {
                        Log.d("AppAllPermissionsViewModel", "requestChange deny: " + name);
                        PackageInfoUtils.setPermissionState(this.context, this.packageName, false, false, false, group, name);
                        // The lock-screen group is mirrored to the bound service only while
                        // interceptWindow is set. On a RemoteException the error is logged, the
                        // local state change stands, and onPermissionChanged is not called.
                        if ("android.permission-group.LOCK_SCREEN".equals(name) && this.interceptWindow != null) {
                            try {
                                this.interceptWindow.changePackageState(group.getPackageInfo().packageName, LockScreenInterceptUtils.convertToState(false));
                                this.permissionHelper.onPermissionChanged(group.getPackageInfo().applicationInfo.uid);
                            } catch (RemoteException e) {
                                Log.e("AppAllPermissionsViewModel", "changePackageState failed:" + e);
                            }
                        }
                        reporter.reportPermission(group.getPackageInfo(), name, "1");
                    }
                } else {
                    Log.d("AppAllPermissionsViewModel", "requestChange allow or foreground only : " + name);
                    // The state is set first with its first flag true, and the grant follows,
                    // using the same fine-to-coarse choice as the allow path.
                    PackageInfoUtils.setPermissionState(this.context, this.packageName, true, false, false, group, name);
                    if (!isFineLocationRequested(group) || isCoarseLocationDowngraded(group)) {
                        PackageInfoUtils.grantPermissions(this.context, this.packageName, false, group, name);
                    } else {
                        PackageInfoUtils.grantPermissions(this.context, this.packageName, false, group, "android.permission.ACCESS_COARSE_LOCATION");
                    }
                    if ("android.permission-group.LOCK_SCREEN".equals(name) && this.interceptWindow != null) {
                        try {
                            this.interceptWindow.changePackageState(group.getPackageInfo().packageName, LockScreenInterceptUtils.convertToState(true));
                        } catch (RemoteException e2) {
                            Log.e("AppAllPermissionsViewModel", "changePackageState failed:" + e2);
                        }
                        // In this branch onPermissionChanged runs even when changePackageState
                        // threw.
                        this.permissionHelper.onPermissionChanged(group.getPackageInfo().applicationInfo.uid);
                    }
                    reporter.reportPermission(group.getPackageInfo(), name, isForegroundOnly ? "0" : "3");
                }
            }
        }
        // Special permissions are also recorded through EventRecorder: permState 1 stores 0 and
        // any other value stores 2, so 10 stores 2.
        if (PermissionFlags.isSpecialPermission(name)) {
            int value = permState == 1 ? 0 : 2;
            Log.d("AppAllPermissionsViewModel", "change custom permission: " + name + " to state: " + value);
            EventRecorder.setPermissionState(this.context, this.packageInfo, name, value);
        }
        // PIN_SHORTCUT maps every allow kind to 0, ask to 2 and anything else to 1. These are the
        // codes buildPermissionMap decodes.
        if ("oplus.permission.PIN_SHORTCUT".equals(name)) {
            int value;
            if (isForegroundOnly || isSpecialAllow || isAllow) {
                value = 0;
            } else if (isAsk) {
                value = 2;
            } else {
                value = 1;
            }
            ShortcutPermissionManager.getInstance(this.context).updatePermission(name, this.packageName, user, value);
            reporter.reportPermission(this.packageInfo, name, value + "");
        }
        return true;
    }


    /**
     * True only when the package is in the controlled app list and its controlled permission list
     * either contains permission or is null. A null app list, an absent package or an empty
     * permission list gives false.
     */
    public boolean isInAllowList(String permission) {
        List<String> controlledApps = ControlledAppInfoManager.getControlledAppList(this.context);
        if (controlledApps == null || !controlledApps.contains(this.packageInfo.packageName)) {
            return false;
        }
        List<String> controlledPermissions = ControlledAppInfoManager.getControlledPermissions(this.context, this.packageInfo.packageName);
        if (controlledPermissions == null || controlledPermissions.contains(permission)) {
            return true;
        }
        return false;
    }

    /**
     * Called when the user confirms the deny dialog. It applies the state to the first matching
     * group only and marks that group hidden. The ask flag is passed only when permissionState is
     * 10 and isAsk holds.
     */
    @Override
    public void onAllowedWithOptions(String groupName, int permissionState, boolean isAsk, boolean allowRead) {
        for (PermissionGroup group : this.permissionList) {
            if (groupName.equals(group.getName()) || group.hasPermission(groupName)) {
                PackageInfoUtils.setPermissionState(this.context, this.packageName, false, permissionState == 10 && isAsk, false, group, groupName);
                group.hidden = true;
                // With the write_calendar_only switch on, a calendar read or write name also
                // updates the calendar privacy state with allowRead.
                if (FeatureFlags.PermissionSwitchRegistry.getSwitch("write_calendar_only").isEnabled(this.context) && (TextUtils.equals(groupName, "android.permission.READ_CALENDAR") || TextUtils.equals(groupName, "android.permission.WRITE_CALENDAR"))) {
                    PrivacyProtectUtils.updatePermissionState(this.context, "calendar", this.packageName, allowRead);
                }
                break;
            }
        }
    }

    /**
     * Matches by exact group name only, unlike requestChange. Any value other than 129 or 266
     * changes nothing but still ends the search.
     */
    @Override
    public void onAllowed(String groupName, int permissionState) {
        for (PermissionGroup group : this.permissionList) {
            if (group.getName().equals(groupName)) {
                if (permissionState == 129) {
                    PackageInfoUtils.grantPermissions(this.context, this.packageName, false, group);
                } else if (permissionState == 266) {
                    PackageInfoUtils.setPermissionState(this.context, this.packageName, false, false, false, group, groupName);
                }
                break;
            }
        }
    }

    /**
     * Sets the group map back to its current value so observers receive the unchanged map again.
     */
    @Override
    public void onCancel() {
        if (this.allPermissionsLiveData != null) {
            this.allPermissionsLiveData.setValue((Map) this.allPermissionsLiveData.getValue());
        }
    }

    private AppAllPermissionsLiveData allPermissionsLiveData;

    /**
     * Created on the first call; later calls return the same instance.
     */
    public ValueTrackingLiveData<Map<String, ArrayList<BasePermissionGroup>>> getPermissionGroups() {
        if (this.allPermissionsLiveData == null) {
            this.allPermissionsLiveData = new AppAllPermissionsLiveData(this.context, this.packageName);
        }
        return this.allPermissionsLiveData;
    }

    private PermissionStateLiveData permissionStateLiveData;

    public ValueTrackingLiveData<Map<String, ArrayList<BasePermissionGroup>>> getPinShortcutGroups() {
        if (this.permissionStateLiveData == null) {
            this.permissionStateLiveData = new PermissionStateLiveData();
        }
        return this.permissionStateLiveData;
    }

    /**
     * packageInfo is fetched only here, so performUpdate and isInAllowList keep using this one
     * result.
     */
    private AppPermissionViewModel(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
        this.permissionHelper = AutoRevokeManager.getInstance(context);
        this.packageInfo = PackageInfoUtils.getPackageInfo(this.context, this.packageName);
    }

    public static class Factory implements ViewModelProvider.Factory {
        private Context context;
        private String packageName;

        public Factory(Context context, String packageName) {
            this.context = context;
            this.packageName = packageName;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            // Ignores modelClass and always builds an AppPermissionViewModel; the cast is
            // unchecked.
            return (T) new AppPermissionViewModel(this.context, this.packageName);
        }
    }
}

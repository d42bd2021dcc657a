/*
 * Builds a filtered list of apps and their permission states for one permission group or special
 * permission, chosen when the view model is created, and applies bulk changes to those apps.
 * loadPermissionApps creates the inner throttled live data. Its constructor picks one loader by
 * the group string, and each time that loader emits, doUpdate rebuilds AppPermissionGroup entries
 * and sorts them into PermissionFilterType buckets. refreshPermissionState and the deny-dialog
 * callbacks read the latest value of that same loader, so loadPermissionApps has to run before
 * them. Lock-screen changes also use a bound intercept service, whose binder interface is held in
 * interceptWindow between bindInterceptService and unbindInterceptService.
 */
package app.permission5;

import app.permission.AppsCustomPermissionLiveData;
import app.permission.ClipboardAccessLiveData;
import app.permission.FilteredPackagePermissionLiveData;
import app.permission.InstalledAppsPermLiveData;
import app.permission.InstalledPackagesLiveData;
import app.permission.PackagePermissionLiveData;
import app.permission.SensorPrivacyLiveData;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.SensorPrivacyManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.ArrayMap;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.Preference;

import app.livedata.ThrottledLiveData;
import app.livedata.ValueTrackingLiveData;
import app.permission.data.AppPermissionGroup;
import app.permission.data.PermissionsState;
import app.permission4.PermissionCache;
import app.util.IconCache;
import app.util.PackageUtils;

import com.oplus.lockscreen.IInterceptWindow;
import com.oplus.lockscreen.LockScreenInterceptUtils;
import com.valberen.lockscreenintercept.LockScreenInterceptService;
import com.valberen.sensorcontrol.AccelerationSettingsManger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lockscreen.InterceptStatistics;

import model.AppEntry;

import app.log.Logger2;
import permission3.AccelerationStatusLoader;
import permission3.AccelerationPermissionUtils2;

import darkmode.DarkModeUtils;

import permission.PermissionEntry;
import permission.PermissionGroup;
import permission.control.AppNameUtils;
import permission.control.EventRecorder;
import permission.control.PackageInfoUtils;
import permission.control.PermissionFlags;
import permission.control.PermissionIntentUtils;
import permission.guard.DefaultDenyDialog;

import filter.PermissionFilterType;
import state.PermissionState;

/**
 * Acts as the deny dialog's listener, so the dialog's allow and cancel choices come back to this
 * view model as onAllowed, onAllowedWithOptions and onCancel.
 */
public class PermissionAppsViewModel extends PermissionBaseModel implements DefaultDenyDialog.DenyDialogListener {

    public int status = 0;
    /**
     * Holds the PermissionAppsLiveData from the most recent loadPermissionApps call; each call
     * replaces it.
     */
    private PermissionAppsLiveData liveData;
    /**
     * Created lazily by getSummaryLiveData and then reused for the life of this view model.
     */
    private SensorPrivacyLiveData summaryLiveData;

    /**
     * These group-kind flags are written by the PermissionAppsLiveData constructor, so they stay
     * false until loadPermissionApps has run; doUpdate and refreshPermissionState branch on them.
     */
    private boolean acceleration;
    private boolean customPermission;
    private boolean lockScreenGroup;
    private boolean singlePermission;
    /**
     * Holds the dark-mode value last seen, set in the constructor and compared in
     * loadPermissionApps to decide whether cached icons must be dropped.
     */
    private boolean sensorPrivacy;

    /**
     * Only the loader that matches the group's branch in the PermissionAppsLiveData constructor is
     * assigned; the others stay null.
     */
    private ClipboardAccessLiveData clipboardLiveData = null;
    private InstalledPackagesLiveData pinShortcutLiveData = null;
    private AppsCustomPermissionLiveData customPermissionLiveData;
    private AccelerationStatusLoader accelerationLiveData;
    private FilteredPackagePermissionLiveData singlePermissionLiveData;
    private PackagePermissionLiveData appPermissionLiveData;
    private InstalledAppsPermLiveData appsLiveData = null;

    private String permissionGroup;
    private Context context;

    private int userId = 0;
    /**
     * These two holders carry data the UI pushes in through setAppList and setPreferences; nothing
     * in this class derives their values.
     */
    private MutableLiveData<List<AppEntry>> appListLiveData = new MutableLiveData<>();
    private MutableLiveData<Map<String, Preference>> preferenceLiveData = new MutableLiveData<>();
    /**
     * Binder interface to the lock-screen intercept service; it is non-null only between
     * onServiceConnected and a disconnect or unbind.
     */
    private IInterceptWindow interceptWindow = null;

    /**
     * Connection used by bindInterceptService and unbindInterceptService; its callbacks are the
     * only place where interceptWindow is set from the binder.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // asInterface wraps the service binder so that closeLockScreenPackage can make remote
            // calls through it.
            interceptWindow = IInterceptWindow.Stub.asInterface(iBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d("PermissionAppsViewModel", "onServiceDisconnected");
            // Clearing the field makes closeLockScreenPackage skip the intercept step until the
            // service connects again.
            interceptWindow = null;
        }
    };

    /**
     * Records the dark-mode state at creation as the baseline that loadPermissionApps compares
     * against.
     */
    public PermissionAppsViewModel(Context context, String permissionGroup, int currentProfile) {
        this.permissionGroup = permissionGroup;
        this.context = context;
        sensorPrivacy = DarkModeUtils.isDarkMode(context);
        userId = currentProfile;
    }

    /**
     * Used by refreshPermissionState for the app-list group; it passes false for all three flags,
     * and a null group skips that package.
     */
    private void setAppState(String pkg, PermissionGroup pg) {
        if (pg != null) {
            PackageInfoUtils.setPermissionState(context, pkg, false, false, false,pg);
        }
    }

    /**
     * Denies the app's permissions. For the lock-screen group it also turns off the intercept
     * state, skipping packages on the skip list and packages whose state is already 1. A package
     * is recorded in closedPkgs only after the remote call returns. The intercept state is
     * changed only once interceptWindow is connected (see bindInterceptService); without a
     * connection it is left as it is.
     */
    private void closeLockScreenPackage(ArrayList<String> closedPkgs, String pkg, PermissionGroup pg) {
        if (pg != null) {
            PackageInfoUtils.setPermissionState(context, pkg, false, false, false, pg);
        }

        if (permissionGroup.equals("android.permission-group.LOCK_SCREEN")
            && !LockScreenInterceptUtils.isPkgInSkipRejectAll(pkg) && interceptWindow != null) {
            try {
                int pkgState = LockScreenInterceptUtils.getLockScreenAppState(context, pkg);
                if (pkgState != 1) {
                    interceptWindow.colseAllPackageState(pkg, LockScreenInterceptUtils.convertToState(false));
                    // Because the package is added only after the remote call succeeds, a
                    // RemoteException leaves it out of the statistics that refreshPermissionState
                    // reports.
                    closedPkgs.add(pkg);
                }
            } catch (RemoteException e) {
                Log.e("PermissionAppsViewModel", "colseAllPackageState failed:" + e);
            }
        }
    }

    /**
     * Writes a fixed count of 5 for the package into the shared PermissionCache; the value written
     * does not depend on state.
     */
    private void setClipboardPermission(String pkg, Integer state) {
        PermissionCache.getInstance().setCount(context, pkg, 5);
    }

    /**
     * Same call as setAppState, plus the group string as an extra argument; there is no null check
     * on pg here.
     */
    private void setSinglePermissionState(String pkg, PermissionGroup pg) {
        PackageInfoUtils.setPermissionState(context, pkg, false, false, false, pg, permissionGroup);
    }

    /**
     * Throttled source for the filtered app lists. Each loader callback asks for a rebuild through
     * performUpdate, and doUpdate is the override that builds the result and hands it to
     * postResult.
     */
    private class PermissionAppsLiveData extends ThrottledLiveData<Map<PermissionFilterType, List<AppPermissionGroup>>> {

        /**
         * Latest map emitted by the pin-shortcut loader; while it is null, buildPinShortcutList
         * returns null and doUpdate posts null.
         */
        private Map<String, Integer> pinShortcuts = null;
        private Context context;

        public PermissionAppsLiveData(Context context, String permissionGroup) {
            this.context = context;
            // The outer flags are set here, before the branch chain below reads them. The chain
            // order must match the one in doUpdate, so that doUpdate reads the loader created
            // here; the first match wins, so a group that is both lock-screen and custom uses the
            // lock-screen loader.
            PermissionAppsViewModel.this.lockScreenGroup = AppNameUtils.isGroupDefined(permissionGroup)
                    || "android.permission-group.LOCK_SCREEN".equals(permissionGroup);
            PermissionAppsViewModel.this.customPermission = PermissionFlags.isSpecialPermission(permissionGroup);
            PermissionAppsViewModel.this.singlePermission = PermissionFlags.isGroupedPermission(permissionGroup);
            PermissionAppsViewModel.this.acceleration = "com.oplus.permission-group.ACCELERATION".equals(permissionGroup);

            if ("android.permission-group.READ_APPLIST".equals(permissionGroup)) {
                appsLiveData = new InstalledAppsPermLiveData(context);
                addSource(appsLiveData, apps -> onAppsLoaded(apps));
            } else if (lockScreenGroup) {
                Logger2.debug("PermissionAppsViewModel", "App permission group for: " + permissionGroup);
                appPermissionLiveData = new PackagePermissionLiveData(context, permissionGroup);
                addSource(appPermissionLiveData, pkgMap -> onAppPermissionLoaded(pkgMap));
            } else if (customPermission) {
                Logger2.debug("PermissionAppsViewModel", "App custom permission for: " + permissionGroup);
                customPermissionLiveData = new AppsCustomPermissionLiveData(context, permissionGroup);
                addSource(customPermissionLiveData, pkgMap -> onCustomPermissionLoaded(pkgMap));
            } else if (singlePermission) {
                Logger2.debug("PermissionAppsViewModel", "App single permission for: " + permissionGroup);
                singlePermissionLiveData = new FilteredPackagePermissionLiveData(context, permissionGroup);
                addSource(singlePermissionLiveData, pkgMap -> onSinglePermissionLoaded(pkgMap));
            } else if ("oplus.permission.PIN_SHORTCUT".equals(PermissionAppsViewModel.this.permissionGroup)) {
                pinShortcutLiveData = new InstalledPackagesLiveData(context);
                addSource(pinShortcutLiveData, pinShortcutMap -> onPinShortcutLoaded(pinShortcutMap));
            } else if (acceleration) {
                accelerationLiveData = new AccelerationStatusLoader(context, permissionGroup);
                addSource(accelerationLiveData, mConfigMap -> onAccelerationLoaded(mConfigMap));
            } else if ("oplus.permission.READ_CLIPBOARD".equals(permissionGroup)) {
                clipboardLiveData = new ClipboardAccessLiveData(context);
                addSource(clipboardLiveData, clipboardAppStateList -> onClipboardLoaded(clipboardAppStateList));
            }
        }

        /**
         * The emitted map is not used here; buildAppsPermissionGroupList reads the loader's
         * current value instead.
         */
        private void onAppsLoaded(Map<String, PermissionGroup> installedPackages) {
            performUpdate();
        }

        private void onAppPermissionLoaded(Map<String, PermissionGroup> groups) {
            if (groups == null) {
                Log.w("PermissionAppsViewModel", "error: AppsPermissionGroupLiveData found null!");
                // A null load publishes null at once and skips the rebuild; the custom-permission
                // callback below does the same.
                setValue(null);
                return;
            }

            performUpdate();
        }

        private void onCustomPermissionLoaded(Map<String, Integer> groups) {
            if (groups == null) {
                Log.w("PermissionAppsViewModel", "error: AppsCustomPermissionLiveData found null!");
                setValue(null);
                return;
            }

            performUpdate();
        }

        private void onSinglePermissionLoaded(Map<String, PermissionGroup> groups) {
            performUpdate();
        }

        private void onPinShortcutLoaded(Map<String, Integer> shortcuts) {
            pinShortcuts = shortcuts;
            performUpdate();
        }

        private void onAccelerationLoaded(Map<String, Integer> map) {
            if (map == null) {
                Log.w("PermissionAppsViewModel", "error: mAccelerationPermissionLiveData found null!");
                // Unlike the lock-screen and custom callbacks, a null acceleration map leaves the
                // last published value in place.
                return;
            }

            performUpdate();
        }

        private void onClipboardLoaded(Map<String, Integer> map) {
            performUpdate();
        }

        /**
         * Like the other add helpers, this one drops a package whose label lookup returns null, so
         * apps without a label never appear in the lists.
         */
        private void addAcceleratedItem(List<AppPermissionGroup> list, String pkg, Integer state) {
            PermissionState permissionState = AccelerationPermissionUtils2.toPermissionState(state);
            String label = PackageUtils.getAppLabel(context, pkg);
            if (label == null) {
                return;
            }

            AppPermissionGroup group = new AppPermissionGroup(context, pkg, label, "com.oplus.permission.safe.ACCELERATION",
                    permissionState,false,false);
            list.add(group);
        }

        private void addCustomPermissionItem(List<AppPermissionGroup> list, String pkg, Integer state) {
            // 0 maps to PERMS_ALLOWED and any other value to PERMS_DENIED, for example 3 becomes
            // denied; comparing with 0 unboxes state, so a null state throws NullPointerException.
            PermissionState permissionState =
                    ((state == 0) ? PermissionState.PERMS_ALLOWED : PermissionState.PERMS_DENIED);
            String label = PackageUtils.getAppLabel(context, pkg);
            if (label == null) {
                return;
            }

            AppPermissionGroup group = new AppPermissionGroup(context, pkg, label, permissionGroup,
                    permissionState,false,false);
            list.add(group);
        }

        private void addAppItem(List<AppPermissionGroup> list, String pkg, PermissionGroup pg) {
            String label = PackageUtils.getAppLabel(context, pkg);
            if (label == null) {
                return;
            }
            // The state is computed from the whole PermissionGroup, not from a single permission
            // entry.
            PermissionState curState = PackageInfoUtils.getPermissionState(context, pg);
            AppPermissionGroup group = new AppPermissionGroup(context, pkg, label, permissionGroup, pg, curState);
            list.add(group);
        }

        private void addClipboardItem(List<AppPermissionGroup> list, String pkg, Integer state) {
            String label = PackageUtils.getAppLabel(context, pkg);
            if (label == null) {
                return;
            }

            PermissionState permissionState =
                    ((state == 0) ? PermissionState.PERMS_ALLOWED : PermissionState.PERMS_DENIED);

            AppPermissionGroup group = new AppPermissionGroup(context, pkg, label, "oplus.permission.READ_CLIPBOARD",
                    permissionState, false, false);
            list.add(group);
        }

        private void addPinnedItem(List<AppPermissionGroup> list, String pkg, Integer state) {
            // 0 maps to PERMS_ALLOWED_FOREGROUND_ONLY, 2 maps to PERMS_ASK, and any other value
            // maps to PERMS_DENIED, for example 1 becomes denied.
            PermissionState status =
                    (state == 0 ? PermissionState.PERMS_ALLOWED_FOREGROUND_ONLY
                            : (state == 2 ? PermissionState.PERMS_ASK : PermissionState.PERMS_DENIED));
            String label = PackageUtils.getAppLabel(context, pkg);
            if (label == null) {
                return;
            }

            // This is the only helper shown here that passes true for both trailing flags; the
            // others pass false.
            AppPermissionGroup group = new AppPermissionGroup(context, pkg, label, "oplus.permission.PIN_SHORTCUT", status,
                    true, true);
            list.add(group);
        }

        private void addSinglePermissionItem(List<AppPermissionGroup> list, String pkg, PermissionGroup pg) {
            // Looks up the single permission named by the group string inside this app's group.
            PermissionEntry pe = pg.getPermission(permissionGroup);
            if (pe == null) {
                // A missing entry sets the value to null for this call and skips the package; the
                // packages handled after it are still added, and doUpdate then posts the full
                // list.
                setValue(null);
                Log.w("PermissionAppsViewModel", "not found permission: " + permissionGroup);
                return;
            }
            String label = PackageUtils.getAppLabel(context, pkg);
            if (label == null) {
                return;
            }
            // The state comes from the outer model's resolveState for this one entry, and the
            // entry's own name is stored as the group name.
            PermissionState status = PermissionAppsViewModel.this.resolveState(pe);
            AppPermissionGroup group = new AppPermissionGroup(context, pkg, label, pe.getName(), pg, status);
            list.add(group);
        }

        /**
         * Acceleration builder: it returns null until the loader has a value, then adds one entry
         * per package through addAcceleratedItem.
         */
        private List<AppPermissionGroup> buildAppPermissionList() {
            List<AppPermissionGroup> permissionGroupList;
            Map<String, Integer> map = accelerationLiveData.getValue();
            if (map == null) {
                return null;
            }
            permissionGroupList = new ArrayList<>();
            map.forEach((pkg, state) -> {
                addAcceleratedItem(permissionGroupList, pkg, state);
            });

            return permissionGroupList;
        }

        private List<AppPermissionGroup> buildAppList() {
            Map<String, PermissionGroup> appMap;
            List<AppPermissionGroup> permissionGroupList;
            appMap = appPermissionLiveData.getValue();
            if (appMap == null) {
                return null;
            }

            permissionGroupList = new ArrayList<>();
            // Does the same work as addAppItem inline, and also skips map entries whose
            // PermissionGroup is null.
            for (String pkg : appMap.keySet()) {
                PermissionGroup pg = appMap.get(pkg);
                if (pg == null) {
                    continue;
                }

                String label = PackageUtils.getAppLabel(context, pkg);
                if (label == null) {
                    continue;
                }

                PermissionState curState = PackageInfoUtils.getPermissionState(context, pg);
                AppPermissionGroup group = new AppPermissionGroup(context, pkg, label, permissionGroup, pg, curState);
                permissionGroupList.add(group);
            }

            return permissionGroupList;
        }

        private List<AppPermissionGroup> buildCustomPermissionList() {
            Map<String, Integer> map = customPermissionLiveData.getValue();
            List<AppPermissionGroup> permissionGroupList;
            if (map == null) {
                return null;
            }

            permissionGroupList = new ArrayList<>();
            map.forEach((pkg, state) -> {
                addCustomPermissionItem(permissionGroupList, pkg, state);
            });

            return permissionGroupList;
        }

        private List<AppPermissionGroup> buildAppsPermissionGroupList() {
            // This builder has no null check before forEach; it relies on onAppsLoaded having
            // fired after the loader delivered a map.
            Map<String, PermissionGroup> appMap = appsLiveData.getValue();
            List<AppPermissionGroup> permissionGroupList;
            permissionGroupList = new ArrayList<>();

            appMap.forEach((pkg, pg) -> {
                addAppItem(permissionGroupList, pkg, pg);
            });

            return permissionGroupList;
        }

        private List<AppPermissionGroup> buildClipboardList() {
            List<AppPermissionGroup> clipboardGroups;
            Map<String, Integer> clipboardMap = clipboardLiveData.getValue();
            if (clipboardMap == null) {
                return null;
            }

            clipboardGroups = new ArrayList<>();
            clipboardMap.forEach((pkg, state) -> {
                addClipboardItem(clipboardGroups, pkg, state);
            });

            return clipboardGroups;
        }

        private List<AppPermissionGroup> buildPinShortcutList() {
            if (pinShortcuts == null) {
                return null;
            }

            List<AppPermissionGroup> list = new ArrayList<AppPermissionGroup>();
            pinShortcuts.forEach((pkg, state) -> {
                addPinnedItem(list, pkg, state);
            });

            return list;
        }

        private List<AppPermissionGroup> buildSinglePermissionList() {
            // Entries are added through addSinglePermissionItem, which can also set the live data
            // to null along the way.
            Map<String, PermissionGroup> appMap = singlePermissionLiveData.getValue();
            List<AppPermissionGroup> permissionGroupList = new ArrayList<>();
            appMap.forEach((pkg, pg) -> {
                addSinglePermissionItem(permissionGroupList, pkg, pg);
            });

            return permissionGroupList;
        }

        @Override
        public void doUpdate() {
            List<AppPermissionGroup> groups = null;

            if ("android.permission-group.READ_APPLIST".equals(permissionGroup)) {
                groups = buildAppsPermissionGroupList();
            } else if (lockScreenGroup) {
                groups = buildAppList();
            } else if (customPermission) {
                groups = buildCustomPermissionList();
            } else if (singlePermission) {
                groups = buildSinglePermissionList();
            } else if ("oplus.permission.PIN_SHORTCUT".equals(permissionGroup)) {
                groups = buildPinShortcutList();
            } else if (acceleration) {
                groups = buildAppPermissionList();
            } else if ("oplus.permission.READ_CLIPBOARD".equals(permissionGroup)) {
                groups = buildClipboardList();
            }

            // A null list, because the loader has not delivered yet or no branch matched, posts
            // null instead of an empty map.
            if (groups == null) {
                postResult(null);
                return;
            }

            // Every filter key is put in, even when its list ends up empty, so observers can read
            // any PermissionFilterType without a null check.
            Map<PermissionFilterType, List<AppPermissionGroup>> map = new ArrayMap<>();
            List<AppPermissionGroup> filteredList = new ArrayList<>();
            List<AppPermissionGroup> deniedList = new ArrayList<>();
            List<AppPermissionGroup> allowedList = new ArrayList<>();
            List<AppPermissionGroup> allowedForegroundList = new ArrayList<>();
            List<AppPermissionGroup> askList = new ArrayList<>();
            List<AppPermissionGroup> deniedForegroundList = new ArrayList<>();
            List<AppPermissionGroup> allowedCalendarList = new ArrayList<>();

            map.put(PermissionFilterType.TYPE_ALL, filteredList);
            map.put(PermissionFilterType.TYPE_DENIED, deniedList);
            map.put(PermissionFilterType.TYPE_ALLOW, allowedList);
            map.put(PermissionFilterType.TYPE_FOREGROUND_ONLY, allowedForegroundList);
            map.put(PermissionFilterType.TYPE_ASK, askList);
            map.put(PermissionFilterType.TYPE_DENY_ONLY_FOREGROUND, deniedForegroundList);
            map.put(PermissionFilterType.TYPE_WRITE_CALENDAR_ONLY, allowedCalendarList);

            // Each app goes into TYPE_ALL and into at most one other bucket; a state that matches
            // none of the branches below appears only under TYPE_ALL. For example, one DENIED app
            // and one ASK app give TYPE_ALL 2 entries, TYPE_DENIED 1 and TYPE_ASK 1.
            for (AppPermissionGroup g : groups) {
                PermissionState state = g.getState();
                filteredList.add(g);

                if (state == PermissionState.PERMS_DENIED) {
                    deniedList.add(g);
                } else if (state == PermissionState.PERMS_ALLOWED_FOREGROUND_ONLY) {
                    allowedForegroundList.add(g);
                } else if (state == PermissionState.PERMS_DENIED_ONLY_FOREGROUND) {
                    deniedForegroundList.add(g);
                } else if (state == PermissionState.PERMS_ALLOWED || state == PermissionState.PERMS_ALLOWED_ALWAYS) {
                    // Allowed apps are split: those with calendarAllowedAll go only to
                    // TYPE_WRITE_CALENDAR_ONLY, the rest only to TYPE_ALLOW.
                    if (g.calendarAllowedAll) {
                        allowedCalendarList.add(g);
                    } else {
                        allowedList.add(g);
                    }
                } else if (state == PermissionState.PERMS_ASK || state == PermissionState.PERMS_ONETIME) {
                    askList.add(g);
                }
            }

            postResult(map);
        }
    }

    /**
     * Reason 129 grants the permission, reason 266 re-applies the state, and any other reason does
     * nothing.
     */
    @Override
    public void onAllowed(String pkgName, int reason) {
        Map<String, PermissionGroup>  pkgMap = null;
        PermissionGroup pg;
        // Only the lock-screen loader is consulted, so for every other group pkgMap stays null and
        // this callback does nothing.
        if (appPermissionLiveData != null) {
            pkgMap = appPermissionLiveData.getValue();
        }

        if (pkgMap != null) {
            pg = pkgMap.get(pkgName);
            if (pg != null) {
                if (reason == 129) {
                    // The package name is taken from the group's PackageInfo, not from pkgName,
                    // although the group was looked up by pkgName.
                    PackageInfoUtils.grantPermissions(context, pg.getPackageInfo().packageName, false, pg);
                } else if (reason == 266) {
                    PackageInfoUtils.setPermissionState(context, pg.getPackageInfo().packageName, false,
                            false, false, pg);
                }
            }

        }
    }

    @Override
    public void onAllowedWithOptions(String pkgName, int reason, boolean isForegroundOnly, boolean alwaysAllowCalendar) {
        Map<String, PermissionGroup>  pkgMap = null;
        PermissionGroup pg;
        if (appPermissionLiveData != null) {
            pkgMap = appPermissionLiveData.getValue();
        }
        if (pkgMap != null) {
            pg = pkgMap.get(pkgName);
            if (pg != null) {
                // Foreground-only is applied only when reason is 10: reason 10 with
                // isForegroundOnly true gives true, while reason 11 with true gives false.
                boolean foregroundOnly = reason == 10 && isForegroundOnly;
                PackageInfoUtils.setPermissionState(context, pg.getPackageInfo().packageName, false,
                        foregroundOnly, false, pg);
                // After its state is written, the group is marked hidden.
                pg.hidden = true;
            }
        }
    }


    @Override
    public void onCancel() {
        // nothing
    }

    public MutableLiveData<List<AppEntry>> getAppListLiveData() {
        return appListLiveData;
    }

    /**
     * The summary source is built on first request with the group string and then shared by every
     * later caller.
     */
    public LiveData<PermissionsState> getSummaryLiveData() {
        if (summaryLiveData == null) {
            summaryLiveData = new SensorPrivacyLiveData(context, permissionGroup);
        }

        return summaryLiveData;
    }

    public MutableLiveData<Map<String, Preference>> getPreferenceLiveData() {
        return preferenceLiveData;
    }

    /**
     * Each call builds a new source, which re-runs the loader selection and resets the group-kind
     * flags.
     */
    public ValueTrackingLiveData<Map<PermissionFilterType, List<AppPermissionGroup>>> loadPermissionApps() {
        liveData = new PermissionAppsLiveData(context, permissionGroup);

        // Cached icons are dropped when the mode has changed since the last load.
        boolean isOn = DarkModeUtils.isDarkMode(context);
        if (isOn != sensorPrivacy) {
            // Flipping the value is the same as assigning isOn here, because the branch runs only
            // when the two differ.
            sensorPrivacy = !sensorPrivacy;
            IconCache.getInstance().clearCache();
        }

        return liveData;
    }

    /**
     * interceptWindow is set later, in onServiceConnected, so lock-screen closes issued before the
     * connection completes leave the intercept state untouched.
     */
    public void bindInterceptService() {
        if (interceptWindow == null) {
            Intent intent = new Intent(context, LockScreenInterceptService.class);
            try {
                context.bindService(intent, serviceConnection, 1);
            } catch (Exception e) {
                Log.e("PermissionAppsViewModel", "onStart: bindService fail", e);
            }
        }
    }

    public void unbindInterceptService() {
        if (interceptWindow != null) {
            try {
                // The field is cleared here because onServiceDisconnected is not called when the
                // client unbinds itself, only when the connection is lost.
                context.unbindService(serviceConnection);
                interceptWindow = null;
            } catch (Exception e) {
                Log.e("PermissionAppsViewModel", "onPause: unbindService fail.", e);
            }
        }
    }

    public void setAppList(List<AppEntry> list) {
        appListLiveData.setValue(list);
    }

    /**
     * Writes the inverse of enabled to the sensor privacy manager: enabled true sets privacy to
     * false. Groups for which getRtlBlockedResId returns -1 are left unchanged.
     */
    @SuppressLint("MissingPermission")
    public void setSensorPrivacy(boolean enabled) {
        boolean disabled = !enabled;
        SensorPrivacyManager manager = context.getSystemService(SensorPrivacyManager.class);

        int sensor = PermissionIntentUtils.getRtlBlockedResId(permissionGroup);
        if (sensor != -1) {
            manager.setSensorPrivacy(sensor, disabled);
        }
    }

    public void setPreferences(Map<String, Preference> map) {
        preferenceLiveData.setValue(map);
    }

    /**
     * Drops all cached icons and stops the app-list loader from watching; the other loaders are
     * not stopped here.
     */
    @Override
    protected void onCleared() {
        super.onCleared();
        IconCache cache = IconCache.getInstance();
        cache.clearCache();

        InstalledAppsPermLiveData pl = appsLiveData;
        if (pl != null) {
            appsLiveData.stopWatching();
        }
    }

    /**
     * Hands the three constructor arguments to each new view model; create ignores modelClass and
     * casts the result to T.
     */
    public static class PermissionAppsViewModelFactory implements ViewModelProvider.Factory {

        private Context context;
        private String permissionGroup;
        private int userId;

        public PermissionAppsViewModelFactory(Context context, String permissionGroup, int userId) {
            this.context = context;
            this.permissionGroup = permissionGroup;
            this.userId = userId;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            return (T) new PermissionAppsViewModel(context, permissionGroup, userId);
        }
    }

    /**
     * Bulk reset for the current group, dispatched in the same order as doUpdate. It reads the
     * loader's current value, so loadPermissionApps must have run and that loader must hold data.
     */
    public void refreshPermissionState() {
        PermissionAppsViewModel self = this;

        if ("android.permission-group.READ_APPLIST".equals(permissionGroup)) {
            appsLiveData.getValue().forEach((pkg, pg) -> {
                self.setAppState(pkg, pg);
            });
        } else if (lockScreenGroup) {
            // The lock-screen branch is the only one here that checks for a missing loader or
            // value before using it.
            Map<String, PermissionGroup> map = appPermissionLiveData == null ? null : appPermissionLiveData.getValue();
            ArrayList<String> closedPkgs = new ArrayList<>();

            if (map != null) {
                map.forEach((pkg, pg) -> {
                    closeLockScreenPackage(closedPkgs, pkg, pg);
                });

                // The statistics report is sent only when at least one package was closed;
                // String.valueOf formats the list in the form "[a, b]".
                if (!closedPkgs.isEmpty()) {
                    InterceptStatistics.reportSettingChanged(context, String.valueOf(closedPkgs), false, 2);
                }
            }
        } else if (acceleration) {
            // Each acceleration package is updated with the same arguments, and a single change
            // notice follows for the last key visited. For example, with keys a then b, it updates
            // a and b and then notifies b.
            String lastPkg = null;
            Iterator<String> iterator = accelerationLiveData.getValue().keySet().iterator();
            while (iterator.hasNext()) {
                lastPkg = iterator.next();
                AccelerationSettingsManger.getInstance().onSettingsUpdated(lastPkg, 1, true, false);
            }
            AccelerationSettingsManger.getInstance().notifyPackageChanged(lastPkg);
        } else if ("oplus.permission.READ_CLIPBOARD".equals(permissionGroup)) {
            clipboardLiveData.getValue().forEach((pkg, targetState) -> {
                self.setClipboardPermission(pkg, targetState);
            });
        } else if ("oplus.permission.PIN_SHORTCUT".equals(permissionGroup)) {
            // For pin shortcuts and custom permissions, no state is changed here; an event is
            // recorded with the whole package set and false.
            EventRecorder.recordEvent(context, pinShortcutLiveData.getValue().keySet(), "oplus.permission.PIN_SHORTCUT", false);
        } else if (customPermission) {
            EventRecorder.recordEvent(context, customPermissionLiveData.getValue().keySet(), permissionGroup, false);
        } else if (singlePermission) {
            singlePermissionLiveData.getValue().forEach((pkg, pg) -> {
                self.setSinglePermissionState(pkg, pg);
            });
        }
    }
}

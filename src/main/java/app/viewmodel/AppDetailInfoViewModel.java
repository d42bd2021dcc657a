/*
 * Serves a permission detail screen for one package: which sensitive permissions are controlled
 * and which permission groups are granted. It also offers actions that lift or reset control,
 * uninstall the app and purge block records. Each pair list is built on its first request from
 * ControlledAppInfoManager or PrivacyProtectUtils and cached in a field. The risk state is fetched
 * on the PermissionInfoHandler and delivered through permissionLiveData. The factory forwards the
 * context, package name and source tag to the constructor.
 */
package app.viewmodel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Pair;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import pritenix.FeatureFlags;

import app.permission4.PermissionTables;
import app.permission4.PrivacyProtectUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.blockrecord.BlockRecordingDataPump;
import app.blockrecord.ControlledAppInfoManager;

import app.permission5.PermissionStatusResolver;

import appinfo.AppState;

import permission.ui.PermissionInfoHandler;

import app.log.Logger2;

public class AppDetailInfoViewModel extends PermissionStatusResolver {
    private final Context context;
    private final String packageName;
    private final String sourceTag;
    private List<Pair<Integer, Integer>> blockedPairs;
    private ArrayList<Pair<Integer, Integer>> allowedPairs;
    private MutableLiveData<AppState> permissionLiveData;

    public AppDetailInfoViewModel(Context context, String packageName, String sourceTag) {
        this.packageName = packageName;
        this.context = context;
        this.sourceTag = sourceTag;
    }

    /**
     * Reads this package's permission-state bitmask, using 0 when the map has no entry; then no
     * group bit is set and the list ends empty. Each short name whose group bit is set adds its
     * privacyGroupMap pair, in the order getShortNames returns the names.
     */
    private void loadAllowedPairs() {
        int opPermState = PrivacyProtectUtils.getPermissionStates(this.context, this.packageName).getOrDefault(this.packageName, 0);
        this.allowedPairs = new ArrayList<>();
        for (String shortName : PermissionTables.getShortNames()) {
            // When the write_calendar_only switch is on, the calendar group is skipped entirely;
            // with the switch off, every short name is tested.
            if (!FeatureFlags.PermissionSwitchRegistry.getSwitch("write_calendar_only").isEnabled(this.context) || !TextUtils.equals(shortName, "calendar")) {
                if (PrivacyProtectUtils.isPermissionGroupBitSet(shortName, opPermState)) {
                    Pair<Integer, Integer> permPair = ControlledAppInfoManager.privacyGroupMap.get(shortName);
                    this.allowedPairs.add(permPair);
                }
            }
        }
    }

    /**
     * Maps each controlled permission to its sensitivePermissionMap pair, then walks that map's
     * keys, so the result follows the map's iteration order rather than the order of the
     * controlled list. Duplicates collapse in the map. A controlled permission absent from
     * sensitivePermissionMap maps to null and is dropped: for example, controlled [A, X] with only
     * A known yields just A's pair. A null controlled list gives an empty result.
     */
    private void loadPermissionPairs() {
        Map<String, Pair<Integer, Integer>> blockedPerms = new HashMap<>();
        List<String> perms = ControlledAppInfoManager.getControlledPermissions(this.context, this.packageName);
        if (perms != null) {
            for (String perm : perms) {
                blockedPerms.put(perm, ControlledAppInfoManager.sensitivePermissionMap.get(perm));
            }
        }
        this.blockedPairs = new ArrayList<>();
        for (String perm2 : ControlledAppInfoManager.sensitivePermissionMap.keySet()) {
            Pair<Integer, Integer> permPair = blockedPerms.get(perm2);
            if (permPair != null) {
                this.blockedPairs.add(permPair);
            }
        }
    }

    /**
     * Runs on the PermissionInfoHandler and posts this package's risk state, or null when the map
     * has no entry for it.
     */
    private void refreshPermissionData() {
        Set<String> packageNames = new HashSet<>();
        packageNames.add(this.packageName);
        Map<String, AppState> appStateMap = ControlledAppInfoManager.getRiskApps(this.context, packageNames, false);
        this.permissionLiveData.postValue(appStateMap.get(this.packageName));
    }

    public static class AppDetailInfoFactory implements ViewModelProvider.Factory {
        private final Context context;
        private final String packageName;
        private final String sourceTag;

        public AppDetailInfoFactory(Context context, String packageName, String sourceTag) {
            this.packageName = packageName;
            this.context = context;
            this.sourceTag = sourceTag;
        }

        /**
         * Ignores modelClass and always builds an AppDetailInfoViewModel from the stored
         * arguments.
         */
        @Override // androidx.lifecycle.ViewModelProvider.Factory
        public <T extends ViewModel> T create(Class<T> modelClass) {
            return (T) new AppDetailInfoViewModel(this.context, this.packageName, this.sourceTag);
        }
    }

    /**
     * Reloads whenever the cached list is null or empty, so a package with no controlled
     * permissions is queried again on each call.
     */
    public List<Pair<Integer, Integer>> getPermissionPairs() {
        List<Pair<Integer, Integer>> list = this.blockedPairs;
        if (list == null || list.isEmpty()) {
            loadPermissionPairs();
        }
        return this.blockedPairs;
    }

    /**
     * Follows the same caching rule as getPermissionPairs: an empty result is recomputed on every
     * call.
     */
    public ArrayList<Pair<Integer, Integer>> getAllowedPermissionPairs() {
        ArrayList<Pair<Integer, Integer>> arrayList = this.allowedPairs;
        if (arrayList == null || arrayList.isEmpty()) {
            loadAllowedPairs();
        }
        return this.allowedPairs;
    }

    public MutableLiveData<AppState> getPermissionLiveData() {
        if (this.permissionLiveData == null) {
            this.permissionLiveData = new MutableLiveData<>();
        }
        return this.permissionLiveData;
    }

    /**
     * Works on the passed context and package, not on the fields, so it can act on any package.
     */
    public void clearPermissions(Context context2, String packageName2) {
        ControlledAppInfoManager.liftControl(context2, packageName2);
    }

    /**
     * Creates the holder before queuing, so refreshPermissionData never posts to a null field.
     */
    public void refreshPermissionsAsync() {
        if (this.permissionLiveData == null) {
            this.permissionLiveData = new MutableLiveData<>();
        }
        PermissionInfoHandler.getInstance().post(() -> refreshPermissionData());
    }

    /**
     * Hands setControlledApps a single entry for the given package whose permission list is null;
     * the fields are not used.
     */
    public void resetPermissions(Context context2, String packageName2) {
        HashMap<String, List<String>> controlledPermissions = new HashMap<>();
        controlledPermissions.put(packageName2, null);
        ControlledAppInfoManager.setControlledApps(context2, controlledPermissions);
    }

    /**
     * Requests uninstall of this package and reports the result to the observer. Returns false
     * when the lookup gives null and true once deletion is requested. It also returns true, after
     * logging, when the package is not found.
     */
    @SuppressLint({"MissingPermission"})
    public boolean silentRemove(IPackageDeleteObserver observer) {
        PackageManager pm = this.context.getPackageManager();
        try {
            // 8192 also matches packages that are no longer installed
            PackageInfo packageInfo = pm.getPackageInfo(this.packageName, PackageManager.PackageInfoFlags.of(8192L));
            if (packageInfo == null) {
                return false;
            }
            pm.deletePackage(this.packageName, observer, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Logger2.error("AppDetailInfoViewModel", "silentRemove NameNotFoundException = " + e.getMessage());
            return true;
        }
    }

    /**
     * filterRecordsAsync takes only the context, so the purge is not limited to this package.
     */
    public void washRecords() {
        Logger2.debug("AppDetailInfoViewModel", "wash block recording datas");
        BlockRecordingDataPump.filterRecordsAsync(this.context);
    }
}

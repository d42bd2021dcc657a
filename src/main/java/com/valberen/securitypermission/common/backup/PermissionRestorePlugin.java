/*
 * Restores permission, privacy and related security settings from a backup folder, as a plugin
 * driven by a backup/restore host. onCreate stores the context and config and fixes the progress
 * total at one. onPrepare reads the backup files under the restore root into per-user and
 * per-feature fields, and onRestore later applies that state in one pass and reports progress.
 * onPause, onContinue and onCancel share mPauseLock and two flags with onRestore, which waits at
 * the start of its pass while paused. Old-format per-user permission lists are sent to
 * PermissionService by intent, while new-format entries are applied directly through
 * PermissionBackupUtils.
 */
package com.valberen.securitypermission.common.backup;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.ArrayMap;
import android.util.Pair;
import android.util.SparseArray;

import permission3.AccelerationPermissionUtils;
import com.oplus.backup.sdk.common.host.BREngineConfig;
import com.oplus.backup.sdk.component.BRPluginHandler;
import com.oplus.backup.sdk.component.plugin.RestorePlugin;
import com.oplus.backup.sdk.host.listener.ProgressHelper;
import com.valberen.securitypermission.permission.PermissionService;
import control.AppControlCenterUtils;
import pritenix.FeatureFlags;
import app.whitelist2.LockScreenAppRegistry;
import app.log.Logger2;
import recommend.RecommendWhiteBackup;
import permission.PermissionEntry;
import app.privacy.PrivacyEntry;
import app.privacy.PrivacyUpdateManager;
import app.permission4.PrivacyProtectUtils;
import app.screenshare.ScreenShareProtectBackup;
import app.systemalert.SystemAlertUtils;
import app.util.PackageUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class PermissionRestorePlugin extends RestorePlugin {
    private static final String LOG_DOES_NOT_EXIST = " does not exist";
    private static final String LOG_ON_PREPARE = "onPrepare: ";
    private static final String TAG = "PermissionRestore";
    /**
     * Progress numerator. onRestore sets it to mMaxCount after its single pass, which ends its
     * loop and also supplies the count that onDestroy reports.
     */
    private int mCompletedCount;
    private Context mContext;
    /**
     * Cancel and pause flags are written by the host callbacks and read by onRestore. onCancel
     * also clears the pause flag so that a waiting restore wakes up.
     */
    private boolean mIsCancel;
    private boolean mIsPause;
    /**
     * Progress total, fixed at 1 by getMaxCount in onCreate. onRestore does nothing when it is not
     * positive.
     */
    private int mMaxCount;
    /**
     * Source device's Android version. Every getBackupFilePath call refreshes it, and updateItem
     * forwards it to PermissionService.
     */
    private String mOldPhoneAndroidVersion;
    /**
     * Privacy backup keyed either by a switch name or by a package name. onRestore routes each key
     * according to which kind it is.
     */
    private Map<String, PrivacyEntry> mPrivacyDataMap;
    /**
     * Read in onPrepare only while the recommend_ignored switch is enabled, and left unassigned
     * otherwise.
     */
    private Map<Pair<String, Integer>, Set<String>> mRecommednWhiteDataMap;
    private BREngineConfig mRestoreConfig;
    /**
     * Read in onPrepare only while the screen_share_protect switch is enabled, and left unassigned
     * otherwise.
     */
    private Map<String, Boolean> mScreenShareProtectDataMap;
    /**
     * Starts empty so onRestore still has a map to prune and apply when no alert config file is
     * found. onPrepare replaces it only when it gets a non-null descriptor.
     */
    private Map<String, Integer> mSystemAlertMap = new HashMap<>();
    /**
     * Old-format permission lists keyed by user id (0 or 999). Each list is sent to
     * PermissionService as one batch.
     */
    private SparseArray<ArrayList<PermissionBackupInfo>> mPermissionDataUserMap = new SparseArray<>();

    /**
     * New-format data per user id, mapping each package name to its permission entries.
     * setAllAppsAffectPermissions applies it.
     */
    private SparseArray<ArrayMap<String, ArrayList<PermissionEntry>>> mAllUsersAllAppsAllPermissions = new SparseArray<>();

    /**
     * Monitor that onRestore waits on while paused and that onContinue and onCancel notify.
     */
    private Object mPauseLock = new Object();

    /**
     * Builds the info folder path under the restore root. As a side effect it re-reads the old
     * phone's Android version from the config, so the calls made in onPrepare set the version that
     * updateItem later puts in its intent.
     */
    private String getBackupFilePath(Bundle data) {
        String path = this.mRestoreConfig.getRestoreRootPath() + File.separator + PermissionBackupUtils.FOLDER_INFO;
        this.mOldPhoneAndroidVersion = this.mRestoreConfig.getOldPhoneAndroidVersion();
        Logger2.info(TAG, "OldPhoneAndroidVersion:" + this.mOldPhoneAndroidVersion);

        return path;
    }

    /**
     * One progress unit stands for the whole restore, so progress is reported as 0 of 1 or 1 of 1.
     */
    private int getMaxCount() {
        return 1;
    }

    /**
     * Applies everything in one pass, in this order: old-format lists, new-format entries, privacy
     * switches, alert settings, control-center data, screen-share switches and the recommendation
     * whitelist, then progress. Because the pass sets mCompletedCount to mMaxCount, the loop body
     * runs at most once. The cancel flag is checked only in the loop condition, before the pause
     * wait.
     */
    @Override
    public void onRestore(Bundle data) {
        if (this.mMaxCount > 0) {
            while (!this.mIsCancel && this.mCompletedCount < this.mMaxCount) {
                synchronized (this.mPauseLock) {
                    // The flag is re-checked after every wake-up. A spurious wake-up or a
                    // swallowed interrupt therefore goes back to waiting until onContinue or
                    // onCancel clears mIsPause.
                    while (this.mIsPause) {
                        try {
                            Logger2.d(TAG, "onPause: wait lock here");
                            this.mPauseLock.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }
                int checkUserId = 0;
                // Null or empty lists are skipped. The others are handed off per user, and their
                // processing happens outside this thread.
                for (int i = 0; i < this.mPermissionDataUserMap.size(); i++) {
                    checkUserId = this.mPermissionDataUserMap.keyAt(i);
                    ArrayList<PermissionBackupInfo> mBackupInfoList = this.mPermissionDataUserMap.get(checkUserId);
                    if (mBackupInfoList != null && !mBackupInfoList.isEmpty()) {
                        Logger2.d(TAG, "onRestore: userId=" + checkUserId);
                        updateItem(mBackupInfoList, checkUserId);
                    }
                }
                // New-format entries for each user id found in onPrepare are applied synchronously
                // here.
                for (int i = 0; i < this.mAllUsersAllAppsAllPermissions.size(); i++) {
                    int userId = this.mAllUsersAllAppsAllPermissions.keyAt(i);
                    setAllAppsAffectPermissions(userId);
                }

                if (this.mPrivacyDataMap != null && !this.mPrivacyDataMap.isEmpty()) {
                    // Current protection states are cleared only when there is privacy data to
                    // restore, and before any key below is applied.
                    PrivacyProtectUtils.clearAllStates(this.mContext);
                    Set<Map.Entry<String, PrivacyEntry>> entries = this.mPrivacyDataMap.entrySet();
                    HashMap<String, String> names = LockScreenAppRegistry.getPermissionLabels();
                    // Installed package names are gathered once, so each privacy key can be tested
                    // as a package with a set lookup.
                    List<PackageInfo> installedList = this.mContext.getPackageManager().getInstalledPackages(0);
                    Set<String> installedPkgSet = new LinkedHashSet<>();
                    for (PackageInfo pkg : installedList) {
                        installedPkgSet.add(pkg.packageName);
                    }
                    PrivacyEntry entry;
                    // Each key is matched against the fixed switch names first and only then
                    // tested as an installed package. A key that matches neither is ignored.
                    // Switch values are the entry's bits narrowed to int.
                    for (Map.Entry<String, PrivacyEntry> se : entries) {
                        String key = se.getKey();
                        if ("collect_permission_switch".equals(key)) {
                            entry = this.mPrivacyDataMap.get(key);
                            if (entry != null) {
                                int bits = (int) entry.getBits();
                                Settings.Global.putInt(this.mContext.getContentResolver(), "perm_recommend_on", bits);
                            }
                        } else if ("clipboard_notify_switch".equals(key)) {
                            entry = this.mPrivacyDataMap.get(key);
                            if (entry != null) {
                                int bits = (int) entry.getBits();
                                Settings.Global.putInt(this.mContext.getContentResolver(), "oplus_clipboard_access_toast_enabled", bits);
                            }
                        } else if (LockScreenAppRegistry.permissionNames.contains(key)) {
                            entry = this.mPrivacyDataMap.get(key);
                            if (entry != null) {
                                int bits = (int) entry.getBits();
                                // The System settings key is the registry label plus a suffix: for
                                // example, label L gives the key L_record.
                                String setkey = names.get(key) + "_record";
                                Settings.System.putInt(this.mContext.getContentResolver(), setkey, bits);
                            }
                        } else if (FeatureFlags.isClipboardAiProtect()
                                && "clipboard_ai_smart_protection_switch".equals(key)) {
                            entry = this.mPrivacyDataMap.get(key);
                            if (entry != null) {
                                int bits = (int) entry.getBits();
                                Settings.Secure.putInt(this.mContext.getContentResolver(), "clipboard_ai_smart_protection", bits);
                            }
                        } else if (installedPkgSet.contains(key)) {
                            // Only packages installed on this device are refreshed, so privacy
                            // entries for absent packages have no effect. The whole map is passed
                            // along with the key.
                            PrivacyUpdateManager.refreshProtectState(this.mContext, this.mPrivacyDataMap, key);
                        }
                    }
                }

                // Uses the alert config read in onPrepare, or the empty default map when none was
                // read.
                SystemAlertUtils.pruneAndApply(mSystemAlertMap, mContext);

                // This alert user config is opened at restore time rather than in onPrepare. A
                // null descriptor only logs and skips it.
                String filepath = getBackupFilePath(data) + File.separator + "systemalert/system_alert_user_config.xml";
                FileDescriptor fileDescriptor = getFileDescriptor(filepath);
                if (fileDescriptor != null) {
                    SystemAlertUtils.restoreUserConfig(mContext, fileDescriptor);
                    Logger2.d(TAG, "onRestore: " + filepath);
                } else {
                    Logger2.d(TAG, filepath + LOG_DOES_NOT_EXIST);
                }
                // Control-center data is also opened here, read-only. When the descriptor is null,
                // the step is skipped and the restore goes on.
                String filepath2 = getBackupFilePath(data) + File.separator + "app_control_center.xml";
                FileDescriptor fileDescriptor2 = getFileDescriptor(filepath2, ParcelFileDescriptor.MODE_READ_ONLY);
                if (fileDescriptor2 != null) {
                    Logger2.d(TAG, "start restore app control center data");
                    AppControlCenterUtils.restoreControlCenter(this.mContext, fileDescriptor2);
                } else {
                    Logger2.d(TAG, filepath2 + LOG_DOES_NOT_EXIST);
                }
                ScreenShareProtectBackup.restoreSwitches(this.mContext, this.mScreenShareProtectDataMap);
                RecommendWhiteBackup.applyWhiteList(this.mContext, this.mRecommednWhiteDataMap, "add");
                // Marking the one unit complete ends the while loop. The bundle then reports 1 of
                // 1 to the host.
                this.mCompletedCount = this.mMaxCount;
                Bundle restoreProgress = new Bundle();
                ProgressHelper.putMaxCount(restoreProgress, this.mMaxCount);
                ProgressHelper.putCompletedCount(restoreProgress, this.mCompletedCount);
                getPluginHandler().updateProgress(restoreProgress);
                Logger2.d(TAG, "onRestore: " + restoreProgress);
            }
        }
    }

    /**
     * Applies new-format entries for one user. User 999 gets a context created for that user, and
     * every other id uses the plugin's context. A package is applied only if it is installed, has
     * an app id in the application range, and, when it is a system app outside the launcher list,
     * has metadata backup_permissions set to true.
     */
    private void setAllAppsAffectPermissions(int userId) {
        ArrayMap<String, ArrayList<PermissionEntry>> dataAllApps = this.mAllUsersAllAppsAllPermissions.get(userId);
        if (dataAllApps == null || dataAllApps.isEmpty()) {
            return;
        }
        Logger2.d(TAG, "onRestore: userId=" + userId);
        Context userContext = this.mContext;
        if (userId == 999) {
            userContext = userContext.createContextAsUser(UserHandle.of(userId), 0);
        }
        ArrayList<String> launcherWhiteList = PackageUtils.getLauncherPackages(userContext, null);
        final String source = mRestoreConfig.getSource();
        List<PackageInfo> availablePkgs = userContext.getPackageManager().getInstalledPackages(134221952);
        // When a package name appears twice, the merge function keeps the later PackageInfo
        // instead of toMap throwing IllegalStateException.
        Map<String, PackageInfo> availablePkgMap = availablePkgs.stream().collect(Collectors.toMap(pkg -> pkg.packageName, pkg -> pkg, (pk1, pk2) -> pk2));
        for (String packageName : dataAllApps.keySet()) {
            // This package is skipped only for a CloudBackupRestore source, while the package
            // checked next is skipped for every source.
            if ("CloudBackupRestore".equals(source) && "com.heytap.cloud".equals(packageName)) {
                continue;
            }
            if ("com.coloros.backuprestore".equals(packageName)) {
                continue;
            }
            final PackageInfo info = availablePkgMap.get(packageName);
            if (info == null || info.applicationInfo == null) {
                continue;
            }
            // getAppId drops the user part of the uid. For example, uid 99910123 under user 999
            // gives app id 10123, the same value the app has under user 0.
            int appId = UserHandle.getAppId(info.applicationInfo.uid);
            // App ids below Process.FIRST_APPLICATION_UID are platform uids, and they are never
            // restored.
            if (appId < Process.FIRST_APPLICATION_UID) {
                continue;
            }
            // System apps on the launcher list always pass this check. Any other system app passes
            // only when its metadata exists and has backup_permissions set to true; otherwise it
            // is skipped.
            if (info.applicationInfo.isSystemApp() && !launcherWhiteList.contains(info.packageName)) {
                if (info.applicationInfo.metaData == null || !info.applicationInfo.metaData.getBoolean("backup_permissions")) {
                    continue;
                }
                Logger2.d(TAG, "SYS_NO_ICON" + " pkg: " + packageName + " will restore for metadata correct");
            }

            PermissionBackupUtils.setAffectPermissions(userContext, info, dataAllApps.get(packageName));
        }
        // Runs once after the loop, with the full installed list and all backed-up entries,
        // including packages the loop skipped.
        AccelerationPermissionUtils.loadGroups(userContext, availablePkgs, dataAllApps);
    }

    /**
     * Packs one user's old-format list, the source Android version and the user id into an intent
     * for PermissionService. startService returns at once, so onRestore does not wait for the list
     * to be applied.
     */
    private void updateItem(final ArrayList<PermissionBackupInfo> mBackupInfoList, final int userId) {
        Intent intent = new Intent(this.mContext, PermissionService.class);
        intent.setAction("action.FORCE_UPDATE_ITEM");
        intent.putExtra("extra.android_os_version", this.mOldPhoneAndroidVersion);
        intent.putExtra("extra.PACKAGE_USER_ID", userId);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("backup_permissions", mBackupInfoList);
        intent.putExtras(bundle);
        this.mContext.startService(intent);
    }

    @Override
    public void onCancel(Bundle data) {
        // Clearing the pause flag as well lets a paused onRestore leave its wait loop. notifyAll
        // runs inside the monitor, as Object.notifyAll requires.
        this.mIsCancel = true;
        this.mIsPause = false;
        synchronized (this.mPauseLock) {
            this.mPauseLock.notifyAll();
            Logger2.d(TAG, "onCancel: mLock.notifyAll()");
        }
    }

    @Override
    public void onContinue(Bundle data) {
        // The flag is cleared before notifying, so a woken onRestore sees false and stops waiting.
        this.mIsPause = false;
        synchronized (this.mPauseLock) {
            this.mPauseLock.notifyAll();
            Logger2.d(TAG, "onContinue: mPauseLock.notifyAll()");
        }
    }

    @Override
    public void onCreate(Context context, BRPluginHandler manager, BREngineConfig config) {
        // Must run before onPrepare and onRestore, because both read the context, config and
        // progress total set here.
        super.onCreate(context, manager, config);
        this.mContext = context;
        this.mMaxCount = getMaxCount();
        this.mRestoreConfig = config;
        Logger2.d(TAG, "onCreate: " + config);
    }

    @Override
    public Bundle onDestroy(Bundle data) {
        Bundle restoreResult = new Bundle();
        // The result code is chosen from the cancel flag alone, one of two values, and is reported
        // alongside the counts reached.
        ProgressHelper.putBRResult(restoreResult, this.mIsCancel ? 3 : 1);
        ProgressHelper.putMaxCount(restoreResult, this.mMaxCount);
        ProgressHelper.putCompletedCount(restoreResult, this.mCompletedCount);
        Logger2.d(TAG, "onDestroy:" + restoreResult);
        return restoreResult;
    }

    @Override
    public void onPause(Bundle data) {
        // Only sets the flag, with no notify. onRestore checks it at the start of its pass, so a
        // pass that is already running completes.
        this.mIsPause = true;
    }

    @Override
    public Bundle onPrepare(Bundle data) {
        // Only ids 0 and 999 are read. Each first tries users/<id>/permissionInfo.xml. If that
        // yields an empty list, the root permissionInfo.xml is read and stored under that id, so
        // the root file can fill both users.
        int[] users = new int[]{0, 999};
        for (int userId : users) {
            String mUserBackupPath = getBackupFilePath(data) + File.separator + "users" + File.separator + userId + File.separator + "permissionInfo.xml";
            FileDescriptor mFileDescriptor = getFileDescriptor(mUserBackupPath, ParcelFileDescriptor.MODE_READ_ONLY);
            ArrayList<PermissionBackupInfo> mBackupInfoList = PermissionBackupUtils.readBackupState(mFileDescriptor);
            if (!mBackupInfoList.isEmpty()) {
                this.mPermissionDataUserMap.put(userId, mBackupInfoList);
                Logger2.d(TAG, LOG_ON_PREPARE + mUserBackupPath);
            } else {
                String mBackupPath = getBackupFilePath(data) + File.separator + "permissionInfo.xml";
                FileDescriptor mDescriptor = getFileDescriptor(mBackupPath, ParcelFileDescriptor.MODE_READ_ONLY);
                ArrayList<PermissionBackupInfo> mBackupInfoListEntry = PermissionBackupUtils.readBackupState(mDescriptor);
                if (!mBackupInfoListEntry.isEmpty()) {
                    this.mPermissionDataUserMap.put(userId, mBackupInfoListEntry);
                    Logger2.d(TAG, LOG_ON_PREPARE + mBackupPath);
                }
            }
        }

        // 新备份接口
        for (int userId : users) {
            // New-format files have no root fallback. A user is stored only if its file yields at
            // least one package.
            String mUserBackupPath = getBackupFilePath(data) + File.separator + "users" + File.separator + userId + File.separator + "permissionInfo_new.xml";
            FileDescriptor mFileDescriptor = getFileDescriptor(mUserBackupPath, ParcelFileDescriptor.MODE_READ_ONLY);
            ArrayMap<String, ArrayList<PermissionEntry>> apps = new ArrayMap<>();
            PermissionBackupUtils.readBackupStateNew(mContext, mFileDescriptor, apps);
            if (!apps.isEmpty()) {
                mAllUsersAllAppsAllPermissions.put(userId, apps);
                Logger2.d(TAG, LOG_ON_PREPARE + mUserBackupPath);
            }
        }

        String privacyBackupFile = getBackupFilePath(data) + File.separator + "privacyInfo.xml";
        FileDescriptor privacyFd = getFileDescriptor(privacyBackupFile, ParcelFileDescriptor.MODE_READ_ONLY);
        // An empty result is only logged. onRestore then skips the whole privacy step, including
        // the clearing of current states.
        this.mPrivacyDataMap = PrivacyBackupUtils.readBackupState(privacyFd);
        if (!this.mPrivacyDataMap.isEmpty()) {
            Logger2.d(TAG, LOG_ON_PREPARE + privacyBackupFile);
        } else {
            Logger2.d(TAG, privacyBackupFile + LOG_DOES_NOT_EXIST);
        }

        String alertBackupFile = getBackupFilePath(data) + File.separator + "systemalertcfg.xml";
        // Without this file, mSystemAlertMap keeps its empty default.
        FileDescriptor alertFd = getFileDescriptor(alertBackupFile);
        if (alertFd != null) {
            this.mSystemAlertMap = SystemAlertUtils.readAlertConfig(alertFd);
            Logger2.d(TAG, LOG_ON_PREPARE + alertBackupFile);
        } else {
            Logger2.d(TAG, alertBackupFile + LOG_DOES_NOT_EXIST);
        }

        // The switch registry is assumed to hold these keys. A missing key would make the call
        // fail with a NullPointerException.
        if (FeatureFlags.PermissionSwitchRegistry.getSwitch("screen_share_protect").isEnabled(this.mContext)) {
            // Read only while the switch is enabled on this device. onRestore passes whatever this
            // field holds to ScreenShareProtectBackup.
            String screenShareProtectFile = getBackupFilePath(data) + File.separator + "screenShareProtectInfo.xml";
            FileDescriptor screenShareFd = getFileDescriptor(screenShareProtectFile, ParcelFileDescriptor.MODE_READ_ONLY);
            this.mScreenShareProtectDataMap = ScreenShareProtectBackup.readBackup(screenShareFd);
            if (!this.mScreenShareProtectDataMap.isEmpty()) {
                Logger2.d(TAG, LOG_ON_PREPARE + screenShareProtectFile);
            } else {
                Logger2.d(TAG, screenShareProtectFile + LOG_DOES_NOT_EXIST);
            }
        }
        if (FeatureFlags.PermissionSwitchRegistry.getSwitch("recommend_ignored").isEnabled(this.mContext)) {
            // Recommendation whitelist entries are keyed by package and integer pairs. onRestore
            // later applies them with the "add" mode.
            String recommendWhiteList = getBackupFilePath(data) + File.separator + "RecommendWhite.xml";
            FileDescriptor fd = getFileDescriptor(recommendWhiteList);
            this.mRecommednWhiteDataMap = RecommendWhiteBackup.readBackup(this.mContext, fd);
            if (!this.mRecommednWhiteDataMap.isEmpty()) {
                Logger2.d(TAG, LOG_ON_PREPARE + fd);
            } else {
                Logger2.d(TAG, fd + LOG_DOES_NOT_EXIST);
            }
        }

        Bundle data1 = new Bundle();
        // Reports the progress total, here 1, under max_count.
        data1.putInt("max_count", this.mMaxCount);
        Logger2.d(TAG, "onPrepare: " + data1);
        return data1;
    }

    @Override
    public Bundle onPreview(Bundle data) {
        return null;
    }
}

/*
 * Backup plugin for the backup SDK. It saves permission, privacy, system-alert and
 * app-control-center data, plus screen-share and recommend-white data when their switches are on,
 * as XML files under one folder of the backup root. The code needs this order: onCreate stores the
 * context and config, onPrepare takes a snapshot of the data into fields, onBackup writes it, and
 * onDestroy reports the outcome. onPause, onContinue and onCancel steer the backup loop through
 * two flags and mPauseLock. Progress counts the whole backup as one unit.
 */
package com.valberen.securitypermission.common.backup;

import android.content.Context;
import android.os.Bundle;
import android.util.ArrayMap;
import android.util.SparseArray;

import com.oplus.backup.sdk.common.host.BREngineConfig;
import com.oplus.backup.sdk.component.BRPluginHandler;
import com.oplus.backup.sdk.component.plugin.BackupPlugin;
import com.oplus.backup.sdk.host.listener.ProgressHelper;

import appcontrol.AppControlCenterBackup;

import app.jaltalor.PermissionCacheHolder;

import pritenix.FeatureFlags;

import app.log.Logger2;

import permission.PermissionEntry;

import app.privacy.PrivacyEntry;

import recommend.RecommendWhiteBackup;


import app.screenshare.ScreenShareProtectBackup;

import app.systemalert.SystemAlertUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PermissionBackupPlugin extends BackupPlugin {

    private static final String TAG = "PermissionBackup";
    private static final String LOG_ON_BACKUP = "onBackup: ";

    private Context mContext;
    private BREngineConfig mBackupConfig;
    /**
     * Filled in onPrepare as user id, then package name, then that package's runtime permission
     * entries; onBackup writes one file per user id.
     */
    private SparseArray<ArrayMap<String, ArrayList<PermissionEntry>>> mAllUsersAllAppsAllPermissions;
    private Map<String, PrivacyEntry> mPrivacyDataMap;
    /**
     * Starts empty so it is non-null before onPrepare, which replaces it.
     */
    private Map<String, Integer> mSystemAlertMap = new HashMap<>();
    private Map<String, Boolean> mScreenShareProtectDataMap;
    private int mMaxCount;
    /**
     * Goes from 0 to mMaxCount (always 1) after one full pass, which ends onBackup's loop.
     */
    private int mCompletedCount;
    /**
     * Guards only the wait and the wake-ups; both flags are set outside it.
     */
    private Object mPauseLock = new Object();
    private boolean mIsPause;
    private boolean mIsCancel;

    @Override
    public void onCreate(Context oplusContext, BRPluginHandler pluginHandler, BREngineConfig engineConfig) {
        super.onCreate(oplusContext, pluginHandler, engineConfig);
        mContext = oplusContext;
        mMaxCount = getMaxCount();
        mBackupConfig = engineConfig;
        Logger2.debugWithTag(TAG, "onCreate: " + engineConfig);
    }

    @Override
    public Bundle onPrepare(Bundle extras) {
        // Data is read here rather than in onBackup, so the files hold the state at prepare time;
        // the recommend-white list and the app-control-center info are the exceptions and are read
        // during onBackup.
        mAllUsersAllAppsAllPermissions = PermissionBackupUtils.getAllUsersAllAppsAllPermissions(mContext);
        mPrivacyDataMap = PrivacyBackupUtils.getAllPrivacyBackupInfos(mContext);
        mSystemAlertMap = SystemAlertUtils.loadUserConfig(mContext);
        mScreenShareProtectDataMap = ScreenShareProtectBackup.getProtectSwitches(mContext);
        Bundle result = new Bundle();
        // Reported under the plain key "max_count", while onPreview and onBackup use
        // ProgressHelper.
        result.putInt("max_count", mMaxCount);
        Logger2.debugWithTag(TAG, "onPrepare: " + result);
        return result;
    }

    @Override
    public Bundle onPreview(Bundle extras) {
        Bundle result = new Bundle();
        ProgressHelper.putMaxCount(result, mMaxCount);
        Logger2.debugWithTag(TAG, "onPreview: " + result);
        return result;
    }

    @Override
    public void onBackup(Bundle extras) {
        // With getMaxCount fixed at 1 this is always true, and the loop below runs at most one
        // pass.
        if (mMaxCount > 0) {
            // Cancel is seen only here, before a pass; a cancel that arrives mid-pass still lets
            // every file below be written.
            while (!mIsCancel && mCompletedCount < mMaxCount) {
                synchronized (mPauseLock) {
                    // onPause only sets the flag, so a pause takes hold only here, before the
                    // pass; an interrupt just leads back to the flag check.
                    while (mIsPause) {
                        try {
                            Logger2.debugWithTag(TAG, "onPause: wait lock here");
                            mPauseLock.wait();
                        } catch (InterruptedException ignore) {
                        }
                    }
                }
                for (int i = 0; i < mAllUsersAllAppsAllPermissions.size(); i++) {
                    int userId = mAllUsersAllAppsAllPermissions.keyAt(i);
                    // For example, root R and user 10 give
                    // R/SafeCenter/PermissionInfo/users/10/permissionInfo_new.xml; users with no
                    // entry in the map get no file.
                    String filePath = getBackupFilePath(extras) + File.separator + "users" + File.separator + userId
                            + File.separator + "permissionInfo_new.xml";
                    PermissionBackupUtils.writeBackupStateNew(getFileDescriptor(filePath), mAllUsersAllAppsAllPermissions.get(userId));
                    Logger2.debugWithTag(TAG, LOG_ON_BACKUP + filePath);
                }
                String privacyFilePath = getBackupFilePath(extras) + File.separator + "privacyInfo.xml";
                PrivacyBackupUtils.writeBackupState(getFileDescriptor(privacyFilePath), mPrivacyDataMap);
                Logger2.debugWithTag(TAG, LOG_ON_BACKUP + privacyFilePath);

                String alertFilePath = getBackupFilePath(extras) + File.separator + "systemalertcfg.xml";
                SystemAlertUtils.writeAlertConfig(mSystemAlertMap, getFileDescriptor(alertFilePath));
                Logger2.debugWithTag(TAG, LOG_ON_BACKUP + alertFilePath);

                // Unlike the other files, this one is written from mContext rather than from data
                // captured in onPrepare.
                FileDescriptor systemAlertUserConfig = getFileDescriptor(getBackupFilePath(extras) + File.separator
                        + "systemalert/system_alert_user_config.xml");
                SystemAlertUtils.backupUserConfig(mContext, systemAlertUserConfig);

                String appControlCenterFilePath = getBackupFilePath(extras) + File.separator + "app_control_center.xml";
                AppControlCenterBackup.writeBackup(getFileDescriptor(appControlCenterFilePath), AppControlCenterBackup.getAppControlCenterInfo(mContext));
                Logger2.debugWithTag(TAG, LOG_ON_BACKUP + appControlCenterFilePath);

                // Switches are checked at write time, while the screen-share data was read in
                // onPrepare whatever its switch said.
                if (FeatureFlags.PermissionSwitchRegistry.getSwitch("screen_share_protect").isEnabled(mContext)) {
                    String screenSharePath = getBackupFilePath(extras) + File.separator + "screenShareProtectInfo.xml";
                    ScreenShareProtectBackup.writeBackup(getFileDescriptor(screenSharePath), mScreenShareProtectDataMap);
                    Logger2.debugWithTag(TAG, LOG_ON_BACKUP + screenSharePath);
                }

                if (FeatureFlags.PermissionSwitchRegistry.getSwitch("recommend_ignored").isEnabled(mContext)) {
                    String recommendWhite = getBackupFilePath(extras) + File.separator + "RecommendWhite.xml";
                    RecommendWhiteBackup.writeBackup(getFileDescriptor(recommendWhite), PermissionCacheHolder.getInstance().getRecommendWhiteList(-1));
                    Logger2.debugWithTag(TAG, LOG_ON_BACKUP + recommendWhite);
                }

                // Marks the single unit done, which ends the loop after this pass.
                mCompletedCount = mMaxCount;
                Bundle result = new Bundle();
                ProgressHelper.putMaxCount(result, mMaxCount);
                ProgressHelper.putCompletedCount(result, mCompletedCount);
                getPluginHandler().updateProgress(result);
                Logger2.debugWithTag(TAG, LOG_ON_BACKUP + result);
            }
        }
    }

    @Override
    public Bundle onDestroy(Bundle extras) {
        Bundle result = new Bundle();
        // 3 after a cancel, 1 otherwise; mCompletedCount is still 0 if onBackup never finished a
        // pass.
        ProgressHelper.putBRResult(result, mIsCancel ? 3 : 1);
        ProgressHelper.putMaxCount(result, mMaxCount);
        ProgressHelper.putCompletedCount(result, mCompletedCount);
        Logger2.debugWithTag(TAG, "onDestroy: " + result);
        return result;
    }

    @Override
    public void onPause(Bundle extras) {
        // The backup thread notices this only at the top of its loop; no notify is needed because
        // the waiter waits only while this flag is true.
        mIsPause = true;
    }

    @Override
    public void onContinue(Bundle extras) {
        // The flag is cleared before notifyAll so that the woken thread, rechecking mIsPause,
        // leaves its wait loop.
        mIsPause = false;
        synchronized (mPauseLock) {
            mPauseLock.notifyAll();
            Logger2.debugWithTag(TAG, "onContinue: mPauseLock.notifyAll()");
        }
    }

    @Override
    public void onCancel(Bundle extras) {
        mIsCancel = true;
        // Clearing the pause as well lets a thread blocked in wait wake, leave the pause loop and
        // then stop at the cancel check.
        mIsPause = false;
        synchronized (mPauseLock) {
            mPauseLock.notifyAll();
            Logger2.debugWithTag(TAG, "onCancel: mLock.notifyAll()");
        }
    }

    private String getBackupFilePath(Bundle extras) {
        // extras is not used; every file goes under <backup root>/SafeCenter/PermissionInfo.
        return mBackupConfig.getBackupRootPath() + File.separator + PermissionBackupUtils.FOLDER_INFO;
    }

    private int getMaxCount() {
        // The whole backup counts as a single progress unit.
        return 1;
    }
}

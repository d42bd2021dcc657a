/*
 * Handles boot-completed and package-data-cleared broadcasts for the permission system, and only
 * when permission intercept is enabled. On boot a worker thread resets two config files if
 * missing, reloads the market filter config and starts a one-time switch-permission upgrade on its
 * own thread. For users other than 999 it then refreshes album protection, and it requests a
 * database init on first boot and refreshes package caches and install app-ops. It may also post a
 * notice when the system package signature matches a fixed digest, checks signatures, and for the
 * system user starts PermissionCheckService. When an app's data is cleared, one thread resets its
 * permission records, app ops, privacy bitmask and package records, while the task executor
 * separately resets its acceleration state.
 */
package com.valberen.securitypermission.permission;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Handler;
import android.os.UserHandle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.oplus.app.IOplusProtectConnection;
import com.valberen.securitypermission.permission.service.PermissionCheckService;

import app.permission4.PrivacyProtectUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import permission3.AccelerationPermissionUtils;

import app.recycler.DcimProtectConfig;
import app.recycler.NoMediaProtectConfig;
import app.jaltalor.PermissionConstants;
import app.jaltalor.JaltaLorXMLUtil;
import app.util.FileUtils;
import app.util.IntentUtils;
import app.util.TaskExecutor;

import permission.control.AppInfoUtils;
import permission.control.EventRecorder;
import permission.control.InstallAppOpsUtils;
import permission.control.PackageInfoUtils;
import permission.control.PackageNameFilter;

import pritenix.FeatureFlags;
import app.log.Logger2;
import permission2.PermissionContract;
import com.oplus.securitypermission.R;

/**
 * Work is pushed to background threads and the task executor; onReceive itself only schedules that
 * work, plus a delayed gc after boot.
 */
public class PermissionReceiver extends BroadcastReceiver {

    /**
     * Set at the start of each onReceive and read through getContext by the worker threads;
     * updateSwitchPermissions returns early if it is still null.
     */
    private Context context = null;
    /**
     * Callback for protection requests; each outcome is only logged.
     */
    private final IOplusProtectConnection protectConnection = new IOplusProtectConnection.Stub() {

        @Override
        public void onTimeout() {
            Logger2.debug("PermissionReceiver", "addStageProtectInfo timeout");
        }

        @Override
        public void onSuccess() {
            Logger2.debug("PermissionReceiver", "addStageProtectInfo success");
        }

        @Override
        public void onError(int errorCode) {
            Logger2.debug("PermissionReceiver", "addStageProtectInfo error");
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action and a disabled feature both end handling with the same log line.
        String action = intent.getAction();
        this.context = context;
        if (action == null || !FeatureFlags.isPermissionInterceptEnabled()) {
            Logger2.debug("PermissionReceiver", "feature is not enabled.");
            return;
        }
        Logger2.debug("PermissionReceiver", "receive: " + action);
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // The boot steps run in order on one thread, except the switch upgrade, which starts a
            // thread of its own.
            new Thread(
                    new Runnable() {

                        @SuppressLint({"WrongConstant", "NotificationPermission"})
                        @Override
                        public void run() {
                            // Each reset runs only when its file is missing. Creating it also
                            // deletes everything under the filter folder, so it runs before
                            // initMarketConfig fills that folder.
                            dispatchResetConfigFile(
                                    PermissionReceiver.this,
                                    JaltaLorXMLUtil.permissionDir + "alert_permission_apps.xml");
                            dispatchResetConfigFile(
                                    PermissionReceiver.this,
                                    JaltaLorXMLUtil.permissionDir + "safe_marketfilter_list.xml");
                            // 初始化市场过滤配置文件
                            dispatchMarketConfig(PermissionReceiver.this);
                            // 初始化switch权限
                            dispatchSwitchPermissions(PermissionReceiver.this);
                            // The user id comes from the intent extra and defaults to the system
                            // user. A negative id stops the boot work after the config and switch
                            // steps, before the album, database, package and signature steps.
                            int userId = IntentUtils.getUserIdExtra(intent, UserHandle.USER_SYSTEM);
                            if (userId < 0) {
                                return;
                            }
                            // 初始化相册保护配置文件
                            if (userId != 999) {
                                // Paths are refreshed before the XML is applied, and the pending
                                // recycle dialog is sent after the protection config is updated.
                                DcimProtectConfig.getInstance().refreshPaths();
                                JaltaLorXMLUtil.updateDcimProtectFromXml(
                                        getContext(PermissionReceiver.this));
                                dispatchDcimRecycleDialog(PermissionReceiver.this);
                                // Settings load only while the singleton reports it is not inited;
                                // clearing runs on every boot for these users.
                                if (!NoMediaProtectConfig.getInstance().isInited()) {
                                    NoMediaProtectConfig.getInstance()
                                            .updateNoMediaProtectSetting(
                                                    getContext(PermissionReceiver.this));
                                }
                                NoMediaProtectConfig.getInstance()
                                        .clearNoMediaInAllPaths(getContext(PermissionReceiver.this));
                            }
                            try {
                                // The flag defaults to true, so with no stored value every boot
                                // requests the database init; this class only reads the flag and
                                // never writes it.
                                boolean isFirstBoot =
                                        getContext(PermissionReceiver.this)
                                                .getSharedPreferences(
                                                        "first_boot_completed_app_list",
                                                        Context.MODE_PRIVATE)
                                                .getBoolean(
                                                        "isFirstBootCompleted", true);
                                if (isFirstBoot) {
                                    Logger2.info("PermissionReceiver", "boot & check DB.");
                                    Intent initDbService = new Intent();
                                    // Targets this app's package plus an action rather than a
                                    // class, so whichever service in this app handles that action
                                    // receives it.
                                    initDbService.setPackage(
                                            getContext(PermissionReceiver.this).getPackageName());
                                    initDbService.setAction("oplus.intent.action.INIT_PERMISSION_DATABASE");
                                    getContext(PermissionReceiver.this).startService(initDbService);
                                }
                            } catch (Exception e) {
                                Logger2.error("PermissionReceiver", e.getMessage());
                            }
                            // 首先刷新包信息缓存
                            PackageInfoUtils.refreshPackageCache(context);
                            // Follows the cache refresh above, and uses the onReceive parameter
                            // context rather than the field.
                            InstallAppOpsUtils.applyInstallAppOps(context, userId);
                            try {
                                // 系统签名与该摘要匹配时发送一个通知
                                boolean isPublic =
                                        PackageNameFilter.isSignatureMatch(
                                                getContext(PermissionReceiver.this),
                                                "android",
                                                "C8A2E9BCCF597C2FB6DC66BEE293FC13F2FC47EC77BC6B2B0D52C11F51192AB8");
                                // On a match, a channel is created if it is missing and a
                                // max-priority, auto-cancel notification is posted with a fixed
                                // id, so a later boot replaces the earlier notice instead of
                                // adding another.
                                if (isPublic) {
                                    final NotificationManager manager =
                                            (NotificationManager)
                                                    getContext(PermissionReceiver.this)
                                                            .getSystemService(
                                                                    Context.NOTIFICATION_SERVICE);
                                    if (manager != null) {
                                        NotificationChannel channel =
                                                manager.getNotificationChannel(
                                                        "signature_check_channel");
                                        // A new channel needs its importance at creation; an
                                        // existing channel keeps the importance it already has.
                                        if (channel == null) {
                                            manager.createNotificationChannel(
                                                    new NotificationChannel(
                                                            "signature_check_channel",
                                                            "signature_check",
                                                            NotificationManager.IMPORTANCE_MAX));
                                        }
                                        Notification.Builder builder =
                                                new Notification.Builder(
                                                        getContext(PermissionReceiver.this));
                                        builder.setSmallIcon(
                                                R.drawable.common_ic_launcher_permission);
                                        builder.setContentTitle(
                                                getContext(PermissionReceiver.this)
                                                        .getString(R.string.signature_check_notification_title));
                                        builder.setContentText(
                                                getContext(PermissionReceiver.this)
                                                        .getString(R.string.signature_check_notification_text));
                                        // setPriority matters only before Android O; on newer
                                        // releases the channel importance decides how the notice
                                        // is shown.
                                        builder.setPriority(Notification.PRIORITY_MAX);
                                        builder.setChannelId("signature_check_channel");
                                        Notification notification = builder.build();
                                        notification.flags |= Notification.FLAG_AUTO_CANCEL;
                                        manager.notify(1993, notification);
                                    }
                                }
                            } catch (Exception e) {
                                Logger2.error("PermissionReceiver", "isPublic error: " + e);
                            }
                            // Runs even when the notification step failed, because that failure is
                            // caught just above.
                            PackageInfoUtils.checkPackageSignatures(
                                    getContext(PermissionReceiver.this));

                            // Only the system user starts PermissionCheckService, and it is
                            // started as the system user explicitly.
                            if (userId == UserHandle.USER_SYSTEM) {
                                Intent permissionServiceIntent =
                                        new Intent(
                                                getContext(PermissionReceiver.this),
                                                PermissionCheckService.class);
                                getContext(PermissionReceiver.this)
                                        .startServiceAsUser(
                                                permissionServiceIntent, UserHandle.SYSTEM);
                            }
                        }
                    })
                    .start();

            // new Handler() binds to the calling thread's looper, which is the thread running
            // onReceive, so the gc request runs there 60000 ms, one minute, later.
            Handler handler = new Handler();
            handler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            Runtime.getRuntime().gc();
                        }
                    },
                    60000);
        } else if (Intent.ACTION_PACKAGE_DATA_CLEARED.equals(intent.getAction())) {
            // Data clearing is handled twice at once: this thread resets records, and
            // onPackageDataCleared runs on the task executor. The two have no fixed order relative
            // to each other.
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The data URI has the form package:<name>, so the scheme-specific
                            // part is the package name.
                            String packageName = intent.getData().getSchemeSpecificPart();
                            int userId = IntentUtils.getUserIdExtra(intent, UserHandle.USER_SYSTEM);
                            if (userId < 0) {
                                return;
                            }
                            // A package that cannot be looked up for this user is left untouched
                            // by all four resets.
                            PackageInfo packageInfo = PackageInfoUtils.getPackageInfo(context, packageName, userId);
                            if (packageInfo != null) {
                                EventRecorder.clearPermissionRecords(
                                        getContext(PermissionReceiver.this),
                                        packageInfo,
                                        userId);
                                // Order: permission records first, then app ops with the last
                                // argument true, then the privacy bitmask set to 0, then the
                                // package records.
                                AppInfoUtils.updateAppOpForPackage(context, packageInfo, userId, true);
                                PrivacyProtectUtils.savePackageBitmask(context, packageName, 0);
                                PackageInfoUtils.clearPackageRecords(context, packageInfo);
                            }
                        }
                    })
                    .start();
            TaskExecutor.executor.post(() -> onPackageDataCleared(intent, context));
        }
    }

    /**
     * Static, and given the intent and context directly, so it does not depend on the context
     * field; the package info it looks up goes to setPackageState even when that lookup returns
     * null.
     */
    private static void onPackageDataCleared(Intent intent, Context context) {
        String packageName = intent.getData().getSchemeSpecificPart();
        int userId = IntentUtils.getUserIdExtra(intent, UserHandle.USER_SYSTEM);
        if (userId < 0) return;
        AccelerationPermissionUtils.setPackageState(context,
                PackageInfoUtils.getPackageInfo(context, packageName, userId), true);
    }

    static Context getContext(PermissionReceiver permissionReceiver) {
        return permissionReceiver.context;
    }

    static void dispatchDcimRecycleDialog(PermissionReceiver permissionReceiver) {
        permissionReceiver.sendDcimRecycleDialog();
    }

    /**
     * Reads a pending recycle request from default preferences and, only when the pending flag is
     * set, forwards its four values to the dialog service in this package. Missing values default
     * to false, an empty package and zero counts. This method never clears the pending flag.
     */
    private void sendDcimRecycleDialog() {
        SharedPreferences ps = PreferenceManager.getDefaultSharedPreferences(context);
        if (ps.getBoolean("pendingDCIMProtectRecycle", false)) {
            boolean isFileSystem = ps.getBoolean("fromFileSystem", false);
            String pendingPackage = ps.getString("recyclePackage", "");
            int pendingImage = ps.getInt("recycleImageCount", 0);
            int pendingVideo = ps.getInt("recycleVideoCount", 0);
            Intent pendingDcim = new Intent();
            pendingDcim.setAction("valberen.safecenter.permission.PERMISSION_DIALOG_SERVICE");
            pendingDcim.setPackage(context.getPackageName());
            pendingDcim.putExtra("fromFileSystem", isFileSystem);
            pendingDcim.putExtra("recyclePackage", pendingPackage);
            pendingDcim.putExtra("recycleImageCount", pendingImage);
            pendingDcim.putExtra("recycleVideoCount", pendingVideo);
            context.startService(pendingDcim);
        }
    }

    static void dispatchSwitchPermissions(PermissionReceiver permissionReceiver) {
        permissionReceiver.updateSwitchPermissions();
    }

    /**
     * One-time upgrade guarded by update_switch_permission. The flag is written only after the
     * whole loop finishes without an exception, so a failure leaves the flag unset and the upgrade
     * runs again on a later boot.
     */
    private void updateSwitchPermissions() {
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        Logger2.debug("PermissionReceiver", "handleSwitchPermissions begin");
                        if (getContext(PermissionReceiver.this) == null) {
                            return;
                        }
                        Cursor cursor = null;
                        SharedPreferences ps =
                                PreferenceManager.getDefaultSharedPreferences(getContext(PermissionReceiver.this));
                        boolean initSwitchTag = ps.getBoolean("update_switch_permission", false);
                        if (initSwitchTag) {
                            // 已经更新过的不需要再更新
                            return;
                        }
                        List<String> dbPkgNames = new ArrayList<>();
                        try {
                            String[] projection = new String[]{"pkg_name"};
                            // Same selection as the user sync in PermissionProtectService: the
                            // all_app_count row is excluded, and null or empty names are dropped
                            // below.
                            cursor =
                                    getContext(PermissionReceiver.this).getContentResolver().query(
                                            PermissionContract.CONTENT_URI, projection, "pkg_name!='all_app_count'", null, null);
                            if (cursor != null && cursor.getCount() > 0) {
                                while (cursor.moveToNext()) {
                                    String pkgName = cursor.getString(cursor.getColumnIndex("pkg_name"));
                                    if (pkgName != null && !pkgName.isEmpty()) {
                                        dbPkgNames.add(pkgName);
                                    }
                                }
                            }
                            if (!dbPkgNames.isEmpty()) {
                                for (String pkg : dbPkgNames) {
                                    // Looked up without a user id, unlike the data-cleared path; a
                                    // package that gives null is skipped.
                                    PackageInfo packageInfo = PackageInfoUtils.getPackageInfo(getContext(PermissionReceiver.this), pkg);
                                    if (packageInfo == null) {
                                        continue;
                                    }
                                    for (String permission : PermissionConstants.SWITCH_PERMISSIONS) {
                                        int mode = EventRecorder.getPermissionState(getContext(PermissionReceiver.this), packageInfo, permission);
                                        // Only states 0 and 1 are changed to 2, and any other
                                        // state is kept. Example: a switch permission at 1 becomes
                                        // 2, while one at 2 or 3 stays as it is.
                                        if (mode == 0 || 1 == mode) {
                                            EventRecorder.setPermissionState(getContext(PermissionReceiver.this), packageInfo, permission, 2);
                                        }
                                    }
                                }
                            }
                            SharedPreferences.Editor editor = ps.edit();
                            editor.putBoolean("update_switch_permission", true);
                            editor.apply();
                            Logger2.debug("PermissionReceiver", "handleSwitchPermissions end");
                        } catch (Exception e) {
                            Logger2.error("PermissionReceiver", e.getMessage());
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                })
                .start();
    }

    static void dispatchMarketConfig(PermissionReceiver permissionReceiver) {
        permissionReceiver.initMarketConfig();
    }

    private void initMarketConfig() {
        // The market filter file is reloaded first. The directory is filled only when
        // known_markets.xml is absent, which is the case right after resetConfigFile has cleared
        // that folder.
        JaltaLorXMLUtil.getInstance().reloadMarketFilterFile(context);
        File dir = new File(PermissionConstants.getFilterDir() + "known_markets.xml");
        if (!dir.exists()) {
            JaltaLorXMLUtil.getInstance().initFilterDir();
        }
    }

    static void dispatchResetConfigFile(PermissionReceiver permissionReceiver, String path) {
        permissionReceiver.resetConfigFile(path);
    }

    /**
     * 配置文件不存在时创建该文件，并清理旧的权限目录
     */
    private void resetConfigFile(String path) {
        // An existing file returns at once and leaves the filter folder alone.
        File configFile = new File(path);
        if (configFile.exists()) {
            return;
        }
        try {
            // If the parent cannot be created, the failure is only logged; createNewFile then
            // throws IOException, which the catch below logs.
            if (!configFile.getParentFile().exists() && !configFile.getParentFile().mkdirs()) {
                Log.e("PermissionReceiver", "mkdirs error");
            }
            // false means a file already existed at this path by the time of the call; this is
            // logged and not treated as fatal.
            boolean createNewFile = configFile.createNewFile();
            if (!createNewFile) {
                Log.e("PermissionReceiver", "createNewFile error");
            }
        } catch (IOException e) {
            Logger2.error("PermissionReceiver", e.getMessage());
        }
        // Runs whenever the file was missing, even if creating it failed. It deletes every file
        // under the filter folder, then the directory itself.
        try {
            File old = new File(PermissionConstants.getFilterDir());
            // listFiles returns null when the folder is missing or unreadable; then only the
            // delete of the folder itself is tried.
            File[] files = old.listFiles();
            if (files != null) {
                for (File file : files) {
                    FileUtils.delete(file);
                }
            }
            FileUtils.delete(old);
        } catch (Exception e) {
            Logger2.error("PermissionReceiver", e.getMessage());
        }
    }
}

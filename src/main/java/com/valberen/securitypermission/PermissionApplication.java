/*
 * Application entry point that runs shared startup in every process, then splits the remaining
 * work by process. A process whose name ends in ":ui" may preload layouts and runs UI-side
 * initializers. Any other process starts the background services and the main-process async work.
 * initCore runs first, and it calls FeatureFlags.init before the intercept flag is read there and
 * later in startMainServices. The static instance is set before any of this, and deferred tasks
 * are queued last in every process.
 */
package com.valberen.securitypermission;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.valberen.lockscreenintercept.LockScreenInterceptService;
import com.valberen.securitypermission.permission.PermissionProtectService;
import com.valberen.securitypermission.permission.dialog.PermissionDialogService;
import com.valberen.securitypermission.permission.ShortcutManager;
import com.valberen.securitypermission.permissionrecord.PermissionRecordService;
import com.valberen.sensorcontrol.AccelerationSettingsManger;

import sdk.SdkInitializer;
import sdk.SdkOptions;

import startup.StartupInitializer;

import pritenix.FeatureFlags.PermissionSwitchRegistry;

import app.screenshare.ScreenShareProtectUtils;

import analytics.Analytics;

import app.log.Logger2;

import permission3.AccelerationPermissionUtils;

import app.util.IconCache;
import app.util.TaskDispatcher;
import app.util.TaskExecutor;

import permission.control.SatellitePermissionUtils;
import permission.control.PackageInfoUtils;

import v4.BackgroundInitializer;

import app.jaltalor.JaltaLorXMLUtil;

import app.systemalert.SystemAlertManager;

import pritenix.FeatureFlags;

import braveria.BraveRiaHelper;

import app.notice.NoticeInit;
import app.notice.NoticeHooks;

import permission.ui.StatisticHelper;

import app.defaults.DefaultAppReporter;

import preload.LayoutPreloader;

public class PermissionApplication extends Application {
    /**
     * Stays true unless onCreate finds the ":ui" suffix, and it picks which initialization branch
     * runs.
     */
    private boolean mainProcess = true;

    /**
     * Null until onCreate calls setInstance, which happens before any other initialization.
     */
    private static Application instance = null;

    public static Application getInstance() {
        return instance;
    }

    private void initCore() {
        Logger2.observeLogSwitch(this);
        FeatureFlags.init(this);
        StartupInitializer.INSTANCE.init();
        boolean isInterceptEnabled = FeatureFlags.isPermissionInterceptEnabled();
        SdkOptions options = new SdkOptions();
        options.setDebug(false);
        // The SDK is switched off while permission interception is on; for example, an intercept
        // flag of true gives setEnabled(false).
        options.setEnabled(!isInterceptEnabled);
        options.setTag("SP_PY");
        SdkInitializer.init(options);

        BraveRiaHelper.load(this);

        Analytics.init(this);
        NoticeInit.init(getApplicationContext());
        PackageInfoUtils.init();

        // Satellite SMS permissions are refreshed only while the "satellite_sms" switch is on for
        // this context.
        if (PermissionSwitchRegistry.getSwitch("satellite_sms").isEnabled(this)) {
            SatellitePermissionUtils.updateSatelliteSmsPermissions(this);
        }

    }

    private void postDelayedInit() {
        // Runs on TaskExecutor, so these updates stay off the onCreate path in both processes.
        TaskExecutor.INSTANCE.execute(this::initDeferredTasks);
    }

    private void logProcessName() {
        Application.getProcessName();
    }

    private void initMainProcessTasks() {
        // Services start through TaskExecutor and the async work through TaskDispatcher, so the
        // shown code sets no order between them.
        TaskExecutor.INSTANCE.execute(this::startMainServices);
        logProcessName();
        TaskDispatcher.INSTANCE.dispatch(this::initAsyncTasks);
    }

    private void initUiProcessTasks() {
        logProcessName();
        TaskDispatcher.INSTANCE.dispatch(this::initOtherTasks);
    }

    private void initDeferredTasks() {
        JaltaLorXMLUtil.runAllUpdatesAsync(this);
        SystemAlertManager.getInstance().init(this);
        ShortcutManager.getInstance(this).rebind();
        AccelerationPermissionUtils.onResume(this);
    }

    private void startMainServices() {
        // The record, protect and lock-screen services start only with interception on; the dialog
        // service, statistics, notice hooks and screen-share protection always start.
        if (FeatureFlags.isPermissionInterceptEnabled()) {
            startPermissionRecord(this);
            startPermissionProtect(this);
            startLockScreenIntercept(this);
        }
        startPermissionDialog(this);
        StatisticHelper.scheduleStatistics(this);
        NoticeHooks.prepare(this);
        ScreenShareProtectUtils.initScreenShareProtection(this);
    }

    private void initAsyncTasks() {
        BackgroundInitializer.init(this);
        DefaultAppReporter.report(this);
        JaltaLorXMLUtil.updateRusConfigOnMainProcess(this);
        AccelerationPermissionUtils.onInit(this);
    }

    private void initOtherTasks() {
        JaltaLorXMLUtil.initialize(this);
        AccelerationSettingsManger.getInstance().init(this);
        IconCache.getInstance().register(this);
    }

    private static void setInstance(Application application) {
        instance = application;
    }


    private void startLockScreenIntercept(Context context) {
        // startService is called on the passed context, which every caller here supplies as this.
        Intent intent = new Intent(this, LockScreenInterceptService.class);
        context.startService(intent);
    }

    private void startPermissionProtect(Context context) {
        Intent intent = new Intent(this, PermissionProtectService.class);
        context.startService(intent);
    }

    private void startPermissionRecord(Context context) {
        Intent intent = new Intent(this, PermissionRecordService.class);
        context.startService(intent);
    }

    private void startPermissionDialog(Context context) {
        Intent intent = new Intent(this, PermissionDialogService.class);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that getInstance returns this Application to any initializer that runs
        // below.
        setInstance(this);

        // The ":ui" process does not run the main-process services
        String process = Process.myProcessName();
        // Any other process name, including one with no suffix, keeps the main-process path.
        if (process.endsWith(":ui")) {
            mainProcess = false;
        }

        initCore();

        if (mainProcess) {
            initMainProcessTasks();
        } else {
            // Layout preloading happens only in the ":ui" process, and only when the
            // "preload_layout" switch is on.
            if (PermissionSwitchRegistry.getSwitch("preload_layout").isEnabled(getApplicationContext())) {
                LayoutPreloader.INSTANCE.preload(getApplicationContext(), "FastLoadTask");
            }
            initUiProcessTasks();
        }

        // Queued in both processes, after the process-specific work has been handed off.
        postDelayedInit();
    }

    @Override
    public void onTerminate() {
        // Pairs with the PackageInfoUtils.init call in initCore.
        PackageInfoUtils.release();
        super.onTerminate();
    }

}

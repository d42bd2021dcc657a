/*
 * Keeps a permission database in step with the apps installed for a non-system user. It also
 * listens for broadcasts that refresh configuration and notices, and that send the recommend
 * switch report. onCreate stores the service as its context and creates the whitelist manager. It
 * starts a user sync when running as a non-system user with permission intercept on, then posts
 * receiver registration to the task dispatcher. The sync runs on its own thread: it requests a
 * five-minute protection, compares recorded package names with installed ones, and starts
 * PermissionService with an add or remove action for each difference. When a non-system user comes
 * to the foreground the same sync runs for that user, and onDestroy unregisters the receivers.
 */
package com.valberen.securitypermission.permission;

import android.app.ActivityManager;
import android.app.OplusWhiteListManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.IBinder;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.oplus.app.IOplusProtectConnection;
import com.valberen.securitypermission.permissionrecord.PermissionRecordService;

import java.util.ArrayList;
import java.util.List;

import bootreg.BootRegUtils;
import permission.control.EventRecorder;
import permission.control.PackageInfoUtils;
import pritenix.FeatureFlags;
import app.log.Logger2;
import app.notice.NoticeHooks;
import app.notice.SwitchReporter;
import permission2.PermissionContract;
import app.jaltalor.JaltaLorXMLUtil;
import app.util.PackageUtils;
import app.util.TaskDispatcher;

/**
 * Started, never bound; onStartCommand returns START_NOT_STICKY, so the system does not recreate
 * the service after killing it until something starts it again.
 */
public class PermissionProtectService extends Service {
    /**
     * Set to this service in onCreate; the receivers and the sync thread read it through
     * getContext, and it stays null before onCreate.
     */
    private Context context;

    /**
     * The same instance is passed to addProtect and releaseProtect, so one sync's protection
     * request and release go through one manager.
     */
    private OplusWhiteListManager whiteListManager;
    /**
     * Callback for the protection request made at the start of a sync; each outcome is only logged
     * and nothing else in this class reads it.
     */
    private final IOplusProtectConnection protectConnection = new IOplusProtectConnection.Stub() {

        @Override
        public void onTimeout() {
            Logger2.debug("PProtectService", "addStageProtectInfo timeout");
        }

        @Override
        public void onSuccess() {
            Logger2.debug("PProtectService", "addStageProtectInfo success");
        }

        @Override
        public void onError(int errorCode) {
            Logger2.debug("PProtectService", "addStageProtectInfo error");
        }
    };
    /**
     * Acts only when the list extra names one of the two safe-permission lists. A null intent, a
     * missing extra or any other list names are ignored. Example: an extra of
     * ["safe_permission_list"] triggers both updates below.
     */
    private BroadcastReceiver jaltaLorReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                ArrayList<String> strExtra =
                        intent.getStringArrayListExtra("ROM_UPDATE_CONFIG_LIST");
                if (strExtra != null && (strExtra.contains("safe_permission_list")
                        || strExtra
                        .contains("safe_suggest_permission_list"))) {
                    // The async reload starts first; the main-process config update is posted to
                    // the task dispatcher instead of running inside onReceive.
                    JaltaLorXMLUtil.runAllUpdatesAsync(getContext(PermissionProtectService.this));
                    TaskDispatcher.dispatcher.post(() -> updateRusConfigOnMainProcess());
                }
            }
        }

        private void updateRusConfigOnMainProcess() {
            JaltaLorXMLUtil.updateRusConfigOnMainProcess(getContext(PermissionProtectService.this));
        }

    };

    /**
     * Registered only when permission intercept is enabled. A switch to the system user (user 0)
     * runs no sync, but PermissionRecordService is still started on every foreground switch.
     */
    private BroadcastReceiver userForegroundReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_USER_FOREGROUND.equals(intent.getAction())) {
                int currentUser = ActivityManager.getCurrentUser();
                if (currentUser != UserHandle.USER_SYSTEM) {
                    handleUserForeground(PermissionProtectService.this, currentUser);
                }
                // Uses the receiver's context to start the service, with the service's own context
                // naming the component.
                context.startService(new Intent(getContext(PermissionProtectService.this), PermissionRecordService.class));
                Logger2.debug("PProtectService", "receive ACTION_USER_FOREGROUND,currentUser:" + currentUser);
            }
        }
    };
    /**
     * Registered only when recommendations are enabled, with a sender permission. A report is sent
     * only for boot-registration state 0, passing that state as both of its first two arguments
     * and "2" as the third.
     */
    private BroadcastReceiver bootRegReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger2.debug("PProtectService", "boot reg ok");
            int state = BootRegUtils.getBootRegState(getContext(PermissionProtectService.this));
            if (state == 0) {
                SwitchReporter.create(
                        getContext(PermissionProtectService.this), "perms_recommend_config")
                        .reportRecommendSwitch(String.valueOf(state), String.valueOf(
                                state), "2");
            }
        }
    };
    /**
     * Not exported, so only the platform's locale broadcast reaches it; each change asks
     * NoticeHooks to refresh.
     */
    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger2.debug("PProtectService", "locale change");
            NoticeHooks.refresh(context);
        }
    };

    /**
     * Static accessor used by the inner receivers and the sync thread; returns null until onCreate
     * has run.
     */
    static Context getContext(PermissionProtectService permissionProtectService) {
        return permissionProtectService.context;
    }

    /**
     * Binding is not supported; always returns null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called by the system when the service is first created.  Do not call this method directly.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The context must be set before the whitelist manager is built and before any sync thread
        // reads it.
        context = this;
        whiteListManager = new OplusWhiteListManager(context);
        // A sync at creation runs only for a non-system user with permission intercept on; nothing
        // in this service ever syncs the system user.
        int userId = context.getUserId();
        if (userId != UserHandle.USER_SYSTEM && FeatureFlags.isPermissionInterceptEnabled()) {
            syncUserPermissions(userId);
        }
        // Posted so that onCreate returns without waiting for registration; if onDestroy runs
        // first, its unregister calls catch the resulting errors.
        TaskDispatcher.dispatcher.post(() -> registerAllReceivers());
    }

    /**
     * Static hook for the foreground receiver; the sync it starts uses this service's context and
     * whitelist manager with the foreground user's id.
     */
    static void handleUserForeground(PermissionProtectService permissionProtectService, int userId) {
        permissionProtectService.syncUserPermissions(userId);
    }

    /**
     * Each call starts its own thread; the user id travels in every PermissionService intent as
     * extra.PACKAGE_USER_ID.
     */
    private void syncUserPermissions(final int userId) {
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        Logger2.debug("PProtectService", "handleSuberUserPermissions begin, userId:" + userId);
                        // Ends early, without requesting protection or querying, if the service
                        // context has not been set.
                        if (getContext(PermissionProtectService.this) == null) {
                            return;
                        }
                        Cursor cursor = null;
                        PackageManager pm =
                                getContext(PermissionProtectService.this).getPackageManager();
                        List<String> dbPkgNames = new ArrayList<>();
                        try {
                            // Requests protection for 5 * 60 * 1000 = 300000 ms, five minutes,
                            // before the scan; releaseProtect near the end of this try block gives
                            // it back.
                            PackageInfoUtils.addProtect(getContext(PermissionProtectService.this),
                                    whiteListManager, "protect pkg", 5 * 60 * 1000,
                                    protectConnection);
                            // The selection excludes the all_app_count row, and the loop below
                            // also drops null or empty names, so dbPkgNames holds only real
                            // package names.
                            String[] projection = new String[]{"pkg_name"};
                            // 查询数据库中记录的所有包名
                            cursor =
                                    getContext(PermissionProtectService.this).getContentResolver().query(PermissionContract.CONTENT_URI, projection, "pkg_name!='all_app_count'", null, null);
                            if (cursor != null && cursor.getCount() > 0) {
                                while (cursor.moveToNext()) {
                                    String pkgName =
                                            cursor.getString(cursor.getColumnIndex("pkg_name"));
                                    if (pkgName != null && !pkgName.isEmpty()) {
                                        dbPkgNames.add(pkgName);
                                    }
                                }
                            }
                            // 查询当前已经安装的所有包名
                            List<PackageInfo> information = null;
                            List<String> allPkgNames = new ArrayList<>();
                            // If the installed package lookup fails, allPkgNames stays empty. No
                            // adds are sent, and the removal pass below is skipped.
                            try {
                                // GET_PERMISSIONS makes each PackageInfo carry its requested
                                // permissions, and that PackageInfo is what isSkippedPackage
                                // receives.
                                information =
                                        pm.getInstalledPackagesAsUser(
                                                PackageManager.GET_PERMISSIONS, userId);
                            } catch (Exception e) {
                                Logger2.error("PProtectService", e.getMessage());
                            }
                            if (information != null && information.size() > 0) {
                                for (PackageInfo info : information) {
                                    String pkgName = info.packageName;
                                    // Skipped packages are left out of allPkgNames, so if one is
                                    // also recorded and not a system app, the removal pass sends
                                    // it for removal.
                                    if (EventRecorder.isSkippedPackage(getContext(PermissionProtectService.this),
                                            pkgName, info)
                                    ) {
                                        continue;
                                    }
                                    allPkgNames.add(pkgName);
                                }
                            }
                            // 当前已安装的应用包含数据库应用列表中没有的app，并且非系统应用，扫描数据库
                            if (!allPkgNames.isEmpty()) {
                                for (String pkg : allPkgNames) {
                                    // contains on a List is a linear scan, so this costs installed
                                    // times recorded comparisons. Example: installed {a, b},
                                    // recorded {b, c}, no system apps: a gets PACKAGE_ADDED here,
                                    // and c gets PACKAGE_REMOVED in the next loop.
                                    if (!dbPkgNames.contains(pkg) && !PackageUtils.isSystemApp(getContext(PermissionProtectService.this), pkg)) {
                                        // PermissionService does the database work; the action
                                        // string plus the package-name and user-id extras form
                                        // each request.
                                        Intent serviceIntent = new Intent(getContext(PermissionProtectService.this), PermissionService.class);
                                        serviceIntent.setAction("action.PACKAGE_ADDED");
                                        serviceIntent.putExtra("extra.PACKAGE_NAME", pkg);
                                        serviceIntent.putExtra("extra.PACKAGE_USER_ID", userId);
                                        getContext(PermissionProtectService.this).startService(serviceIntent);
                                        Logger2.debug("PProtectService", "handleSuberUserPermissions add:" + pkg + ",userId:" + userId);
                                    }
                                }
                            }
                            // 数据库中存在的应用，当前未安装，并且非系统应用，清理数据库中该app数据
                            if (information != null && !dbPkgNames.isEmpty()) {
                                for (String pkg : dbPkgNames) {
                                    if (!allPkgNames.contains(pkg) && !PackageUtils.isSystemApp(getContext(PermissionProtectService.this), pkg)) {
                                        Intent serviceIntent = new Intent(getContext(PermissionProtectService.this), PermissionService.class);
                                        serviceIntent.setAction("action.PACKAGE_REMOVED");
                                        serviceIntent.putExtra("extra.PACKAGE_NAME", pkg);
                                        serviceIntent.putExtra("extra.PACKAGE_USER_ID", userId);
                                        getContext(PermissionProtectService.this).startService(serviceIntent);
                                        Logger2.debug("PProtectService", "handleSuberUserPermissions remove:" + pkg + ",userId:" + userId);
                                    }
                                }
                            }

                            // Falls back to an empty string when the property is not set.
                            String ota = SystemProperties.get("ro.build.version.ota", "");
                            // 保存上一次启动的OTA版本
                            SharedPreferences ps =
                                    PreferenceManager.getDefaultSharedPreferences(getContext(PermissionProtectService.this));
                            String oldVersion = ps.getString("ota_version", "");
                            // Writes only when nothing is stored or the stored value differs, and
                            // apply writes in the background. Example: stored "A" and property "B"
                            // gives a write of "B"; stored "B" gives no write.
                            if (TextUtils.isEmpty(oldVersion) || (!TextUtils.isEmpty(oldVersion) && !oldVersion.equals(ota))) {
                                SharedPreferences.Editor editor = ps.edit();
                                editor.putString("ota_version", ota);
                                editor.apply();
                            }
                            PackageInfoUtils.releaseProtect(getContext(PermissionProtectService.this), whiteListManager);
                        } catch (Exception e) {
                            // Any exception ends the sync with a debug log; finally still closes
                            // the cursor.
                            Log.d("PProtectService", "handleSuberUserPermissions error:" + e.getMessage());
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                })
                .start();
    }

    /**
     * Called by the system every time a client explicitly starts the service by calling
     * {@link Context#startService}.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Each unregister call catches the exception for a receiver that was never registered, for
        // example when a feature flag was off or the posted registration had not run yet, so
        // onDestroy always reaches super.onDestroy.
        unregisterUserForegroundReceiver();
        unregisterJaltaLorReceiver();
        // 注销开机注册广播
        unregisterBootRegReceiver();
        // 注销locale change广播
        unregisterLocaleReceiver();
        super.onDestroy();
    }

    /**
     * Runs on the dispatcher after onCreate. The foreground and boot-registration receivers depend
     * on feature flags; the config-update and locale receivers are registered whenever this runs.
     */
    private void registerAllReceivers() {
        registerUserForegroundReceiver();
        // 注册romUpdate广播
        registerJaltaLorReceiver();
        // 注册开机注册广播
        registerBootRegReceiver();
        registerLocaleReceiver();
    }

    private void registerBootRegReceiver() {
        // The flag is read at registration time only; unregisterBootRegReceiver tries to
        // unregister whether or not this branch ran.
        if (FeatureFlags.isRecommendEnabled(context)) {
            IntentFilter bootRegFilter = new IntentFilter();
            bootRegFilter.addAction("com.coloros.bootreg");
            this.registerReceiver(bootRegReceiver, bootRegFilter,
                    "com.oplus.permission.safe.SECURITY",
                    null, Context.RECEIVER_EXPORTED);
        }
    }

    private void registerLocaleReceiver() {
        IntentFilter localeFilter = new IntentFilter();
        localeFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        registerReceiver(localeReceiver, localeFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    private void registerUserForegroundReceiver() {
        // The same flag guards unregisterUserForegroundReceiver, so registering and unregistering
        // agree as long as the flag does not change in between.
        if (FeatureFlags.isPermissionInterceptEnabled()) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_USER_FOREGROUND);
            registerReceiver(userForegroundReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
    }

    private void unregisterBootRegReceiver() {
        if (bootRegReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; it is logged instead of propagated.
                unregisterReceiver(bootRegReceiver);
            } catch (Exception e) {
                Logger2.error("PProtectService", e.getMessage());
            }
        }
    }

    private void unregisterLocaleReceiver() {
        if (localeReceiver != null) {
            try {
                unregisterReceiver(localeReceiver);
            } catch (Exception e) {
                Logger2.error("PProtectService", e.getMessage());
            }
        }
    }

    private void unregisterUserForegroundReceiver() {
        if (FeatureFlags.isPermissionInterceptEnabled() && userForegroundReceiver != null) {
            try {
                unregisterReceiver(userForegroundReceiver);
            } catch (Exception e) {
                Logger2.error("PProtectService", e.getMessage());
            }
        }
    }

    /**
     * Registers through the context field, which is this service once onCreate has run. The
     * receiver is exported, so the permission argument limits which senders can reach it.
     */
    public void registerJaltaLorReceiver() {
        IntentFilter jaltaLorFilter = new IntentFilter();
        jaltaLorFilter.addAction("oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS");
        context.registerReceiver(jaltaLorReceiver, jaltaLorFilter,
                "oplus.permission.OPLUS_COMPONENT_SAFE", null, Context.RECEIVER_EXPORTED);
    }

    /**
     * Always attempted, because registration is unconditional; a failure such as a registration
     * that never ran is only logged.
     */
    public void unregisterJaltaLorReceiver() {
        try {
            unregisterReceiver(jaltaLorReceiver);
        } catch (Exception e) {
            Logger2.error("PProtectService", e.getMessage());
        }
    }
}

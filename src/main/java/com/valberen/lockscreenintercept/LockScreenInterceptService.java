/*
 * Runs a bound service that keeps per-package lock-screen intercept states and pushes them to
 * OplusLockScreenManager. A start request registers a lock-screen callback and launches an
 * InterceptConfigLoader on a worker HandlerThread, and message 4 on that thread copies the loaded
 * user and system tables and applies them. Binder calls, broadcasts, package removals and
 * intercept callbacks are all routed to the worker handler. There, states are merged with system
 * overrides, sent to the manager, optionally saved as XML, and then filtered into showToUserList
 * for clients. The "updating-config" marker in pendingTasks keeps a single load in flight until
 * the filtered list is rebuilt or an apply fails.
 */
package com.valberen.lockscreenintercept;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.util.Xml;

import com.android.internal.content.PackageMonitor;
import com.oplus.lockscreen.IInterceptWindow;
import com.oplus.lockscreen.IOplusLockScreenCallback;
import com.oplus.lockscreen.OplusLockScreenManager;
import com.oplus.settings.OplusSettings;

import app.jaltalor.AutoRevokeManager;
import pritenix.FeatureFlags;

import lockscreen.AppSizeDbHelper;
import lockscreen.InterceptList;
import lockscreen.InterceptLog;
import lockscreen.InterceptStatistics;
import lockscreen.InterceptWhitelist;
import lockscreen.intercept.InterceptActionHelper;
import lockscreen.intercept.InterceptConfigLoader;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

public class LockScreenInterceptService extends Service {
    /**
     * Guards the rebuild of showToUserList and the swap of both config tables in onConfigLoaded;
     * getPackageConfigList locks showToUserList itself instead.
     */
    private static final Object lock = new Object();
    /**
     * Read once when the class loads, so a later change to the property only takes effect after
     * the process restarts.
     */
    private static final boolean debugEnabled = SystemProperties.getBoolean("persist.sys.assert.panic", false);
    /**
     * Holds the package from the latest message 1; the dialog runnable takes its own copy because
     * this field can change during the 3000 ms delay.
     */
    private String packageName;
    public InterceptList configStore;
    /**
     * Filtered copy of userConfig without uninstalled, system and whitelisted packages;
     * getPackageConfigList returns it and reportShowCount counts it.
     */
    private Hashtable<String, Integer> showToUserList = new Hashtable<>();
    /**
     * Maps each package to a state chosen by the user or loaded from storage; writeUserConfig
     * keeps only states 1 and 2.
     */
    private Hashtable<String, Integer> userConfig = new Hashtable<>();
    /**
     * System-supplied overrides keyed by package. In applyPackagesState a value of 0 leaves the
     * user state alone, 701 removes the package from both tables, and any other value replaces the
     * state that is sent.
     */
    private Hashtable<String, Integer> rusControlList = new Hashtable<>();
    private DefaultDialerReceiver dialerReceiver;
    private InterceptConfigLoader configLoader;
    private JaltaLorReceiver jaltaLorReceiver;
    /**
     * Packages that have already been given an intercept dialog; a package is prompted again only
     * after removePackageState drops it with state 3.
     */
    private List<String> dialogPackages = new ArrayList<>();
    private Context context;
    private Handler mainHandler;
    private MessageHandler workHandler;
    private InterceptActionHelper dialogHelper;
    /**
     * Holds the "updating-config" marker while a configuration load is in progress.
     */
    private List<String> pendingTasks = new ArrayList<>();
    /**
     * Stays null until onStartCommand; while it is null, applyPackagesState sends nothing to the
     * manager.
     */
    private OplusLockScreenManager lockScreenManager = null;
    private final IInterceptWindow.Stub binder = new IInterceptWindow.Stub() {

        @Override
        public void changePackageState(String packageName, int state) {
            InterceptLog.debugTagged("Service", "changePackageState packageName:" + packageName + " state:" + state);
            // Queued as message 2, so the worker applies the state and also reports a statistics
            // event with report value 1.
            sendStateMessageWithArg(2, packageName, state);
        }

        @Override
        public void colseAllPackageState(String packageName, int state) {
            InterceptLog.debugTagged("Service", "changePackageState packageName:" + packageName + " state:" + state);
            // Posted straight to the worker as a runnable, so unlike changePackageState no
            // statistics event is reported.
            workHandler.post(() -> setUserSwitch(packageName, state));
        }

        @Override
        public void getPackageConfigList(List<String> configName, List<String> configState) {
            if (debugEnabled) {
                InterceptLog.debugTagged("Service", "getPackageConfigList");
            }

            // Hashtable methods lock on the table itself, so holding its monitor keeps put and
            // clear out while both output lists are filled in the same order.
            synchronized (showToUserList) {
                for (Map.Entry<String, Integer> entry : showToUserList.entrySet()) {
                    String key = entry.getKey();
                    String value = String.valueOf(entry.getValue());
                    configName.add(key);
                    configState.add(value);
                }
            }
        }
    };
    private final IOplusLockScreenCallback.Stub lockScreenCallback = new IOplusLockScreenCallback.Stub() {
        public void showDialogForIntercpet(String packageName) {
            InterceptLog.info("Service","IOplusLockScreenCallback -> showDialogForIntercpet packageName:" + packageName);
            // Callbacks that arrive for a user other than the foreground one are dropped, so no
            // dialog is queued for a background user.
            if (ActivityManager.getCurrentUser() != UserHandle.myUserId()) {
               if (debugEnabled) {
                   InterceptLog.debugTagged("Service", "not current user");
               }
               return;
            }

            // Sent as message 1; the worker then decides whether a dialog is still due for this
            // package.
            sendStateMessage(1, packageName);
        }
    };
    private PackageMonitor packageMonitor = new PackageMonitor() {
        @Override
        public void onPackageRemoved(String packageName, int uid) {
            super.onPackageRemoved(packageName, uid);
            // A package under system control has its state re-resolved from rusControlList, and an
            // ordinary user entry is cleared with state 3; a package in neither table is ignored.
            if (rusControlList.containsKey(packageName)) {
                removePackageState(packageName, 0);
            } else if (userConfig.containsKey(packageName)) {
                removePackageState(packageName, 3);
            }
        }
    };

    private BroadcastReceiver userSwitchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_USER_SWITCHED.equals(action)) {
                Message msg = Message.obtain();
                msg.what = 4;
                // After a 3000 ms delay, message 4 reapplies the tables held by the current
                // configLoader; no new load is started here.
                workHandler.sendMessageDelayed(msg, 3000);
                InterceptLog.debugTagged("Service", "onReceive: user change and update List");
            }
        }
    };

    /**
     * Merges system overrides into the given map and sends it, then the feature-flag packages, to
     * the manager. It then saves userConfig if asked and schedules a rebuild of showToUserList.
     */
    private void applyPackagesState(Map<String, Integer> mUserListMap, boolean updateUserRecord) {
        if (this.lockScreenManager != null) {
            InterceptLog.debugTagged("Service", "setPackagesState: Send package config to InterceptWindowService");
            if (debugEnabled) {
                InterceptLog.debugTagged("Service", "size = " + mUserListMap.size() + ", package = " + mUserListMap.entrySet().toString());
            }

            try {
                // Locks the map being edited; the callers shown here each pass a freshly built
                // HashMap.
                synchronized (mUserListMap) {
                    for (Map.Entry<String, Integer> entry : mUserListMap.entrySet()) {
                        if (this.rusControlList.containsKey(entry.getKey())) {
                            Integer currentStatus = this.rusControlList.get(entry.getKey());
                            int status;
                            if (currentStatus != null) {
                                status = currentStatus.intValue();
                            } else {
                                // Hashtable rejects null values, so null here can only mean the
                                // key was gone by the time of get; the package is then treated as
                                // state 2.
                                status = 2;
                            }

                            // Example: a user state of 1 with override 2 sends 2, while with
                            // override 0 the user's 1 is sent unchanged.
                            if (status != 0) {
                                if (status == 701) {
                                    this.userConfig.remove(entry.getKey());
                                    this.rusControlList.remove(entry.getKey());
                                }

                                // Only values of existing keys are replaced, which is not a
                                // structural change, so the loop over the entry set is not
                                // disturbed.
                                mUserListMap.put(entry.getKey(), status);
                                InterceptLog.debug("package = " + entry.getKey() + "is in RusControlList and its value is " + status);
                            }
                        }
                    }

                    this.lockScreenManager.setPackagesState(mUserListMap);
                    // Sent after the main map, so packages from FeatureFlags reach the manager
                    // last, with state 1.
                    this.addCustomizedPackages();
                }
            } catch (Exception e) {
                InterceptLog.errorTagged("Service", "setPackagesState fail. " + e.getMessage());
                // Clears the marker so that a failed apply does not block later loads.
                this.pendingTasks.remove("updating-config");
            }
        }

        // onConfigLoaded passes false, since its tables were just read from storage.
        if (updateUserRecord) {
            this.writeUserConfig();
        }

        // Runs even when the manager is null, so showToUserList still follows userConfig.
        postUpdateApps();
    }

    private void removePackageState(String packageName, int state) {
        int userConfig;
        // State 0 means take the override value, defaulting to 2. Trace for a removed package
        // whose override is 701: it is first put into userConfig as 701, then applyPackagesState
        // drops it from both tables, and writeUserConfig no longer sees it.
        if (state == 0) {
            Integer stats = rusControlList.get(packageName);
            if (stats != null) {
                userConfig = stats.intValue();
            } else {
                userConfig = 2;
            }
        } else {
            userConfig = state;
        }

        Map<String, Integer> mUserSetting = new HashMap<>();
        mUserSetting.put(packageName, userConfig);
        if (debugEnabled) {
            InterceptLog.debugTagged("Service", "setUserRemove: packageName = " + packageName + ", state = " + userConfig);
        }

        // State 3 forgets the package completely, including its dialog record, so a later
        // intercept callback for it can prompt again.
        if (userConfig == 3) {
            this.userConfig.remove(packageName);
            if (debugEnabled) {
                InterceptLog.debugTagged("Service", "setUserRemove: mShowDialogPackage remove " + packageName);
            }

            if (this.dialogPackages.contains(packageName)) {
                this.dialogPackages.remove(packageName);
            }

            applyPackagesState(mUserSetting, true);
        } else {
            this.userConfig.put(packageName, userConfig);
            if (debugEnabled) {
                InterceptLog.debugTagged("Service", "setUserRemove: mShowDialogPackage put " + packageName);
            }

            applyPackagesState(mUserSetting, true);
        }

        // applyPackagesState has already posted a rebuild, so this queues another one behind it on
        // the worker.
        postUpdateApps();
    }

    /**
     * Records a user choice, tells AutoRevokeManager about the package's uid, then applies and
     * saves the state.
     */
    private void setUserSwitch(String packageName, int state) {
        Map<String, Integer> mUserSetting = new HashMap<>();
        mUserSetting.put(packageName, state);
        this.userConfig.put(packageName, state);
        try {
            int uid = this.context.getPackageManager().getPackageUid(packageName, 0);
            AutoRevokeManager.getInstance(this.context).onPermissionChanged(uid);
        } catch (Exception e) {
            // A failed uid lookup only skips the AutoRevokeManager call; the state is still stored
            // and applied.
            InterceptLog.debugTagged("Service", "setUserSwitch: packageName = " + packageName + ". " + e.getMessage());
        }

        applyPackagesState(mUserSetting, true);
    }

    private void unregisterReceivers() {
        // Each receiver is unregistered in its own try, so one that was never registered does not
        // stop the others.
        try {
            this.unregisterReceiver(this.userSwitchReceiver);
        } catch (Exception e) {
        }

        try {
            this.unregisterReceiver(this.dialerReceiver);
        } catch (Exception e) {
        }
        try {
            this.unregisterReceiver(this.jaltaLorReceiver);
        } catch (Exception e) {
        }

    }

    private void updateAppsForUser() {
        // With nothing loaded, the previous showToUserList is kept and only the marker is cleared.
        if (this.context == null || this.userConfig.isEmpty()) {
            InterceptLog.warnTagged("Service", "updateAppsForUser fail.");
            pendingTasks.remove("updating-config");
            return;
        }

        synchronized (lock) {
            this.showToUserList.clear();
            if (debugEnabled) {
                InterceptLog.verbose("Service", "updateAppsForUser: mRusAndUserConfigList " + this.userConfig.toString());
            }

            ApplicationInfo appInfo = null;
            for (Map.Entry<String, Integer> entry : this.userConfig.entrySet()) {
                String packageName = entry.getKey();
                try {
                    appInfo = this.context.getPackageManager().getApplicationInfo(packageName, 8192);
                } catch (PackageManager.NameNotFoundException e) {
                    appInfo = null;
                    if (debugEnabled) {
                        InterceptLog.verbose("Service", "updateAppsForUser: not install " + packageName);
                    }
                }

                if (appInfo != null) {
                    boolean isSysApp = appInfo.isSystemApp();
                    boolean isWhitelist = InterceptWhitelist.isWhitelisted(this.context, appInfo.packageName);
                    // System apps and whitelisted apps are never shown to the user, even when they
                    // have a state.
                    boolean condition = isSysApp || isWhitelist;
                    if (!condition) {
                        this.showToUserList.put(packageName, entry.getValue());
                    } else if (debugEnabled) {
                        InterceptLog.verbose("Service", "not add " + packageName + " for " + isSysApp + "|" + isWhitelist);
                    }
                }
            }

            // Saves the new list size while the lock is still held, so the stored count matches
            // the list just rebuilt.
            reportShowCount();
        }

        if (debugEnabled) {
            InterceptLog.debugTagged("Service", "mShowToUserList: size=" + this.showToUserList.size() + ", " + this.showToUserList.toString());
        }

        // Ends a load cycle; only after this can startConfigLoad create a new loader.
        pendingTasks.remove("updating-config");
    }

    private void postUpdateApps() {
        LockScreenInterceptService service = this;
        // Posting keeps the rebuild on the worker thread, after any messages already queued there.
        workHandler.post(() -> service.updateAppsForUser());
    }

    private void startConfigLoad(Handler handler, Context context) {
        // A second request while a load is pending is only logged, not queued.
        if (!pendingTasks.contains("updating-config")) {
            this.pendingTasks.add("updating-config");
            // The loader is given the worker handler; when message 4 arrives, onConfigLoaded reads
            // its interceptConfig and interceptSystemConfig maps.
            this.configLoader = new InterceptConfigLoader(handler, context);
            this.configLoader.start();
        } else {
            if (debugEnabled) {
                InterceptLog.debugTagged("Service", "updating the config , wait to finish...");
            }
        }
    }

    private void onConfigLoaded() {
        synchronized (lock) {
            if (this.configLoader != null) {
                // Fresh Hashtable copies replace the tables instead of sharing the loader's maps.
                userConfig = new Hashtable<>(this.configLoader.interceptConfig);
                rusControlList = new Hashtable<>(this.configLoader.interceptSystemConfig);
            }

            // Applied from a HashMap copy, so override values written into it leave userConfig
            // unchanged.
            applyPackagesState(new HashMap<>(userConfig), false);
        }
    }

    private void reportShowCount() {
        long size;
        if (context == null) {
            return;
        } else {
            size = this.showToUserList.size();
        }

        AppSizeDbHelper conn = AppSizeDbHelper.getInstance(context);
        // The count is narrowed to int for AppSizeDbHelper.
        conn.saveAppSize((int) size);
    }

    private void writeUserConfig() {
        OutputStream writeConfig = null;

        try {
            writeConfig = OplusSettings.writeConfig(context, "config/sys_wms_intercept_window_user.xml", 0);
            // A null stream returns before serializing, and finally then has nothing to close.
            if (writeConfig == null) {
                return;
            }

            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(writeConfig, "utf-8");
            serializer.startDocument("utf-8", Boolean.valueOf(true));

            for (Map.Entry<String, Integer> entry : this.userConfig.entrySet()) {
                // Only states 1 and 2 are written, each as a package element with the name in att
                // and the state in value; other states live only in memory.
                if (entry.getValue() == 1 || entry.getValue() == 2) {
                    serializer.startTag(null, "package");
                    serializer.attribute(null, "att", entry.getKey());
                    serializer.attribute(null, "value", String.valueOf(entry.getValue()));
                    serializer.endTag(null, "package");
                }
            }

            serializer.endDocument();
        } catch (IOException e) {
            InterceptLog.errorWithThrowable("Service", "Got execption OPLUS_INTERCEPT_CONFIG_USER", e);
        } finally {
            // Closing in finally runs whether serializing succeeded or threw an IOException.
            if (writeConfig != null) {
                try {
                    writeConfig.close();
                } catch (IOException e) {
                    InterceptLog.errorWithThrowable("Service", "Got execption close permReader.", e);
                }
            }

        }

    }

    private void addCustomizedPackages() {
        List<String> customizedPackages = FeatureFlags.getShowOnLockscreenList(context);
        // With no customized packages, nothing extra is sent to the manager.
        if (customizedPackages.isEmpty()) {
            InterceptLog.debugTagged("Service", "addCustomizeControlList: null object!");
            return;
        }

        Map<String, Integer> list = new HashMap<>();
        for (int i = 0; i < customizedPackages.size(); i++) {
            list.put(customizedPackages.get(i), 1);
        }

        this.lockScreenManager.setPackagesState(list);
    }

    private void registerReceivers() {
        // Runs on the worker thread, posted from onCreate; a dialer change arrives later as
        // message 2 with state 1.
        this.registerReceiver(this.dialerReceiver, new IntentFilter("android.telecom.action.DEFAULT_DIALER_CHANGED"), 2);
        this.registerReceiver(this.jaltaLorReceiver, new IntentFilter("oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS"), 2);
        this.registerMultiUserReceiver();
    }

    /**
     * Reports a setting change only when arg1 is 1 or 2; any other state sends no statistics.
     */
    private void handleWindowMessage(Message act, int report) {
        int arg = act.arg1;
        String packageName = (String) act.obj;

        if (arg == 1) {
            InterceptStatistics.reportSettingChanged(this.context, packageName, true, report);
        } else if (arg == 2) {
            InterceptStatistics.reportSettingChanged(this.context, packageName, false, report);
        }

    }

    private void registerMultiUserReceiver() {
        if (this.context == null) {
            return;
        }

        IntentFilter mUserRecevier = new IntentFilter("android.intent.action.USER_SWITCHED");
        // Registered on the context field, which onCreate sets to this service, so
        // unregisterReceivers can remove it with unregisterReceiver.
        this.context.registerReceiver(userSwitchReceiver, mUserRecevier, 4);
        InterceptLog.debugTagged("Service", "registerMultiUserReceiver: success ");
    }

    private void sendStateMessage(int state, String packageName) {
        // Messages sent before onCreate creates the worker handler are logged and dropped.
        if (this.workHandler != null) {
            Message msg = Message.obtain();
            msg.what = state;
            msg.obj = packageName;
            this.workHandler.sendMessage(msg);
        } else {
            InterceptLog.errorTagged("Service", "sendStateMessage: mHandler is null");
        }

    }

    private void sendStateMessageWithArg(int what, String packageName, int stats) {
        if (this.workHandler != null) {
            Message msg = Message.obtain();
            msg.what = what;
            msg.obj = packageName;
            msg.arg1 = stats;
            this.workHandler.sendMessage(msg);
        } else {
            InterceptLog.errorTagged("Service", "sendStateMessage: mHandler is null");
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        if (debugEnabled) {
            InterceptLog.debugTagged("Service", "onBind");
        }

        // Every bind returns the same binder instance.
        return binder;

    }

    @Override
    public void onCreate() {
        InterceptLog.info("Service", "onCreate: LockScreenInterceptService is starting...");
        this.context = this;
        this.configStore = new InterceptList(this.context);
        // The worker thread runs messages, posted runnables and package monitor callbacks one at a
        // time.
        HandlerThread thread = new HandlerThread("InterceptLockScreenWindow");
        thread.start();
        this.workHandler = new MessageHandler(thread.getLooper());
        // Main-thread handler, used here only to show intercept dialogs.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.dialogHelper = new InterceptActionHelper(this.context, this.workHandler);
        // PackageMonitor callbacks run on the worker looper for all users, so removals are handled
        // in order with other state changes.
        this.packageMonitor.register(this.context, this.workHandler.getLooper(), UserHandle.ALL, true);
        this.dialerReceiver = new DefaultDialerReceiver();
        this.jaltaLorReceiver = new JaltaLorReceiver();
        LockScreenInterceptService service = this;
        this.workHandler.post(() -> service.registerReceivers());
    }

    @Override
    public void onDestroy() {
        if (this.lockScreenManager != null) {
            // Stops the manager from delivering showDialogForIntercpet to this instance.
            this.lockScreenManager.unregisterLockScreenCallback(lockScreenCallback);
        }

        InterceptLog.debugTagged("Service", "onDestory.");
        super.onDestroy();
        this.unregisterReceivers();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (debugEnabled) {
            InterceptLog.debugTagged("Service", "onStartCommand");
        }

        // Looked up on every start request, and the callback is registered again each time the
        // manager is available.
        this.lockScreenManager = OplusLockScreenManager.getInstance();
        if (this.lockScreenManager != null) {
            if (debugEnabled) {
                InterceptLog.debugTagged("Service", "register LockScreenCallback");
            }
            this.lockScreenManager.registerLockScreenCallback(lockScreenCallback);
        }

        // Starts a load unless one is pending; START_NOT_STICKY tells the system not to recreate
        // the service on its own after it is killed.
        this.startConfigLoad(workHandler, context);
        return Service.START_NOT_STICKY;
    }

    private class DefaultDialerReceiver extends BroadcastReceiver {
        public DefaultDialerReceiver() {
        }

        @Override
        @SuppressLint("UnsafeBroadcastReceiverActionDetector")
        public void onReceive(Context context, Intent intent) {
            // The new default dialer is given state 1 through message 2, which also reports a
            // statistics event.
            String defaultDialer = intent.getStringExtra("android.telecom.extra.CHANGE_DEFAULT_DIALER_PACKAGE_NAME");
            if (debugEnabled) {
                InterceptLog.debugTagged("Service", "defaultDialerChange:" + defaultDialer);
            }

            LockScreenInterceptService.this.sendStateMessageWithArg(2, defaultDialer, 1);
        }
    }

    private class JaltaLorReceiver extends BroadcastReceiver {
        private JaltaLorReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS".equals(action)) {
                List<String> updatedConfigList = new ArrayList<>();
                try {
                    // If reading the extra throws, the empty list is kept; a null result is
                    // checked below.
                    updatedConfigList = intent.getStringArrayListExtra("ROM_UPDATE_CONFIG_LIST");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reloads only when the updated list names this intercept configuration.
                if (updatedConfigList != null && updatedConfigList.contains("sys_wms_intercept_window")) {
                    if (debugEnabled) {
                        InterceptLog.verbose("Service", "update rus list");
                    }
                    InterceptList.clearDefaultModes();
                    // If a load is already pending, this update is only logged.
                    startConfigLoad(workHandler, LockScreenInterceptService.this.context);
                }
            }
        }
    }

    private class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Overwritten on every message 1.
                    LockScreenInterceptService.this.packageName = (String) msg.obj;
                    if (LockScreenInterceptService.this.dialogPackages != null && !LockScreenInterceptService.this.dialogPackages.contains(LockScreenInterceptService.this.packageName)) {
                        InterceptLog.debugTagged("Service", "showDialog for :" + LockScreenInterceptService.this.packageName);
                        // Recorded before the delay, so repeated callbacks within the 3000 ms do
                        // not queue a second dialog.
                        LockScreenInterceptService.this.dialogPackages.add(LockScreenInterceptService.this.packageName);
                        InterceptStatistics.recordPackage(LockScreenInterceptService.this.packageName);
                        final String dialogPackage = LockScreenInterceptService.this.packageName;
                        // Shown on the main thread after 3000 ms.
                        LockScreenInterceptService.this.mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                LockScreenInterceptService.this.dialogHelper.showInterceptDialog(dialogPackage);
                            }
                        }, 3000L);
                    } else {
                        InterceptLog.debugTagged("Service", "already accept dialog require for package:" + LockScreenInterceptService.this.packageName + ". Not deal one more time.");
                    }
                    break;
                case 2:
                    // Message 2 applies the state and reports with 1; message 3 does the same but
                    // reports with 0.
                    setUserSwitch((String) msg.obj, msg.arg1);
                    handleWindowMessage(msg, 1);
                    break;
                case 3:
                    setUserSwitch((String) msg.obj, msg.arg1);
                    handleWindowMessage(msg, 0);
                    break;
                case 4:
                    // Message 4 applies the tables held by the current loader.
                    onConfigLoaded();
                    break;
            }

        }
    }

}

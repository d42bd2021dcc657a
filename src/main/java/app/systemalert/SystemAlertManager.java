/*
 * Keeps a whitelist of package names and sets the system-alert-window app-op for packages, as a
 * lazily created singleton. init starts a background handler thread, watches the user config file,
 * registers a receiver for config-update and package broadcasts, and posts message 1. Message 1
 * builds the whitelist from the stored and local copies and then runs the SystemAlertManager2
 * setup steps. scheduleRusUpdate posts message 2, which reads a new whitelist, saves it and
 * reconciles it through syncRusList. init must run first because it starts the thread and creates
 * the handler. rusList and userConfig are replaced on the handler and file-observer threads, while
 * the getters hand them out directly.
 */
package app.systemalert;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.UserHandle;
import android.util.ArrayMap;
import android.util.Log;

import com.oplus.multiapp.OplusMultiAppManager;
import com.valberen.systemalert.SystemAlertRecevier;

import pritenix.FeatureFlags;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *单例模式，功能的处理中心，负责白名单的更新与配置的加载与应用
 */
public class SystemAlertManager {

    private AppOpsManager appOpsManager;
    private Context context;
    private final HandlerThread handlerThread = new HandlerThread("SystemAlertManager");
    private ConfigFileObserver configObserver;
    /**
     * Packages added through addCustomEntry; syncRusList never revokes a package listed here.
     */
    private ArrayMap<String, String> customList = new ArrayMap<>();
    /**
     * Replaced as a whole by updateUserConfig: on message 1, on each message 2 that gets past its
     * checks, and whenever the watched file is closed after a write.
     */
    private Map<String, Integer> userConfig = new HashMap<>();
    private SystemAlertRecevier receiver;

    /**
     * Current whitelist keyed by package name; built on message 1 and reconciled by syncRusList.
     */
    private ArrayMap<String, String> rusList = new ArrayMap<>();
    /**
     * Zero means no time has been set; getUpdateTime reports that case as -1.
     */
    private long updateTime = 0;

    /**
     * Read once in init for user 0; setAlertState also applies its mode under user 999 to the
     * packages in it.
     */
    private List<String> multiAppList = new ArrayList<>();

    /**
     * volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile SystemAlertManager instance;

    private MessageHandler handler;

    public static SystemAlertManager getInstance() {
        if (instance == null) {
            synchronized (SystemAlertManager.class){
                if(instance == null){
                    instance = new SystemAlertManager();
                }
            }
        }
        return instance;
    }

    private void updateUserConfig(Context context) {
        userConfig = SystemAlertConfig.readUserConfig(context);
        Log.d("SystemAlertManager","updateUserCfgMap mUserCfgMap:  " + userConfig);
    }

    public ArrayMap<String, String> getRusList() {
        return rusList;
    }

    public long getUpdateTime() {
        // For example, before any setUpdateTime call this returns -1 rather than 0.
        if (updateTime != 0) {
            return updateTime;
        }
        return -1;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * other Function get userCfg use it
     * @return 返回用户配置
     */
    public Map<String, Integer> getUserConfig() {
        return userConfig;
    }

    /**
     * init param and register Receiver
     * @param context ctx
     */
    public void init(Context context) {
        // The thread must be started before getLooper so the handler is bound to its looper and
        // the messages run off the caller's thread.
        handlerThread.start();
        handler = new MessageHandler(handlerThread.getLooper());
        receiver = new SystemAlertRecevier();
        multiAppList = OplusMultiAppManager.getInstance().getMultiAppList(0);
        this.context = context;
        //register ConfigFile to monitor: the file OplusSettings keeps as "systemalert/system_alert_user_config.xml"
        File file = new File(Environment.getDataDirectory(), "oplus/os/systemalert/system_alert_user_config.xml");
        configObserver = new ConfigFileObserver(file);
        configObserver.startWatching();

        IntentFilter updateSuccessIntentFilter = new IntentFilter();
        updateSuccessIntentFilter.addAction("oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS");
        IntentFilter pkgIntentFilter = new IntentFilter();
        pkgIntentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        pkgIntentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        pkgIntentFilter.addAction("oplus.intent.action.MULTI_APP_PACKAGE_ADDED");
        pkgIntentFilter.addDataScheme("package");
        // Config-update broadcasts are only accepted from senders holding the named permission;
        // package broadcasts are registered as not exported.
        context.registerReceiver(receiver, updateSuccessIntentFilter,
                "oplus.permission.OPLUS_COMPONENT_SAFE", null,
                Context.RECEIVER_EXPORTED_UNAUDITED);
        context.registerReceiver(receiver, pkgIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        // Message 1 carries the context to the handler thread, where the whitelist files are read.
        Message msg = new Message();
        msg.what = 1;
        msg.obj = context;
        handler.sendMessage(msg);
    }

    public void addCustomEntry(String packageName, String str) {
        customList.put(packageName,str);
    }

    class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1: {
                    Log.d("SystemAlertManager","init, exp: "+ !FeatureFlags.isPermissionInterceptEnabled());
                    Context context = (Context) msg.obj;
                    String rusWhitelist = SystemAlertConfig.readWhitelistConfig(context);
                    String localWhiteList = SystemAlertConfig.readLocalWhitelist(context);
                    // With no stored RUS copy, the local whitelist is saved as that copy and used
                    // on its own.
                    if (rusWhitelist == null) {
                        Log.d("SystemAlertManager", "rus file not exist, save file from local file");
                        SystemAlertConfig.saveWhitelistFile(localWhiteList, context);
                        rusList = SystemAlertConfig.parseWhitelistXml(localWhiteList);
                    }else {
                        // putAll runs after the RUS entries, so local values win on shared keys:
                        // RUS {a:x, b:y} with local {b:z} gives {a:x, b:z}. If the RUS copy fails
                        // to parse, rusList keeps its earlier value.
                        ArrayMap<String, String> map1 = SystemAlertConfig.parseWhitelistXml(rusWhitelist);
                        ArrayMap<String, String> map2 = SystemAlertConfig.parseWhitelistXml(localWhiteList);
                        if (map1 != null) {
                            ArrayMap<String, String> mapTemp = new ArrayMap<>(map1);
                            if (map2 != null) {
                                mapTemp.putAll(map2);
                            }
                            rusList = new ArrayMap<>(mapTemp);
                        }
                    }

                    // rusList can only be null here when parsing the local whitelist returned null
                    // in the first branch.
                    if(rusList == null){
                        Log.e("SystemAlertManager","init error");
                    }

                    // Runs after rusList has been set, so the SystemAlertManager2 steps below
                    // start from the loaded whitelist and the refreshed user config.
                    updateUserConfig(context);
                    SystemAlertManager2.recoverSystemAlertSettings(context);
                    SystemAlertManager2.allowQualifiedApps(context);
                    SystemAlertManager2.applyMdmOrder(context);
                    break;
                }
                case 2: {
                    Log.d("SystemAlertManager","RUS update");
                    Context context = (Context) msg.obj;
                    // When the query or the parse returns null, the handler returns before
                    // anything is saved or synced.
                    String whiteList = SystemAlertConfig.queryWhitelistXml(context,"safe_floatwindow_whitelist");
                    if (whiteList == null) {
                        Log.e("SystemAlertManager","RUS String null");
                        return;
                    }
                    ArrayMap<String, String> updateRusList = SystemAlertConfig.parseWhitelistXml(whiteList);
                    if (updateRusList == null) {
                        Log.w("SystemAlertManager","version not update");
                        return;
                    }
                    updateUserConfig(context);
                    // The new whitelist is saved before syncRusList reconciles rusList against it.
                    SystemAlertConfig.saveWhitelistFile(whiteList,context);
                    syncRusList(context, updateRusList);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Reloads userConfig on CLOSE_WRITE only, which fires after a writer finishes the file; all
     * other events are ignored. The constructor only logs a missing file and still watches the
     * path.
     */
    private class ConfigFileObserver extends FileObserver {
        public ConfigFileObserver(File file) {
            super(file);
            if (!file.exists()) {
                Log.e("SystemAlertManager", "can't read user config because no file in systemalert/system_alert_user_config.xml");
            }
        }
        @Override
        public void onEvent(int event, String path) {
            switch (event) {
                case FileObserver.CLOSE_WRITE:
                    updateUserConfig(context);
                    break;
                default:
                    break;
            }
        }
    }

    public void setUpdateTime(long time) {
        updateTime = time;
    }

    /**
     * Looks up the package, derives the uid and writes the mode only when it differs from the
     * current one and the package requests the permission. An uninstalled or unresolved package
     * returns without a change, and the AppOpsManager is fetched once and cached.
     */
    public void applyAlertMode(Context context, String key, int id, int alertLevel) {
        if (this.appOpsManager == null) {
            this.appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        }

        PackageInfo packageInfo;
        ApplicationInfo appInfo;

        try {
            packageInfo = context.getPackageManager().getPackageInfo(key, PackageManager.GET_PERMISSIONS);
            appInfo = packageInfo != null ? packageInfo.applicationInfo : null;
            if (packageInfo == null || appInfo == null) {
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }

        int uid = packageInfo.applicationInfo.uid;

        // For id 999, the uid is rebuilt from the same app id under user 999 using
        // UserHandle.getUid; any other id keeps the uid from the package info.
        if (id == 999) {
            uid = UserHandle.getUid(id, UserHandle.getAppId(uid));
        }

        int oldMode = appOpsManager.unsafeCheckOpRaw(
                SystemAlertManager2.OP_SYSTEM_ALERT_WINDOW,
                uid, packageInfo.applicationInfo.packageName
        );

        // Comparing with the current mode first skips writes that would change nothing.
        if (alertLevel != oldMode && SystemAlertManager2.requestsSystemAlertPermission(packageInfo)) {
            this.appOpsManager.setMode(
                    AppOpsManager.OP_SYSTEM_ALERT_WINDOW, uid, packageInfo.applicationInfo.packageName, alertLevel
            );
            Log.d("SystemAlertManager", "setMode for SystemAlert, uid:" + uid + " pkg:" + packageInfo.applicationInfo.packageName + " state:" + alertLevel);
        }
    }

    /**
     * Applies the state for the current user and, when the package is in multiAppList, again under
     * user 999.
     */
    public void setAlertState(Context context, String packageName, int state) {
        applyAlertMode(context, packageName,
                ActivityManager.getCurrentUser(), state);
        if (multiAppList != null && multiAppList.contains(packageName)) {
            applyAlertMode(context, packageName,
                    999, state);
        }
    }

    /**
     * 更新白名单与配置表
     * @param context ctx
     */
    public void scheduleRusUpdate(Context context) {
        if (handler == null) {
            handler = new MessageHandler(handlerThread.getLooper());
        }
        Message msg = new Message();
        msg.what = 2;
        msg.obj = context;
        handler.sendMessage(msg);
    }

    /**
     * Packages dropped by the update get state 2 unless they are custom or have a user config, and
     * new packages get state 0 if shouldAllowSystemAlert agrees. For example, rusList {a,b} with
     * update {b,c} revokes a, shrinks rusList to {b}, then adds c.
     */
    public void syncRusList(Context context,ArrayMap<String, String> updateRusList) {
        Log.d("SystemAlertManager", "update mRUSDefaultOpenList and authorize");
        for (int i = 0; i < rusList.size(); i++) {
            if (updateRusList.containsKey(rusList.keyAt(i))) {
                continue;
            }
            if (customList == null ||
                    customList.containsKey(rusList.keyAt(i))) {
                continue;
            }
            if (getUserConfig() != null &&
                    SystemAlertManager2.hasUserConfig(rusList.keyAt(i))) {
                continue;
            }
            setAlertState(context, rusList.keyAt(i), 2);
        }
        // Removes the dropped keys only after the revoke loop, which still needs them.
        rusList.retainAll(updateRusList.keySet());
        for (int i = 0; i < updateRusList.size(); i++) {
            String key = updateRusList.keyAt(i);
            String value = updateRusList.get(key);
            // Entries already present keep their old value even when the update has a different
            // one.
            if (rusList.containsKey(key)) {
                continue;
            }
            rusList.put(key, value);
            if (SystemAlertManager2.shouldAllowSystemAlert(context, null, key)) {
                setAlertState(context, key, 0);
            }
        }
    }
}

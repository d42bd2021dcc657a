/*
 * Handles a set of system broadcasts about package changes, permission events and privacy alerts,
 * choosing work in onReceive by the action string. Package install, update and removal broadcasts
 * go to PermissionService through startPermissionService, while their cleanup runs on new threads
 * or TaskExecutor. Statistics broadcasts become Analytics events, and other actions show toasts, a
 * system-alert dialog for background recording, or AppAllPermissionsActivity. onReceive stores the
 * Context and PackageManager in fields before anything else, and the helpers and anonymous
 * runnables read them from there, the runnables through getContext. The notify-mode and
 * reject-notify branches share the notify_state flag in the permisson_notify preferences.
 */
package com.valberen.securitypermission.permission;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.ArraySet;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.oplus.view.OplusWindowAttributesManager;
import com.oplus.securitypermission.R;
import com.valberen.securitypermission.permission.ui.handheld.AppAllPermissionsActivity;

import app.notice.NoticeManager;
import app.permission4.PrivacyProtectUtils;
import app.jaltalor.PermissionConstants;
import app.jaltalor.PermissionPackageTracker;
import app.jaltalor.JaltaLorXMLUtil;
import app.util.TaskExecutor;
import app.whitelist.WhiteListSettings;

import pritenix.FeatureFlags;

import app.permission42.PermissionRecordManager;

import app.whitelist2.LockScreenAppRegistry;

import notify.PermissionDebugLog;
import notify.PermissionRejectNotifier;

import app.log.Logger2;
import permission3.AccelerationPermissionUtils;

import permission.PermissionGroup;
import permission.control.AppNameUtils;
import permission.control.EventRecorder;
import permission.control.PackageInfoUtils;


import analytics.Analytics;
import intercept.InterceptDataStore;

import ui.dialog.AlertDialogBuilder;

import control.PackageDataCleaner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Instance fields carry state from onReceive into the helper methods and the runnables it starts,
 * so they must be set before those run.
 */
public class OplusPermissionReceiver extends BroadcastReceiver {
    /**
     * Assigned on every onReceive call, before the null-action check. Helpers and background
     * runnables read it directly or through getContext.
     */
    private Context context = null;
    /**
     * packageName, packageLabel and permissionList are filled only by the
     * com.oplus.permissionprotect.notifyaction branch, and only startAllPermissionsActivity reads
     * them.
     */
    private String packageName = null;
    private String packageLabel = null;
    private ArrayList<String> permissionList = new ArrayList<>();
    /**
     * Assigned in onReceive; filterPackages uses it to look up application labels.
     */
    private PackageManager packageManager;
    /**
     * Holds the latest background-record dialog, so showBackgroundRecordDialog can cancel it
     * before building a new one.
     */
    private AlertDialog dialog = null;

    /**
     * Static, so it outlives any single receiver instance. filterPackages creates it lazily and
     * only ever appends to it, never adding the same package twice.
     */
    private static List<String> recentPackages;
    /**
     * Created lazily on the thread that runs onReceive; it posts the delayed permission revocation
     * for VIRUS_APK_INSTALLED.
     */
    private Handler handler;

    /**
     * Static accessor the anonymous Runnable classes use to read the enclosing receiver's context
     * field.
     */
    static Context getContext(OplusPermissionReceiver receiver) {
        return receiver.context;
    }

    /**
     * Builds a non-cancelable list dialog whose message depends on isPermissionInterceptEnabled. A
     * tap on an item goes to onRecordDialogClick with the same uid and package. The dialog is
     * stored in the dialog field as well as returned.
     */
    private AlertDialog createRecordDialog(Context context, String appLabel, String pkgName, int uid) {
        AlertDialogBuilder builder = new AlertDialogBuilder(context, R.style.COUIAlertDialog_List_default, R.style.COUIAlertDialog_Center);
        // Theme overlays are applied to the builder's context before any title, message or items
        // are set.
        com.coui.appcompat.theme.COUIThemeOverlay.getInstance().applyThemeOverlays(builder
                .getContext());
        builder.setTitle(context.getString(R.string.permisson_runs_background, appLabel));

        this.dialog = builder.setMessage(context.getResources().getString(FeatureFlags.isPermissionInterceptEnabled() ?
                        R.string.record_abnormal_msg : R.string.record_background_message))
                .setItems(R.array.tick_dialog_operation_audio_record_background, (dialogInterface, which) -> {
                    onRecordDialogClick(context, uid, pkgName, dialogInterface, which);
                })
                .setCancelable(false)
                .create();
        // TYPE_SYSTEM_ALERT lets the dialog appear without an Activity, since only a receiver
        // Context is available here.
        this.dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        ignoreMenuHomeKey(this.dialog.getWindow());
        return this.dialog;
    }

    /**
     * Runs on a worker thread for FILTER_MARKET. It returns at once for a package in either
     * LockScreenAppRegistry list. Otherwise it may record a labelled package in recentPackages and
     * merges new_list into the known market list.
     */
    private void filterPackages(Intent intent) {
        String pkgName = null;
        String appLabel = null;
        try {
            pkgName = intent.getStringExtra("package_name");
        } catch (Exception e) {
            Logger2.error("PermissionReceiver", e.getMessage());
        }
        if (LockScreenAppRegistry.getFileWhiteList(
                this.context).contains(pkgName)
                || LockScreenAppRegistry.getGlobalWhiteList(this.context).contains(pkgName)) {
            return;
        }
        intent.getBooleanExtra("is_black", false);
        intent.getBooleanExtra("is_white", false);
        boolean isAddNew = intent.getBooleanExtra("is_addnew", false);
        boolean isManuOpen = intent.getBooleanExtra("is_manualopen", false);
        ArrayList<String> newList = intent.getStringArrayListExtra("new_list");
        // Only a package that is neither marked as manually opened nor newly added is looked up.
        // GET_UNINSTALLED_PACKAGES lets the lookup also find packages that are uninstalled but
        // still known to PackageManager.
        if (pkgName != null && !isManuOpen && !isAddNew) {
            try {
                ApplicationInfo appInfo = this.packageManager.getApplicationInfo(pkgName, PackageManager.GET_UNINSTALLED_PACKAGES);
                appLabel = appInfo.loadLabel(this.packageManager).toString().trim();
            } catch (PackageManager.NameNotFoundException e2) {
                Logger2.error("PermissionReceiver", e2.getMessage());
            }
            if (recentPackages == null) {
                recentPackages = new ArrayList<>();
            }
            // A package whose label lookup failed or gave an empty label is not recorded, and a
            // package already in the list is not added again.
            if (!TextUtils.isEmpty(appLabel) && !recentPackages.contains(pkgName)
                    && FeatureFlags.isPermissionSystemEnabled()) {
                recentPackages.add(pkgName);
            }
        }
        // New names are added with the value "1", and existing entries keep their values. For
        // example, markets {a=x} with new_list [a, b] becomes {a=x, b=1} and is saved; with
        // new_list [a] nothing changes and nothing is written.
        if (newList != null) {
            if (!newList.isEmpty()) {
                // A null map from getKnownMarketList is treated as empty, so the list is then
                // built from new_list alone.
                Map<String, String> markets = JaltaLorXMLUtil.getInstance().getKnownMarketList();
                if (markets == null) {
                    markets = new HashMap<>();
                }
                boolean total = false;
                for (int i = 0; i < newList.size(); i++) {
                    String pkName = newList.get(i);
                    if (!markets.containsKey(pkName)) {
                        markets.put(pkName, "1");
                        total = true;
                    }
                }
                if (total) {
                    JaltaLorXMLUtil.getInstance().setKnownMarketList(markets);
                }
            }
        }
    }

    /**
     * Sets the ignore-home-menu-key state to 1 on the dialog's window through
     * OplusWindowAttributesManager. A null window is only logged.
     */
    private void ignoreMenuHomeKey(Window window) {
        if (window == null) {
            Logger2.warn("PermissionReceiver", "ignoreMenuHOmeKey: window is null!");
            return;
        }
        OplusWindowAttributesManager.setIgnoreHomeMenuKeyState(window, 1);
    }

    /**
     * Item 0 kills the app's uid and sends ACTION_AUDIO_RECORD_STOP to com.android.systemui. Item
     * 1 first sets RECORD_AUDIO state 1 for the package through EventRecorder, then does the same
     * kill and broadcast. Item 2 changes nothing but is still reported. The item index becomes
     * eventCount in the QX_permission_dialog event.
     */
    private void onRecordDialogClick(Context context, int uid, String pkgName, DialogInterface dialogInterface, int which) {
        if (which == 0) {
            ((ActivityManager) context.getSystemService(
                    Context.ACTIVITY_SERVICE)).killUid(uid,
                    "BackgroundRecord");
            Intent intent = new Intent("android.media.ACTION_AUDIO_RECORD_STOP");
            intent.setPackage("com.android.systemui");
            this.context.sendBroadcast(intent);
        } else if (which == 1) {
            EventRecorder.setPermissionState(context,
                    PackageInfoUtils.getPackageInfo(context, pkgName), "android.permission.RECORD_AUDIO", 1);
            ((ActivityManager) context.getSystemService(
                    Context.ACTIVITY_SERVICE)).killUid(uid,
                    "BackgroundRecord");
            Intent intent = new Intent("android.media.ACTION_AUDIO_RECORD_STOP");
            intent.setPackage("com.android.systemui");
            this.context.sendBroadcast(intent);
        }
        // Indices outside 0..2 return here, before the report and before the dialog is dismissed.
        if (which < 0 || which > 2) return;
        int eventCount = which;
        HashMap<String, String> map = new HashMap<>();
        map.put("pkgName", pkgName);
        map.put("permission", "RECORD_AUDIO_BG_CLICKSTATUSBAR");
        map.put("eventCount", Integer.toString(eventCount));
        Analytics.reportEvent(context, "QX_permission_dialog", map);
        dialogInterface.dismiss();
    }

    /**
     * Called on TaskExecutor, for fresh installs only. The package name is the scheme-specific
     * part of the data URI, and the user falls back to USER_SYSTEM when EXTRA_USER_HANDLE is
     * absent. The package's acceleration state is set to false before PermissionPackageTracker is
     * told about it.
     */
    private static void handlePackageAdded(Intent intent, Context context) {
        String packageName = intent.getData().getSchemeSpecificPart();
        int userId = intent.getIntExtra(Intent.EXTRA_USER_HANDLE, UserHandle.USER_SYSTEM);
        PackageInfo packageInfo = PackageInfoUtils.getPackageInfo(context, packageName, userId);
        AccelerationPermissionUtils.setPackageState(context, packageInfo, false);
        PermissionPackageTracker.getInstance(context)
                .onPackageAdded(packageInfo, userId);
    }

    /**
     * Does nothing when the list is null or empty. FLAG_ACTIVITY_NEW_TASK is needed because the
     * activity starts from a receiver Context, and NO_HISTORY keeps the screen out of the back
     * stack once the user leaves it.
     */
    private void startAllPermissionsActivity() {
        if (this.permissionList != null && this.permissionList.size() != 0) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("permissionList", this.permissionList);
            bundle.putString("packageName", this.packageName);
            bundle.putString("packageLabel", this.packageLabel);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.setClass(this.context, AppAllPermissionsActivity.class);
            this.context.startActivity(intent);
        }
    }


    /**
     * Cancels any previous dialog first, even when the new request is then dropped for a uid below
     * 10000. That includes the default uid of 0 when the extra is missing.
     */
    private void showBackgroundRecordDialog(Context context, String appLable, String pkgName, int uid) {
        if (this.dialog != null) {
            this.dialog.cancel();
        }
        if (uid < 10000) {
            return;
        }
        this.dialog = this.createRecordDialog(context, appLable, pkgName, uid);
        if (this.dialog != null) {
            // The isShowing check dismisses the dialog if it is already visible, just before show
            // is called.
            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
            this.dialog.show();
        }
    }

    /**
     * Forwards a package event to PermissionService. For any action except action.ROM_UPDATED, the
     * package name is the text after the first ':' of the data string, so "package:com.example"
     * gives "com.example". The user id comes from EXTRA_USER_HANDLE, or is 999 for the two
     * multi-app actions. Any failure while parsing, such as missing data, is swallowed, which
     * leaves packageName null and the context's user id in place. EXTRA_REPLACING is copied
     * through unchanged.
     */
    private static void startPermissionService(Context context, String action, Intent intent) {
        String packageName = null;
        int userId = context.getUserId();
        if (!"action.ROM_UPDATED".equals(action)) {
            try {
                String pkgInfo = intent.getData().toString();
                packageName = pkgInfo.substring(pkgInfo.indexOf(':') + 1, pkgInfo.length());
                userId = intent.getIntExtra(
                        Intent.EXTRA_USER_HANDLE,
                        userId);
                if ("oplus.intent.action.MULTI_APP_PACKAGE_ADDED".equals(
                        intent.getAction()) || "oplus.intent.action.MULTI_APP_PACKAGE_REMOVED"
                        .equals(intent.getAction())) {
                    userId = 999;
                }
            } catch (Exception e) {
                // do nothing
            }
        }
        Intent intent2 = new Intent(context, PermissionService.class);
        intent2.setAction(action);
        intent2.putExtra("extra.PACKAGE_NAME", packageName);
        intent2.putExtra("extra.PACKAGE_USER_ID",
                userId);
        intent2.putExtra(Intent.EXTRA_REPLACING, intent.getBooleanExtra(
                Intent.EXTRA_REPLACING, false));
        context.startService(intent2);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        this.packageManager = context.getPackageManager();
        this.context = context;
        if (action == null) {
            return;
        }
        if ("oplus.intent.action.PERMISSION_NOTIFY_MODE_CHANGE".equals(action)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Mode 0 is Context.MODE_PRIVATE. A missing extra counts as enabled, and
                        // the stored value gates the com.oplus.permissionprotect.notify branch
                        // below.
                        SharedPreferences preferences = getContext(OplusPermissionReceiver.this).getSharedPreferences("permisson_notify", 0);
                        boolean enabled = intent.getBooleanExtra("PERMISSION_NOTIFY_MODE", true);
                        preferences.edit().putBoolean("notify_state", enabled).apply();
                    } catch (Exception e2) {
                        Logger2.error("PermissionReceiver", e2.getMessage());
                    }
                }
            }).start();
        } else if ("com.oplus.permissionprotect.notifyaction".equals(action)) {
            String packageName = null;
            try {
                packageName = intent.getStringExtra("PackageName");
            } catch (Exception e) {
                Logger2.error("PermissionReceiver", e.getMessage());
            }
            // The fields are filled before startAllPermissionsActivity reads them. A label lookup
            // that throws NameNotFoundException is only logged and leaves packageLabel as it was.
            this.permissionList = PermissionConstants.getPermissionList(this.context, packageName);
            this.packageName = packageName;
            try {
                this.packageLabel = context.getPackageManager().getApplicationLabel(
                        this.context.getPackageManager().getApplicationInfo(packageName, 128)).toString();
            } catch (PackageManager.NameNotFoundException e) {
                Logger2.error("PermissionReceiver", e.getMessage());
            }
            startAllPermissionsActivity();
        } else if ("oplus.intent.action.SafeCenter.FILTER_MARKET".equals(intent.getAction())) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    filterPackages(intent);
                }
            }).start();
        } else if ("oplus.intent.action.PACKAGE_ADDED".equals(intent.getAction())) {
            // An update (EXTRA_REPLACING true) is sent as action.PACKAGE_REPLACED and then
            // action.RESTORE_OPS. A fresh install is sent as action.PACKAGE_ADDED and then handled
            // by handlePackageAdded on TaskExecutor.
            boolean isUpdate = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            String action2 = isUpdate ? "action.PACKAGE_REPLACED" : "action.PACKAGE_ADDED";
            startPermissionService(context, action2, intent);

            if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                startPermissionService(context, "action.RESTORE_OPS", intent);
            } else {
                TaskExecutor.executor.execute(() -> handlePackageAdded(intent, context));
            }

        } else if ("oplus.intent.action.PACKAGE_REMOVED".equals(intent.getAction())) {
            // Whitelist removal is scheduled for every removal, including the remove step of an
            // update. The cleanup thread and the PACKAGE_REMOVED service call happen only when
            // EXTRA_REPLACING is false, and they run without waiting for each other.
            String pkgName = intent.getData().getSchemeSpecificPart();
            WhiteListSettings.scheduleRemovePackage(context, context.getUserId(), pkgName);
            if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        EventRecorder.recordState(pkgName, 2);
                        PrivacyProtectUtils.resetPackage(context, pkgName);
                        PermissionRecordManager.deleteRecord(context, pkgName);
                        PackageDataCleaner.clearPackageData(context, pkgName);
                        AccelerationPermissionUtils.removePackage(context, pkgName);
                        NoticeManager.removeNotice(pkgName, context.getUserId());
                    }
                }).start();
                startPermissionService(context, "action.PACKAGE_REMOVED", intent);
            }
        } else if ("valberen.safecenter.permission.STATISTIC_FRAMEWORK".equals(
                intent.getAction())) {
            // The type extra picks the analytics event: 0 gives QX_permission_dialog, 1 gives
            // QX_permission_charge_sms_dialog and 2 gives QX_permission_normal_sms. Any other type
            // reports nothing.
            BaseBundle extraBundle = intent.getExtras();
            if (extraBundle == null) {
                return;
            }
            if (extraBundle.getInt("type") == 0) {
                int event;
                int isReject = extraBundle.getInt("reject");
                boolean isChecked = extraBundle.getBoolean("checked");
                String[] data = extraBundle.getStringArray("data");
                // For type 0, unchecked gives eventCount 1 when reject is 0 and 2 otherwise;
                // checked gives 3 when reject is 0 and 4 otherwise. For example, checked with
                // reject 1 gives 4.
                if (isChecked) {
                    if (isReject == 0) {
                        event = 3;
                    } else {
                        event = 4;
                    }
                } else if (isReject == 0) {
                    event = 1;
                } else {
                    event = 2;
                }
                HashMap<String, String> statMap = new HashMap<>();
                // A data array that is null or of the wrong length still reports the event, just
                // with an empty map.
                if (data != null && data.length == 2) {
                    statMap.put("pkgName", data[0]);
                    statMap.put("permission", data[1]);
                    statMap.put("eventCount", event + "");
                }
                Analytics.reportEvent(context, "QX_permission_dialog", statMap);
            } else if (extraBundle.getInt("type") == 1) {
                int event;
                int isReject = extraBundle.getInt("reject");
                String[] data = extraBundle.getStringArray("data");
                if (isReject == 0) {
                    event = 1;
                } else {
                    event = 2;
                }
                HashMap<String, String> statMap = new HashMap<>();
                if (data != null && data.length == 3) {
                    statMap.put("pkgName", data[0]);
                    statMap.put("content", data[1]);
                    statMap.put("number", data[2]);
                    statMap.put("eventCount", event + "");
                }
                Analytics.reportEvent(context, "QX_permission_charge_sms_dialog", statMap);
            } else if (extraBundle.getInt("type") == 2) {
                String[] data = extraBundle.getStringArray("data");
                HashMap<String, String> statMap = new HashMap<>();
                if (data != null && data.length == 3) {
                    statMap.put("pkgName", data[0]);
                    statMap.put("content", data[1]);
                    statMap.put("number", data[2]);
                }
                Analytics.reportEvent(context, "QX_permission_normal_sms", statMap);
            }
        } else if ("oplus.intent.action.VIRUS_APK_INSTALLED".equals(intent.getAction())) {
            try {
                String pkgName = intent.getStringExtra("package_name");
                boolean enablePermission = intent.getBooleanExtra("close_permission", false);
                List<String> pkgList = intent.getStringArrayListExtra("package_list");
                // The handler binds to the looper of the thread calling onReceive, and later
                // broadcasts to the same instance reuse it.
                if (this.handler == null) {
                    this.handler = new Handler();
                }
                if (enablePermission) {
                    // After 2000 ms, permissions are revoked for package_name if it is non-empty
                    // and for every package in package_list. When close_permission is false,
                    // nothing is scheduled.
                    this.handler.postDelayed(new Runnable() {
                        public void run() {
                            if (pkgName != null && !pkgName.isEmpty()) {
                                EventRecorder.revokePermissions(getContext(OplusPermissionReceiver.this),
                                        pkgName);
                            }
                            if (pkgList != null && !pkgList.isEmpty()) {
                                for (String pkgName : pkgList) {
                                    EventRecorder.revokePermissions(getContext(OplusPermissionReceiver.this), pkgName);
                                }
                            }
                        }
                    }, 2000);
                }
            } catch (Exception e) {
                Logger2.error("PermissionReceiver", e.getMessage());
            }
        } else if ("com.systemui.ACTION_THIRDPART_BGRECORD_STATUSBAR_CLICK".equals(
                intent.getAction())) {
            try {
                String appLable = intent.getStringExtra("name");
                String pkgName = intent.getStringExtra("packagename");
                int pid = intent.getIntExtra("pid", 0);
                int uid = intent.getIntExtra("uid", 0);
                Log.d("PermissionReceiver", "ACTION_THIRDPART_BGRECORD_STATUSBAR_CLICK" + appLable + pid + uid);
                showBackgroundRecordDialog(context, appLable, pkgName, uid);
            } catch (Exception e) {
                Logger2.error("PermissionReceiver", e.getMessage());
            }
        } else if ("oplus.intent.action.PERMISSION_SMS_RECEIVED".equals(intent.getAction())) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The wrapped sms_intent is retargeted to sms_package with skip set to false.
                    // It is then passed as an extra to the action.permission.INSTANT_DIALOG
                    // service in this app's own package. Nothing happens unless both extras are
                    // present.
                    Intent comIntent = intent.getParcelableExtra("sms_intent");
                    String pkg = null;
                    try {
                        pkg = intent.getStringExtra("sms_package");
                    } catch (Exception exception) {
                        Logger2.error("PermissionReceiver", exception.getMessage());
                    }
                    if (comIntent != null && pkg != null) {
                        comIntent.setPackage(pkg);
                        comIntent.putExtra("skip", false);
                        Intent service = new Intent();
                        service.setAction("action.permission.INSTANT_DIALOG");
                        service.setPackage(getContext(OplusPermissionReceiver.this).getPackageName());
                        service.putExtra("sms_intent", comIntent);
                        getContext(OplusPermissionReceiver.this).startService(service);
                        Logger2.debug("PermissionReceiver", "PERMISSION_SMS_RECEIVED " + pkg);
                    }
                }
            }).start();
        } else if ("oplus.intent.action.MULTI_APP_PACKAGE_ADDED".equals(intent.getAction())
                || "oplus.intent.action.MULTI_APP_PACKAGE_REMOVED".equals(intent.getAction())) {
            // For a multi-app removal, whitelist cleanup uses user 999, the same user id
            // startPermissionService sets for these two actions.
            if ("oplus.intent.action.MULTI_APP_PACKAGE_REMOVED".equals(intent.getAction())) {
                WhiteListSettings.scheduleRemovePackage(context, 999, intent.getData()
                        .getSchemeSpecificPart());
            }
            startPermissionService(context, action, intent);
        } else if ("com.oplus.permissionprotect.notify".equals(intent.getAction())) {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Created on the worker thread before the preference check, so it exists even
                    // when recording is then skipped.
                    PermissionRejectNotifier recorder = new PermissionRejectNotifier(OplusPermissionReceiver.this.context);
                    PermissionDebugLog.log("reject onReceive");
                    try {
                        SharedPreferences preferences = getContext(OplusPermissionReceiver.this)
                                .getSharedPreferences("permisson_notify", 0);
                        // Stops when notify_state, written by the PERMISSION_NOTIFY_MODE_CHANGE
                        // branch, is false. If reading the preference throws, processing continues
                        // as though it were enabled.
                        if (!preferences.getBoolean("notify_state", true)) {
                            return;
                        }
                    } catch (Exception e2) {
                        Logger2.error("PermissionReceiver", e2.getMessage());
                    }
                    String pkgName = null;
                    String permission = null;
                    try {
                        pkgName = intent.getStringExtra("PackageName");
                        permission = intent.getStringExtra("Permission");
                    } catch (Exception e2) {
                        Logger2.error("PermissionReceiver", e2.getMessage());
                    }

                    // A missing Type extra is passed to record as an empty string.
                    String type = intent.hasExtra("Type") ? intent.getStringExtra(
                            "Type") : "";
                    PermissionDebugLog.log("permission receiver---" + pkgName + " | " + permission);
                    // Only an event with both a package and a permission reaches the recorder and
                    // marks an intercept. If record throws, the error is logged and the intercept
                    // is still set.
                    if (!TextUtils.isEmpty(pkgName) && !TextUtils.isEmpty(permission)) {
                        try {
                            recorder.record(pkgName, permission, type);
                        } catch (Exception e2) {
                            Logger2.error("PermissionReceiver", e2.getMessage());
                        }
                        // SYSTEM_ALERT_WINDOW is counted under float_window, and every other
                        // permission under permission.
                        String item = "android.permission.SYSTEM_ALERT_WINDOW".equals(permission) ? "float_window" : "permission";
                        InterceptDataStore.setIntercept(context, item, 1);
                    }
                }
            }).start();
        } else if ("oplus.intent.action.RESTORE_DEFAULT_SETTINGS".equals(action)) {
            // Re-grants the listed permissions to com.oplus.sos. This happens only when that
            // package exists, declares requested permissions and is not a known non-system app; a
            // null applicationInfo is let through.
            List permissions = intent.getStringArrayListExtra(
                    "permissions");
            if (permissions == null || permissions.size() == 0) {
                return;
            }
            PackageInfo sosPkgInfo = null;
            try {
                sosPkgInfo = context.getPackageManager().getPackageInfo(
                        "com.oplus.sos",
                        PackageManager.GET_PERMISSIONS);
            } catch (PackageManager.NameNotFoundException e) {
                Logger2.error("PermissionReceiver", "ACTION_RESTORE_DEFAULT_SETTINGS:" + e.getMessage());
                return;
            }
            if (sosPkgInfo == null || sosPkgInfo.requestedPermissions == null) {
                return;
            }
            if (sosPkgInfo.applicationInfo != null && !sosPkgInfo.applicationInfo.isSystemApp()) {
                return;
            }
            List<String> sosRequestedPermissions = Arrays.asList(sosPkgInfo.requestedPermissions);
            ArraySet<String> groupNameArray = new ArraySet<>();
            // Permissions are first mapped to their groups. The ArraySet keeps each group once, so
            // two permissions from one group lead to a single grant.
            Iterator it2 = permissions.iterator();
            while (it2.hasNext()) {
                groupNameArray.add(AppNameUtils.getGroupForPermission((String) it2.next()));
            }
            Iterator it3 = groupNameArray.iterator();
            while (it3.hasNext()) {
                String groupName = (String) it3.next();
                // Each group is granted only those permissions that com.oplus.sos requests and
                // that also appear in the system list for that group; groups with no system list
                // are skipped. For example, if the group lists A, B and C and the package requests
                // B, C and D, the group is built from B and C.
                List<String> sysGroups = PermissionConstants.getPermissionsByGroup().get(
                        groupName);
                if (sysGroups == null) {
                    continue;
                }
                ArrayList<String> sosRequestedPerm = new ArrayList<>();
                for (String sys : sosRequestedPermissions) {
                    if (sysGroups.contains(sys)) {
                        sosRequestedPerm.add(sys);
                    }
                }
                PermissionGroup group = PermissionGroup.create(context, groupName, sosPkgInfo, sosRequestedPerm);
                // PermissionGroup.create may return null, and that group is then skipped.
                if (group != null) {
                    PackageInfoUtils.grantPermissions(context,
                            group.getPackageInfo().packageName, true, group);
                }
            }
        } else if ("oplus.intent.action.STEALTH_SECURITY_MODE_SYSTEM_NOT_SAFE".equals(
                action)) {
            try {
                // SAFE_TYPE defaults to -1, so a toast appears only when the sender passes 0. The
                // text depends on whether ro.boot.vbmeta.device_state reads "unlocked".
                int isDefaultSystemSafe = intent.getIntExtra("SAFE_TYPE", -1);
                String lockSystemSafe = "unlocked".equals(
                        SystemProperties.get("ro.boot.vbmeta.device_state",
                                "")) ? this.context.getResources().getString(R.string.system_not_safe_tips_install) : this.context.getResources().getString(R.string.system_not_safe_tips);
                if (isDefaultSystemSafe == 0) {
                    Toast.makeText(this.context, lockSystemSafe, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Logger2.error("PermissionReceiver", "exception:" + e.getMessage());
            }
        } else if ("oplus.intent.action.STEALTH_SECURITY_MODE_RESTRICTION".equals(action)) {
            // The whole branch is skipped when permission interception is enabled.
            if (FeatureFlags.isPermissionInterceptEnabled()) {
                return;
            }
            try {
                // SENSOR_TYPE 2, 1 and 3 select the proximity, orientation and light-sensor
                // messages. The default of -1 shows nothing.
                int type = intent.getIntExtra("SENSOR_TYPE", -1);
                String msg = "";
                if (type == 2) {
                    msg = this.context.getResources().getString(R.string.sensor_proximity_denied_message);
                } else if (type == 1) {
                    msg = this.context.getResources().getString(R.string.sensor_orientation_denied_message);
                } else if (type == 3) {
                    msg = this.context.getResources().getString(R.string.lightsensor_denied_message);
                }
                if (type != -1) {
                    Toast.makeText(this.context, msg, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Logger2.error("PermissionReceiver", "exception:" + e.getMessage());
            }
        }
    }
}

/*
 * Handles an SMS broadcast meant for one package on the IntentService worker thread and decides
 * whether to deliver it. A target with targetSdk above 22 that lacks the granted runtime
 * permission has the broadcast sent anyway, with -1 recorded. Otherwise the stored RECEIVE_SMS
 * state decides: 0 or -1 deliver, 2 shows an InterceptDialog on the main thread while the worker
 * waits on a shared lock, and any other value records a denial. Every outcome is logged and, when
 * permission recording is enabled, stored through RecordManager on a separate thread.
 */
package com.valberen.securitypermission.permission.dialog;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;

import com.oplus.securitypermission.R;

import permission.control.AppNameUtils;
import permission.control.EventRecorder;

import permissionrecord2.RecordManager;
import permissionrecord2.PermissionRecordUtils;

import app.log.Logger2;

/**
 * 检查权限是否同意接口
 *
 */
public class PermissionInstantDialogService extends IntentService {

    private static final String TAG = "InstantDS";
    private Context context;
    /**
     * Holds a remembered dialog choice per package until the background write of that state
     * finishes. An SMS arriving during the write uses this value instead of the stored one.
     */
    private ConcurrentHashMap<String, Integer> packageStates = new ConcurrentHashMap<>();

    /**
     * Passed to every InterceptDialog. The worker thread waits on it for at most 10 seconds per
     * dialog.
     */
    private static final Object lock = new Object();

    /**
     * A constructor is required, and must call the super
     * IntentService(String)
     * constructor with a name for the worker thread.
     */
    public PermissionInstantDialogService() {
        super("PermissionInstantDialogService");
    }

    /**
     * Only receivers holding RECEIVE_SMS get the broadcast. Result 0 is recorded only if
     * sendBroadcast does not throw.
     */
    private void sendSmsBroadcast(Intent smsIntent) {
        try {
            context.sendBroadcast(smsIntent, "android.permission.RECEIVE_SMS");
            sendSmsResult(smsIntent.getPackage(), 0);
        } catch (Exception ex) {
            Logger2.errorWithTag(TAG, "set result error. " + ex.getMessage());
        }
    }

    /**
     * The stored state is read first and then overridden by any in-memory choice. For example,
     * stored 2 with a remembered 1 takes the last branch and records -1.
     */
    private void decideSmsDelivery(Intent smsIntent, PackageInfo pi) {
        String packageName = pi.packageName;
        int prevState = EventRecorder.getPermissionState(context, pi, "android.permission.RECEIVE_SMS");

        if (packageStates.get(packageName) != null) {
            prevState = packageStates.get(packageName);
        }

        if (prevState == 0 || prevState == -1) {
            sendSmsBroadcast(smsIntent);
        } else if (prevState == 2) {
            // wait releases the lock while the dialog is posted to the main thread. It returns on
            // notify or after 10000 ms, whichever comes first, and then the worker moves on to the
            // next intent.
            synchronized (lock) {
                showPermissionDialog(smsIntent, pi);
                try {
                    lock.wait(10000);
                } catch (Exception ex) {
                    Logger2.errorWithTag(TAG, "lock error " + ex.getMessage());
                }
            }
        } else { // not allowed
            sendSmsResult(packageName, -1);
        }
    }

    /**
     * Returns null for a package that is not installed. onHandleIntent then delivers nothing and
     * only logs.
     */
    private PackageInfo findPackageInfo(String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException ex) {
            return null;
        }
    }

    private String currentTimeString() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        return formatter.format(calendar.getTime());
    }

    private void logReceivedSms(String appName, String id) {
        String msg = currentTimeString() + " <" + appName + ">"
                + "[receivesms]" + "[" + id + "]:[receive_sms]接收短信.." + "";
        Log.d("cnalifs", msg);
    }

    private void logSmsReceived(String id, int result) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(id, 0);
            logReceivedSms(ai.loadLabel(pm).toString(), id);
        } catch (Exception ex) {
            Logger2.errorWithTag(TAG, ex.getMessage());
        }
    }

    /**
     * onDeny records -1, and onAllow delivers the broadcast and records 0. onRememberChoice maps
     * alertAfterDeny true to 0 (deliver) and false to 1 (deny), keeps the value in memory and
     * writes it on a new thread.
     */
    private void showPermissionDialog(final Intent smsIntent, final PackageInfo pm) {
        final String packageName = pm.packageName;
        InterceptDialog.Callback cb = new InterceptDialog.Callback() {
            @Override
            public void onDeny() {
                sendSmsResult(smsIntent.getPackage(), -1);
            }

            @Override
            public void onAllow() {
                sendSmsBroadcast(smsIntent);
            }

            @Override
            public void onRememberChoice(final boolean alertAfterDeny) {
                packageStates.put(packageName, alertAfterDeny ? 0 : 1);
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            int switchState = alertAfterDeny ? 0 : 1;
                            EventRecorder.setPermissionState(context, pm,
                                    "android.permission.RECEIVE_SMS", switchState);
                            // Removed only after a successful write. If the write throws, the
                            // in-memory value keeps overriding the stored state for the life of
                            // this service instance.
                            packageStates.remove(packageName);
                        } catch (Exception ex) {
                            Logger2.errorWithTag(TAG, "set state error. " + ex.getMessage());
                        }
                    }
                }).start();
            }
        };
        // Posted to the main looper, so the dialog window is built on the main thread while the
        // worker blocks on the lock.
        Handler main = new Handler(getMainLooper());
        main.post(new Runnable() {
            public void run() {
                new InterceptDialog(context, cb, lock).showWindow(packageName, "android.permission.RECEIVE_SMS");
            }
        });
    }

    private void sendSmsResult(final String pkgName, final int res) {
        // The flag is read on the calling thread. The log line is always written on the new
        // thread, but the record is inserted only when the flag is true.
        final boolean enabled = PermissionRecordUtils.isPermRecordEnabled(context);
        new Thread(new Runnable() {
            public void run() {
                logSmsReceived(pkgName, res);
                if (!enabled) {
                    return;
                }
                Bundle data = new Bundle();
                data.putString("caller_pkg", pkgName);
                data.putString("permission", "android.permission.RECEIVE_SMS");
                data.putLong("time", System.currentTimeMillis());
                data.putInt("result", res);
                RecordManager.insertRecord(context, "", data);
            }
        }).start();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Intent smsIntent = intent.getParcelableExtra("sms_intent");
        // Intents without an "sms_intent" extra are ignored.
        if (smsIntent == null) {
            return;
        }
        String smsIntentPackage = smsIntent.getPackage();
        PackageInfo pi = findPackageInfo(smsIntentPackage);
        // All four must hold: RECEIVE_SMS has a permission group, the package is installed, it
        // targets above LOLLIPOP_MR1 (API 22), and the permission is not granted. Then the
        // broadcast is still sent with the RECEIVE_SMS requirement, -1 is recorded and no dialog
        // path runs.
        if (AppNameUtils.getGroupForPermission("android.permission.RECEIVE_SMS") != null
                && pi != null && pi.applicationInfo.targetSdkVersion > Build.VERSION_CODES.LOLLIPOP_MR1
                && context.getPackageManager().checkPermission(
                "android.permission.RECEIVE_SMS", smsIntentPackage) != PackageManager.PERMISSION_GRANTED) {
            context.sendBroadcast(smsIntent, "android.permission.RECEIVE_SMS");
            sendSmsResult(smsIntentPackage, -1);
            Logger2.debugWithTag(TAG, "action.permission.INSTANT_DIALOG runtime-permission was not granted, so we do not show the " +
                    "safecenter permission dialog" + smsIntent + " , " + smsIntentPackage);
            return;
        }
        if (pi != null) {
            decideSmsDelivery(smsIntent, pi);
        }
        Logger2.debugWithTag(TAG, "onHandleIntent " + smsIntent + " , " + smsIntentPackage);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every helper uses this context, so it must be set before any intent is handled.
        context = this;
        setTheme(R.style.OplusFullDialogStyle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

}

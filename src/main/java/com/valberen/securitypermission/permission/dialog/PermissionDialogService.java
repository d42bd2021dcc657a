/*
 * Runs a bound service whose Messenger feeds one handler, the hub for client requests: 101 stores
 * the client's reply messenger and marks a dialog result as owed, 103 forwards a result bundle to
 * that messenger as 211, 107 moves a package's collected file paths to the gallery recycler, and
 * 10003 and 10004 pass file requests to RecyclerManager. addPendingPermissions collects paths and
 * schedules 107 after the recycler delay, and recordPackageSwitch can drop those pending messages.
 * A screen receiver cancels the dialog on the home key and, after screen off, answers an owed
 * result with the default. onBind returns the messenger that onCreate builds.
 */
package com.valberen.securitypermission.permission.dialog;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.oplus.securitypermission.R;
import com.valberen.securitypermission.permission.PermissionProtectService;
import com.valberen.securitypermission.permissionrecord.PermissionRecordService;

import appswitch.AppSwitchManager;
import appswitch.AppSwitchListener;

import app.permission4.PrivacyProtectUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import app.recycler.RecyclerManager;

import permission.guard.DynamicReceiverManager;
import permission.guard.AlertPermissionPolicy;

import com.coui.appcompat.theme.COUIThemeOverlay;

import app.log.Logger2;

public class PermissionDialogService extends Service {

    private static final String TAG = "PermissionDialogService";

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that creates the service. Every message code and the delayed screen-off work run on that one
     * thread, one after another.
     */
    final private Handler handler = new PermissionDialogHandler(this);
    /**
     * mCMessenger is the client reply target, set by message 101 and cleared in onDestroy.
     * mSMessenger wraps the handler and is what onBind hands out.
     */
    private Messenger mCMessenger, mSMessenger;
    private Context context = null;
    private AlertDialog mDialog;
    private static Map<String, Integer> sPermissionLevels = new HashMap<String, Integer>();
    private static Map<String, Integer> sPermissionGroups = new HashMap<String, Integer>();

    private String mPreviousRuningPackageName = null;
    private String mRuningPackageName = null;
    private AlertPermissionPolicy mPermissionDialogHelper;

    private Timer mActivityManagerTask = null;

    /**
     * True while the current client is still owed a result. Message 101 sets it, and both the 103
     * path and the screen-off path clear it.
     */
    private boolean mCanShowDialog = true;
    private long mLastDisplayTime = 0;
    private AppSwitchManager mAppSwitchManager;
    private boolean mIsPaused = false;
    /**
     * Last time recordPackageSwitch saw each name, in milliseconds since the epoch. It is compared
     * against the recycler delay.
     */
    private Map<String, Long> mLastConfirmTime = new ConcurrentHashMap<>();
    /**
     * Maps a package name to the file paths waiting for that package's delayed 107. The set grows
     * across calls until a 107 for the package drains it and removes the entry.
     */
    private Map<String, HashSet<String>> mPendingPermissions = new ConcurrentHashMap<>();

    /**
     * If registerListener returns false, the manager is reset to null so the BOOT_COMPLETED branch
     * retries. If registration throws, the manager stays non-null, so no retry happens and
     * unregisterReceivers still calls unregisterListener on it.
     */
    private void initAppSwitchManager() {
        mAppSwitchManager = new AppSwitchManager(this);
        try {
            if (!mAppSwitchManager.registerListener(mAppSwitchListener)) {
                Logger2.error("initAppSwitchManager failed! System return false.");
                mAppSwitchManager = null;
            }
        } catch (Exception ex) {
            Logger2.errorWithTag(TAG, ex.getMessage());
        }
    }

    private AppSwitchListener mAppSwitchListener = new AppSwitchListener() {

        @Override
        public void onAppSwitch(String to, String from) {
            // Since && binds tighter than ||, the null check guards only the last clause. The call
            // is forwarded only when the package changes and the previous package is the launcher
            // string or this app's package, or the new package contains "com.tsinghua.". For
            // example, from "com.android.launcher" to "a.b" forwards, but from "a" to "b" does
            // not.
            if (!TextUtils.equals(to, from)
                    && ("com.android.launcher".equals(from)
                    || "com.oplus.securitypermission".equals(from)
                    || to != null && to.contains("com.tsinghua."))) {
                // Uses the policy object that onCreate creates after this listener is registered.
                mPermissionDialogHelper.onPackageSwitched(to);
            }
        }
    };

    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                // Only the "homekey" reason cancels a visible dialog and clears the policy's
                // permission map. Any other close reason is ignored.
                if (reason != null && reason.equals("homekey")) {
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.cancel();
                    }
                    mPermissionDialogHelper.clearPermissionMap();
                }
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                // Acts only if a result is still owed or a dialog is on screen. Otherwise screen
                // off does nothing.
                if(mCanShowDialog || (mDialog != null && mDialog.isShowing())){
                    // The new thread only schedules work. The runnable runs on the handler's
                    // thread 2000 ms later, so a screen-off at time t cancels the dialog and sends
                    // any owed default result at t+2000.
                    new Thread(new Runnable(){

                        @Override
                        public void run() {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mDialog != null && mDialog.isShowing()) {
                                        mDialog.cancel();
                                    }
                                    // The owed result is answered once with the default (res 1).
                                    // Clearing the flag stops a later screen-off from sending
                                    // again until the next 101.
                                    if (mCanShowDialog) {
                                        sendDefaultResult();
                                        mCanShowDialog = false;
                                    }
                                }
                            }, 2000);
                        }
                    }).start();
                }
            } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                // Retries listener registration at boot only when the earlier attempt left the
                // manager null.
                if(mAppSwitchManager == null){
                    Logger2.infoWithTag(TAG, "AppSwitchManager register error, regist again");
                    initAppSwitchManager();
                }
            }
        }
    };

    /**
     * Every case works on mService, the service instance captured when the handler was
     * constructed. Cases that find no data, or no client for 103, return early after logging.
     */
    private static class PermissionDialogHandler extends Handler {
        private WeakReference<PermissionDialogService> mServiceRef;
        private PermissionDialogService mService;

        public PermissionDialogHandler(PermissionDialogService service) {
            mServiceRef = new WeakReference<PermissionDialogService>(service);
            mService = mServiceRef.get();
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 101:
                    Logger2.debugWithTag(TAG, "MSG_PERMISSION_DIALOG_SHOW");
                    // 101 stores the reply messenger and marks a result as owed again; later
                    // results are sent to it.
                    mService.mCMessenger = msg.replyTo;
                    mService.mCanShowDialog = true;
                    mService.onShowMessage(msg);
                    break;
                case 103:
                    Logger2.debugWithTag(TAG, "MSG_PERMISSION_DIALOG_SEND_RESULT");
                    // Copies the incoming bundle into a new 211 message, so the client gets the
                    // same "res" and "save" keys.
                    Message msg1 = Message.obtain(null, 211);
                    msg1.setData(msg.getData());
                    // Returning here skips the flag reset below, so the result stays owed when no
                    // client has registered.
                    if (mService.mCMessenger == null) {
                        Log.v(TAG, "mCMessenger is null !");
                        return;
                    }
                    try {
                        mService.mCMessenger.send(msg1);
                    } catch (RemoteException ignore) {
                        Logger2.errorWithTag(TAG, ignore.getMessage());
                    }
                    // Cleared after the send attempt, even when send threw RemoteException.
                    mService.mCanShowDialog = false;
                    break;
                case 107: {
                    try {
                        Bundle extras = msg.getData();
                        if (extras != null) {
                            String pkgName = extras.getString("packageName");
                            // The uid is converted to a user id for the recycler. The
                            // "fromFileSystem" flag put into the bundle by addPendingPermissions
                            // is not read here.
                            int uid = extras.getInt("uid");
                            final int userId = UserHandle.getUserId(uid);
                            // Reads the set as it stands at delivery time, so paths added after
                            // this 107 was scheduled go in the same batch. Any later 107 for the
                            // package then finds no entry and does nothing.
                            if (mService.mPendingPermissions.containsKey(pkgName)) {
                                HashSet<String> filePaths = mService.mPendingPermissions.get(pkgName);
                                RecyclerManager.getInstance().moveToGalleryRecycler(pkgName, new ArrayList<String>(filePaths), userId);
                                mService.mPendingPermissions.remove(pkgName);
                            }
                        }
                    } catch (Exception ex) {
                        Logger2.errorWithTag(TAG, ex.getMessage());
                    }
                }
                break;
                case 10003:
                    Logger2.debugWithTag(TAG, "handle message, what: " + msg.what);
                    Bundle bundle = msg.getData();
                    if (bundle == null) {
                        Logger2.debugWithTag(TAG, "no data in message");
                        return;
                    }
                    int uid = bundle.getInt("UID");
                    String filePath = bundle.getString("PATH");
                    String packageName = bundle.getString("PKGNAME");
                    int op = bundle.getInt("OP");
                    Logger2.debugWithTag(TAG, "dcimprotect-> uid:" + uid + " filePath:" + filePath + " packageName:" + packageName + " op:" + op);
                    // The upper-case keys are copied under the names the recycler task reads,
                    // "packageName" and "rawFilePath". The same bundle is then submitted; uid and
                    // op are only logged.
                    bundle.putString("packageName", packageName);
                    bundle.putString("rawFilePath", filePath);
                    RecyclerManager.getInstance().submitRecycleTask(bundle, true);
                    break;
                case 10004:
                    Logger2.debugWithTag(TAG, "handle message, what: " + msg.what);
                    Bundle bundle2 = msg.getData();
                    if (bundle2 == null) {
                        Logger2.debugWithTag(TAG, "no data in message");
                        return;
                    }
                    // Only the path is used; op is logged.
                    int opNoNedia = bundle2.getInt("OP");
                    String filePathNomedia = bundle2.getString("PATH");
                    Logger2.debugWithTag(TAG, "nomediaprotect-> op:" + opNoNedia + " filePath:" + filePathNomedia);
                    RecyclerManager.getInstance().postNoMediaDelete(filePathNomedia);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * Intentionally empty: 101 only needs what the handler sets above.
     */
    private void onShowMessage(Message msg) {

    }

    private void registerScreenReceiver(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_BOOT_COMPLETED);
        // RECEIVER_NOT_EXPORTED keeps other apps from sending to this receiver. System broadcasts
        // such as screen off are still delivered.
        context.registerReceiver(screenReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Starts both services with explicit intents. onCreate catches and logs any exception so
     * service creation goes on.
     */
    private void startProtectServices(Context ctx){
        Intent it = new Intent(this, PermissionProtectService.class);
        ctx.startService(it);
        ctx.startService(new Intent(this, PermissionRecordService.class));
    }

    private void unregisterReceivers(Context context) {
        // The receiver field is always initialized, so this always unregisters. It depends on
        // onCreate having registered it.
        if (screenReceiver != null) {
            context.unregisterReceiver(screenReceiver);
        }
        if(mAppSwitchManager != null){
            mAppSwitchManager.unregisterListener(mAppSwitchListener);
        }
    }

    /**
     * Any repeat of a name within getDelayMs removes every pending 107 message, for all packages,
     * not only this one. Their mPendingPermissions entries stay until a later 107 for the same
     * package. For example, with a delay of 3000, a previous time of 10000 and now 11500, 1500 <
     * 3000, so the messages are removed. The time is updated in every case.
     */
    public void recordPackageSwitch(String name) {
        long t2 = System.currentTimeMillis();
        if (mLastConfirmTime.containsKey(name)) {
            long t1 = mLastConfirmTime.get(name);
            if ((t2 - t1) < RecyclerManager.getInstance().getDelayMs()) {
                handler.removeMessages(107);
                Logger2.debugWithTag(TAG, "MSG_OPLUSDCIM_CONFIRM_CREDENTIAL_SHOW removed");
            }
        }
        mLastConfirmTime.put(name, t2);
    }

    /**
     * Sends res 0, whereas sendDefaultResult sends res 1. Both send save=false through the 103
     * path.
     */
    public void sendCancelResult() {
        Bundle mb = new Bundle();
        mb.putInt("res", 0);
        mb.putBoolean("save", false);
        sendDialogMessage(mb);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(TAG, TAG + " onBind()");
        // Valid only after onCreate has built mSMessenger.
        return mSMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver and app-switch listener are registered before the policy object exists. The
        // theme is set before overlays are applied to the same context.
        registerScreenReceiver(this);
        initAppSwitchManager();
        DynamicReceiverManager.registerStatisticReceiver(this);
        mSMessenger = new Messenger(handler);
        context = this;
        setTheme(R.style.OplusFullDialogStyle);
        COUIThemeOverlay.getInstance().applyThemeOverlays(context);
        try {
            startProtectServices(this);
        } catch (Exception ignore) {
            Log.e(TAG, "bind verify service fail." + ignore.getMessage());
        }
        mPermissionDialogHelper = new AlertPermissionPolicy(context);
        RecyclerManager.getInstance().attachService(this);
        PrivacyProtectUtils.cancelNotification(context);
    }

    @Override
    public void onDestroy() {
        unregisterReceivers(this);
        DynamicReceiverManager.unregisterStatisticReceiver(this);
        // After this, any queued 103 finds no client and returns.
        mCMessenger = null;
        RecyclerManager.getInstance().unbindGallerySync();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start intent goes to the recycler first. START_NOT_STICKY means the system does not
        // recreate the service after a kill unless a new start is sent.
        RecyclerManager.getInstance().handleNoMediaDelegate(intent);
        super.onStartCommand(intent, flags, startId);
        return START_NOT_STICKY;
    }

    /**
     * fileList must not be null, and packageName must not be null because ConcurrentHashMap
     * rejects null keys. Each call schedules its own 107. For example, [a,b] then [b,c] for one
     * package gives {a,b,c} with two 107s queued. The first moves all three and removes the entry,
     * and the second finds nothing.
     */
    public void addPendingPermissions(String packageName, boolean fromMediaCtrl, ArrayList<String> fileList, int uid) {
        if (mPendingPermissions.containsKey(packageName)) {
            HashSet<String> data = mPendingPermissions.get(packageName);
            data.addAll(fileList);
            mPendingPermissions.put(packageName, data);
        } else {
            mPendingPermissions.put(packageName, new HashSet<>(fileList));
        }
        Bundle extras = new Bundle();
        extras.putString("packageName", packageName);
        extras.putBoolean("fromFileSystem", fromMediaCtrl);
        extras.putInt("uid", uid);
        Message msg = handler.obtainMessage(107);
        msg.setData(extras);
        handler.sendMessageDelayed(msg, RecyclerManager.getInstance().getDelayMs());
    }

    /**
     * Posts the dialog result to the handler, which forwards it to the client messenger.
     *
     * @param data result data
     */
    public void sendDialogMessage(Bundle data) {
        Message msg = handler.obtainMessage(103);
        msg.setData(data);
        // Returns at once. The 103 runs later on the handler's thread, and only then is
        // mCanShowDialog cleared.
        msg.sendToTarget();
    }

    /**
     * Used by the screen-off path, with res 1 and save=false.
     */
    public void sendDefaultResult() {
        Bundle b = new Bundle();
        b.putInt("res", 1);
        b.putBoolean("save", false);
        sendDialogMessage(b);
    }

}

/*
 * Shows a system alert that asks whether an app may use a permission, and reports the answer
 * through Callback. showWindow builds and shows the dialog, then starts a ten-second
 * ConfirmCountDownTimer. The timer rewrites the deny button with the seconds left and treats
 * expiry as a denial. While it runs, the timer listens for screen-off, which ends the countdown as
 * a denial, and for an incoming call, which cancels the dialog. Button clicks and timer expiry
 * both unregister those listeners and call notifyAll on the shared lock, so a thread waiting on it
 * can go on.
 */
package com.valberen.securitypermission.permission.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CountDownTimer;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import ui.dialog.AlertDialogBuilder2;

import com.coui.appcompat.checkbox.COUICheckBox;
import com.oplus.view.OplusWindowAttributesManager;
import com.oplus.securitypermission.R;

import pritenix.FeatureFlags;

import app.log.Logger2;

public class InterceptDialog {
    private AlertDialog dialog;
    /**
     * Monitor supplied by the caller. releaseLock calls notifyAll on it, so a thread waiting on
     * this object resumes once an answer is given. It may be null, and then nothing is notified.
     */
    private Object lock;
    /**
     * Created in showWindow after the dialog is shown. The button listeners are built before it is
     * assigned, which is why they check it for null.
     */
    private ConfirmCountDownTimer timer;
    private Context context;
    private Callback callback;
    /**
     * Looked up by id from the shown dialog. If the layout has no such view it stays null, and no
     * remembered choice is reported.
     */
    private COUICheckBox checkBox;

    public interface Callback {
        void onAllow();
        void onDeny();
        void onRememberChoice(boolean remember);
    }

    /**
     * Counts the deny button down and turns expiry into a denial. Construction already registers
     * the screen-off receiver and the call-state listener, so each instance needs a later onFinish
     * or dismissAndRelease to unregister them.
     */
    class ConfirmCountDownTimer extends CountDownTimer {
        Button button;
        String buttonText;
        Boolean enabled = false;
        Context appContext;
        AlertDialog dialog;
        TelephonyManager telephonyManager;
        PhoneStateListener callStateListener;
        COUICheckBox checkBox;

        public ConfirmCountDownTimer(Context context, long millisInFuture, long countDownInterval,
                                     COUICheckBox checkBox) {
            super(millisInFuture, countDownInterval);
            // Registering and unregistering both go through this application context, so the two
            // calls always pair on the same context.
            appContext = context.getApplicationContext();
            this.checkBox = checkBox;
            registerReceivers(appContext);
        }

        /**
         * 灭屏时结束倒计时
         */
        private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
            // Stops the pending ticks, then runs onFinish directly, so a screen-off is handled
            // like a timeout: the dialog is dismissed and onDeny is reported.
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    try {
                        cancel();
                        onFinish();
                    } catch (Exception e) {
                        Logger2.error("PInstantDialog", e.getMessage());
                    }
                }
            }
        };

        private void registerReceivers(Context context) {
            IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);

            try {
                // The receiver is registered with a required sender permission and as not
                // exported. A failure here is only logged, and the countdown then runs without
                // screen-off handling.
                context.registerReceiver(screenOffReceiver, screenStateFilter, "oplus.permission.OPLUS_COMPONENT_SAFE", null, Context.RECEIVER_NOT_EXPORTED);
            } catch (Exception e) {
                Logger2.error("PInstantDialog", "registerScreenLockReceiver error:" + e.getMessage());
            }
            try {
                telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
                callStateListener = new CallStateListener();
                // The listener instance is kept so unregisterReceivers can pass the same object
                // with LISTEN_NONE.
                telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            } catch (Exception e) {
                Logger2.error("PInstantDialog", "registerPhoneStateListener error:" + e.getMessage());
            }
        }

        /**
         * Each step has its own try, so a failure to unregister the receiver does not skip
         * stopping the call-state listener.
         */
        private void unregisterReceivers(Context context) {
            try {
                if (screenOffReceiver != null) {
                    context.unregisterReceiver(screenOffReceiver);
                }
            } catch (Exception e) {
                Logger2.error("PInstantDialog", "unregisterScreenLockReceiver error:" + e.getMessage());
            }

            try {
                telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
            } catch (Exception e) {
                Logger2.error("PInstantDialog", "unregisterPhoneStateListener error:" + e.getMessage());
            }
        }

        /**
         * Keeps the deny button and its label for onTick. The label was created with a trailing
         * marker; replaceFirst strips it so the countdown suffix is appended to the bare text. A
         * null button leaves all fields unchanged.
         */
        public void bindButton(Button button, Boolean enabled) {
            if (button != null) {
                this.button = button;
                this.buttonText = button.getText().toString();
                this.buttonText = this.buttonText.replaceFirst("HOLDER", "");
                this.enabled = enabled;
            }
        }

        /**
         * Used after a button click. cancel stops further ticks and the pending onFinish, so a
         * timeout denial cannot follow the user's answer. The listeners are then unregistered and
         * the waiting thread is woken.
         */
        void dismissAndRelease() {
            cancel();
            unregisterReceivers(appContext);
            releaseLock();
        }

        @Override
        public void onFinish() {
            // Expiry counts as a denial. The dialog is dismissed before onDeny is reported, and
            // the waiting thread is woken last.
            dialog.dismiss();
            callback.onDeny();
            unregisterReceivers(appContext);
            releaseLock();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Seconds are rounded down by integer division. With 10000 ms in total and 1000 ms
            // ticks, a millisUntilFinished of about 7400 shows 7. When no label was captured, the
            // pm_holder string is used as the prefix.
            String title = "";

            if (this.buttonText != null && !this.buttonText.isEmpty()) {
                title = this.buttonText + appContext.getString(R.string.pm_count_down, String.valueOf(millisUntilFinished / 1000));
            } else {
                title = appContext.getString(R.string.pm_holder);
                title += appContext.getString(R.string.pm_count_down, String.valueOf(millisUntilFinished / 1000));
            }
            button.setText(title);
        }
    }

    /**
     * Non-static, so it reads the enclosing dialog field. Only the ringing state acts: an incoming
     * call cancels a showing dialog. Idle and off-hook do nothing, and unknown states are only
     * logged.
     */
    private class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE: {
                    // 没有通话
                    break;
                }
                case TelephonyManager.CALL_STATE_OFFHOOK: {
                    // 电话拨出/接听
                    break;
                }
                case TelephonyManager.CALL_STATE_RINGING: {
                    // 电话来了
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                    break;
                }
                default:
                    Logger2.debug("PInstantDialog", "state default.");
                    break;
            }
        }
    }

    public InterceptDialog(Context context, Callback callback, Object lock) {
        this.context = context;
        this.callback = callback;
        this.lock = lock;
    }

    /**
     * Wakes every thread waiting on lock. notifyAll must run while the monitor is held, which is
     * why it sits in the synchronized block. Errors are logged, not thrown.
     */
    private void releaseLock() {
        if (lock != null) {
            try {
                synchronized (lock) {
                    lock.notifyAll();
                }
            } catch (Exception e) {
                Logger2.error("PInstantDialog", "release lock error." + e.getMessage());
            }
        }
    }

    public void showWindow(String packageName, String permissionName) {
        // Without a context or a callback, nothing is shown and no listener is registered, so this
        // call wakes no thread waiting on lock.
        if (context == null || callback == null) {
            Logger2.error("PInstantDialog", "showWindow error. " + packageName + " , " + permissionName);
            return;
        }
        Logger2.debug("PInstantDialog", "showWindow, " + packageName + " , " + permissionName);
        String title = context.getString(R.string.pm_holder);
        String allow = context.getString(R.string.dialog_grant_title);
        String app = PermissionDialogUtils.getAppLabel(context, packageName);
        String describer = context.getString(R.string.host_dialog_instant_describe, app);
        String type = PermissionDialogUtils.getPermissionDescription(context, permissionName);
        AlertDialogBuilder2 builder = new AlertDialogBuilder2(context);
        builder.setCancelable(false);
        builder.setCheckBoxText(R.string.always_allow);
        // The remember checkbox starts checked only when
        // FeatureFlags.supportsRuntimePermissionsV2() returns false.
        builder.setCheckBoxChecked(!FeatureFlags.supportsRuntimePermissionsV2());
        DialogInterface.OnClickListener allowListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The remembered choice is reported before the allow result, and both before the
                // waiting thread is woken.
                if (checkBox != null && checkBox.isChecked()) {
                    callback.onRememberChoice(true);
                }
                callback.onAllow();
                if (timer != null)
                    timer.dismissAndRelease();
            }
        };
        DialogInterface.OnClickListener denyListener = new DialogInterface.OnClickListener() {
            // Mirrors the allow path: a remembered denial is reported before onDeny, and both
            // before the waiting thread is woken.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (checkBox != null && checkBox.isChecked()) {
                    callback.onRememberChoice(false);
                }
                callback.onDeny();
                if (timer != null)
                    timer.dismissAndRelease();
            }
        };
        builder.setMessage(context.getString(R.string.pm_instant_dialog_message, describer, type));
        builder.setPositiveButton(allow, allowListener);
        // bindButton removes this appended marker again and keeps the plain label as the countdown
        // prefix.
        builder.setNegativeButton(title + "HOLDER", denyListener);
        dialog = builder.create();
        // The window exists only after create. Its title, home/menu-key state and
        // TYPE_SYSTEM_ALERT type are therefore set between create and show.
        WindowManager.LayoutParams localLayoutParams = dialog.getWindow().getAttributes();
        localLayoutParams.setTitle("Permission Intercept");
        OplusWindowAttributesManager.setIgnoreHomeMenuKeyState(dialog.getWindow(), 1);
        dialog.getWindow().setAttributes(localLayoutParams);
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
        builder.releaseBuilder();
        // Views and buttons are looked up only after show, because the dialog's content is built
        // then. Before that, getButton would return null.
        checkBox = (COUICheckBox) dialog.findViewById(R.id.cb_ignore_dialog);
        timer = new ConfirmCountDownTimer(context, 10000, 1000, checkBox);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button denyButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        timer.bindButton(denyButton, false);
        // The dialog must be set before start, because onFinish dismisses it.
        timer.dialog = dialog;
        timer.start();
    }
}

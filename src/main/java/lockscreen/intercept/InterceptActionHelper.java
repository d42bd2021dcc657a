/*
 * Shows a system-alert dialog that asks whether an app's lock-screen interception should be
 * allowed or denied, then reports the user's choice to the owner's Handler. showInterceptDialog
 * builds the dialog from the shared Context and looks up the app label for the title. Each button
 * listener shows the same toast and then posts a message with what 3, the package name in obj and
 * the chosen state in arg1. The Handler is given once in the constructor; if it is null, the
 * choice is only logged as an error.
 */
package lockscreen.intercept;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.Toast;

import com.oplus.view.OplusWindowAttributesManager;

import ui.dialog.AlertDialogBuilder;
import lockscreen.InterceptLog;
import com.oplus.securitypermission.R;

public class InterceptActionHelper {
    private Context mContext;
    private Handler mHandler;
    private Toast mToast;
    public InterceptActionHelper(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
        // The theme is set on the passed Context itself, so it also applies to anything else that
        // later styles views or dialogs from that Context.
        context.setTheme(R.style.Theme_LockScreenIntercept);
    }

    @SuppressLint("WrongConstant")
    private static String getAppLabel(Context context, String packageName) {
        // On any lookup failure the method logs an error and returns the empty string, so the
        // title is still formatted but carries no label.
        String ret = "";
        try {
            ret = context.getPackageManager().getApplicationLabel(
                    context.getPackageManager().getApplicationInfo(packageName, 1)).toString();
        } catch (Exception ex) {
            InterceptLog.error("get label error");
        }
        return ret;
    }

    private void sendStateChangeMessage(int what, String packageName, int newState) {
        if (mHandler != null) {
            // The Message comes from the shared pool, and sendMessage hands it to the Handler's
            // queue for dispatch.
            Message message = Message.obtain();
            message.what = what;
            message.obj = packageName;
            message.arg1 = newState;
            mHandler.sendMessage(message);
        } else {
            InterceptLog.error("sendStateChangeMessage: mHandler is null");
        }
    }

    private void showToast(Context context) {
        // Each call replaces mToast with a new toast, so only the most recent one stays
        // referenced.
        mToast = Toast.makeText(context, R.string.lock_screen_intercept_toast, Toast.LENGTH_LONG);
        mToast.show();
    }

    public void showInterceptDialog(final String packageName) {
        final String strPositiveBtnText = mContext.getString(R.string.lock_screen_intercept_deny);
        final String strNegativeBtnText = mContext.getString(R.string.lock_screen_intercept_allow);
        String strTitle = "";
        String strMessage = "";
        final String appLabel = getAppLabel(mContext, packageName);
        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(mContext,
                R.style.Theme_PermissionDialog,
                R.style.PermissionDialog_Warning
        );
        // The dialog isn't cancelable, so back presses and outside taps don't close it and the
        // user has to press a button.
        alertDialogBuilder.setCancelable(false);
        strTitle = mContext.getString(R.string.lock_screen_intercept_title, appLabel);
        alertDialogBuilder.setTitle(strTitle);
        strMessage = mContext.getString(R.string.permission_desc_lock_screen);
        alertDialogBuilder.setMessage(strMessage);
        // The button set as positive shows the allow string and reports state 1.
        DialogInterface.OnClickListener positiveBtnListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showToast(mContext);
                sendStateChangeMessage(3, packageName, 1);
            }
        };

        // The button set as negative shows the deny string and reports state 2.
        DialogInterface.OnClickListener negativeBtnListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showToast(mContext);
                sendStateChangeMessage(3, packageName, 2);
            }
        };
        alertDialogBuilder.setPositiveButton(strNegativeBtnText, positiveBtnListener);
        alertDialogBuilder.setNegativeButton(strPositiveBtnText, negativeBtnListener);
        final Dialog alertDialog = alertDialogBuilder.create();
        OplusWindowAttributesManager.setIgnoreHomeMenuKeyState(alertDialog.getWindow(), 1);
        // The window type must be set before show(). TYPE_SYSTEM_ALERT lets the dialog appear
        // above other apps.
        alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alertDialog.show();
    }
}

package permission.guard;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.oplus.securitypermission.R;

/**
 * The confirmation dialogs shown before a permission change is applied. The change itself is left
 * to the listener: a confirmed choice comes back through onAllowed or onAllowedWithOptions with the
 * values the dialog was shown for, and a dismissed dialog through onCancel.
 */
public class DefaultDenyDialog {

    public interface DenyDialogListener {
        /**
         * The rationale dialog was confirmed; flag is the type it was shown with.
         */
        void onAllowed(String groupName, int flag);

        /**
         * The deny warning was confirmed ("deny anyway"); the arguments are the ones the dialog
         * was shown with.
         */
        void onAllowedWithOptions(String groupName, int flag, boolean allowed, boolean allowedCalendarAll);

        void onCancel();
    }

    private final Context context;
    private final DenyDialogListener listener;

    private DefaultDenyDialog(Context context, DenyDialogListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static DefaultDenyDialog create(Context context, DenyDialogListener listener) {
        return new DefaultDenyDialog(context, listener);
    }

    /**
     * Warns that taking the permission away may break the app. Confirming passes the request on
     * unchanged; cancelling, or dismissing the dialog, reports onCancel once.
     */
    public void showDenyDialog(String groupName, int flag, boolean allowed, boolean allowedCalendarAll) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.deny_warning_message)
                .setPositiveButton(R.string.deny_anyway,
                        (dialog, which) -> listener.onAllowedWithOptions(groupName, flag, allowed, allowedCalendarAll))
                .setNegativeButton(R.string.dialog_cancel, (dialog, which) -> dialog.cancel())
                .setOnCancelListener(dialog -> listener.onCancel())
                .show();
    }

    /**
     * Explains what the change means for the permission before it is made. Confirming reports
     * onAllowed with type (the listener grants or denies by it); cancelling, or dismissing the
     * dialog, reports onCancel once. needNotify is the caller's "ask" flag; onAllowed carries no
     * such flag, so the outcome follows type alone.
     */
    public void showRequestDialog(String permissionName, int iconResId, int titleResId, int messageResId, int type,
                                  boolean needNotify) {
        new AlertDialog.Builder(context)
                .setIcon(iconResId)
                .setTitle(titleResId)
                .setMessage(messageResId)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> listener.onAllowed(permissionName, type))
                .setNegativeButton(R.string.dialog_cancel, (dialog, which) -> dialog.cancel())
                .setOnCancelListener(dialog -> listener.onCancel())
                .show();
    }
}

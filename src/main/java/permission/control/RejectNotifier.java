package permission.control;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import app.log.Logger2;

/**
 * Shows the "permission denied" notice of a reject policy as a toast in the rejected app's
 * context, so it appears on behalf of that app.
 */
public final class RejectNotifier {
    private RejectNotifier() {
    }

    public static void showRejectNotice(String text, String packageName, String permission, Context packageContext) {
        if (TextUtils.isEmpty(text) || packageContext == null) {
            Logger2.warn("RejectNotifier", "no reject notice for " + packageName + " / " + permission);
            return;
        }
        Toast.makeText(packageContext, text, Toast.LENGTH_LONG).show();
    }
}

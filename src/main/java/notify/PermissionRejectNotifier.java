package notify;

import android.content.Context;

import app.rejectpolicy.PermissionRejectPromptManager;

/**
 * Takes the framework's "permission was rejected" events and hands them to the reject-prompt
 * manager, which decides per package and permission whether a notice is shown. The manager is
 * shared by all notifiers, so its once-only bookkeeping holds for the whole process.
 */
public class PermissionRejectNotifier {
    private static PermissionRejectPromptManager manager;

    private final Context context;

    public PermissionRejectNotifier(Context context) {
        this.context = context.getApplicationContext();
    }

    private static synchronized PermissionRejectPromptManager getManager(Context context) {
        if (manager == null) {
            manager = new PermissionRejectPromptManager(context);
        }
        return manager;
    }

    public void record(String packageName, String permission, String type) {
        getManager(context).handleRejectRequest(packageName, permission, type);
    }
}

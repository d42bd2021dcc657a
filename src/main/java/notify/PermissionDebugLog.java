package notify;

import app.rejectpolicy.RejectLog;

/**
 * Debug log of the permission-reject notices; writes through the reject policies' log, which is
 * on only while their debug switch is set.
 */
public final class PermissionDebugLog {
    private PermissionDebugLog() {
    }

    public static void log(String message) {
        RejectLog.log(message);
    }
}

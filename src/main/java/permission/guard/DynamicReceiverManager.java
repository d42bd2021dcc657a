package permission.guard;

import android.content.Context;
import android.content.IntentFilter;

import com.valberen.securitypermission.permission.OplusPermissionReceiver;

/**
 * The framework's permission-dialog statistics come as an implicit broadcast, which a receiver
 * declared in the manifest does not get; the dialog service registers a receiver for it while it
 * runs.
 */
public final class DynamicReceiverManager {
    private static OplusPermissionReceiver statisticReceiver;

    private DynamicReceiverManager() {
    }

    public static synchronized void registerStatisticReceiver(Context context) {
        if (statisticReceiver != null) {
            return;
        }
        statisticReceiver = new OplusPermissionReceiver();
        IntentFilter filter = new IntentFilter("valberen.safecenter.permission.STATISTIC_FRAMEWORK");
        context.registerReceiver(statisticReceiver, filter, Context.RECEIVER_EXPORTED);
    }

    public static synchronized void unregisterStatisticReceiver(Context context) {
        if (statisticReceiver == null) {
            return;
        }
        context.unregisterReceiver(statisticReceiver);
        statisticReceiver = null;
    }
}

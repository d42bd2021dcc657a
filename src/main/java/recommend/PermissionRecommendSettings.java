package recommend;

import android.content.Context;
import android.provider.Settings;

/**
 * The two switches of the permission recommendation: the recommendation itself (primary) and its
 * notification (secondary). Both are secure settings of the user and default to on.
 */
public final class PermissionRecommendSettings {
    private PermissionRecommendSettings() {
    }

    public static boolean isPrimarySwitchOn(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), "permission_recommend_switch", 1) == 1;
    }

    public static boolean isSecondarySwitchOn(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), "permission_recommend_notification_switch", 1) == 1;
    }
}

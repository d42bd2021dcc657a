package bootreg;

import android.content.Context;

import recommend.PermissionRecommendSettings;

/**
 * What the user chose for the permission recommendation during boot registration: 1 when it is
 * on, 0 when it was turned off.
 */
public final class BootRegUtils {
    private BootRegUtils() {
    }

    public static int getBootRegState(Context context) {
        return PermissionRecommendSettings.isPrimarySwitchOn(context) ? 1 : 0;
    }
}

package util;

import android.content.Context;
import android.provider.Settings;

/**
 * Whether the animated shield of the recommendation page can play its transitions.
 */
public class ShieldUtil {

    /** False when the user has turned animations off (animator duration scale 0). */
    public static boolean isShieldSupported(Context context) {
        return Settings.Global.getFloat(context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1.0f) != 0.0f;
    }
}

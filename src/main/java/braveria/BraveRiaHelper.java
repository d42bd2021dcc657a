/*
 * Caches a device feature flag in static state. load must run before isBraveRiaEnabled, which
 * otherwise returns the default false.
 */
package braveria;

import android.content.Context;
import android.os.SystemProperties;

import com.oplus.content.OplusFeatureConfigManager;

public class BraveRiaHelper {
    private static boolean sIsBraveRiaEnabled;
    private static int sIsFirstBootForBraveRia;

    public static boolean isBraveRiaEnabled() {
        return sIsBraveRiaEnabled;
    }

    public static void load(Context context) {
        // The feature check runs once here, and its result is not refreshed until load is called
        // again.
        sIsBraveRiaEnabled = OplusFeatureConfigManager.getInstance().hasFeature("oplus.software.defaultapp.color_policy_enabled");
        sIsFirstBootForBraveRia = SystemProperties.getInt("oplus.device.firstboot", 0);
    }
}

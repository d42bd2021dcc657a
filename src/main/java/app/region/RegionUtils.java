package app.region;

import android.os.SystemProperties;

/** Tells the domestic (China) build from the export builds, by the device's region mark. */
public final class RegionUtils {
    private RegionUtils() {
    }

    public static boolean isDomestic() {
        return "CN".equalsIgnoreCase(SystemProperties.get("ro.oplus.regionmark", ""));
    }
}

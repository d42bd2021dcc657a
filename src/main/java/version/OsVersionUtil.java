package version;

import android.os.SystemProperties;

/**
 * The major version of the vendor OS on this device.
 */
public class OsVersionUtil {

    /**
     * Read from ro.build.version.oplusrom (for example "V15.0.1" gives 15); 0 when the property is
     * absent or has no leading number.
     */
    public static int getVersion() {
        String rom = SystemProperties.get("ro.build.version.oplusrom", "");
        int start = rom.startsWith("V") || rom.startsWith("v") ? 1 : 0;
        int end = start;
        while (end < rom.length() && Character.isDigit(rom.charAt(end))) {
            end++;
        }
        if (end == start) {
            return 0;
        }
        return Integer.parseInt(rom.substring(start, end));
    }
}

package feature;

import android.content.ContentResolver;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the region/product configuration values of the permission features. Each key is a
 * global setting; a list is stored as comma-separated values, a boolean as "true"/"false"
 * (or "1"/"0").
 */
public class RegionFeatureUtils {

    /**
     * The entries of the list stored under key, trimmed, empty ones left out; an unset key gives
     * an empty list.
     */
    public static List<String> getStringList(ContentResolver resolver, String key) {
        List<String> list = new ArrayList<>();
        String value = Settings.Global.getString(resolver, key);
        if (TextUtils.isEmpty(value)) {
            return list;
        }
        for (String item : value.split(",")) {
            String entry = item.trim();
            if (!entry.isEmpty()) {
                list.add(entry);
            }
        }
        return list;
    }

    /**
     * An unset key or a value that is neither "true"/"1" nor "false"/"0" gives defaultValue.
     */
    public static boolean getBoolean(ContentResolver resolver, String key, boolean defaultValue) {
        String value = Settings.Global.getString(resolver, key);
        if (value == null) {
            return defaultValue;
        }
        value = value.trim();
        if ("true".equalsIgnoreCase(value) || "1".equals(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value) || "0".equals(value)) {
            return false;
        }
        return defaultValue;
    }

    public static boolean isEnabled(ContentResolver resolver, String key) {
        return getBoolean(resolver, key, false);
    }
}

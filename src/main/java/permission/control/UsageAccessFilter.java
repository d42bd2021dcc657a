package permission.control;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * The cloud list of packages filtered from usage access. setFilter replaces the list; apply
 * publishes it in the global setting "usage_access_filter" (comma-separated) for the system.
 */
public final class UsageAccessFilter {
    private static Set<String> filter = new HashSet<>();

    private UsageAccessFilter() {
    }

    public static synchronized void setFilter(Context context, Set<String> packages) {
        filter = new HashSet<>(packages);
    }

    public static synchronized void apply(Context context) {
        Settings.Global.putString(context.getContentResolver(), "usage_access_filter", TextUtils.join(",", filter));
    }
}

package intercept;

import android.content.Context;

/**
 * Per-item intercept marks ("permission", "float_window"): set when a request is intercepted,
 * read and cleared by the provider's callers.
 */
public class InterceptDataStore {

    private static final String PREFS_NAME = "intercept_data";

    public static void setIntercept(Context context, String item, int value) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putInt(item, value).apply();
    }

    public static int getInterceptResult(Context context, String item) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(item, 0);
    }

    public static void clearInterceptData(Context context, String item) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .remove(item).apply();
    }
}

package app.recommend;

import android.content.Context;

/**
 * Thresholds of the permission recommendation, set from the cloud config: how many optimizable
 * permissions make a recommendation update, and how many make a notification.
 */
public final class RecommendConfig {
    private static final String PREFS = "recommend_config";

    private RecommendConfig() {
    }

    public static void setUpdateThreshold(Context context, float threshold) {
        context.getSharedPreferences(PREFS, 0).edit().putFloat("update_threshold", threshold).apply();
    }

    public static void setNotifyThreshold(Context context, float threshold) {
        context.getSharedPreferences(PREFS, 0).edit().putFloat("notification_threshold", threshold).apply();
    }
}

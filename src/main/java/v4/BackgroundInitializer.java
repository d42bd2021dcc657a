package v4;

import android.content.Context;

import app.defaults3.DefaultAppUtils;
import app.log.Logger2;

/**
 * Start-up work of the main process that runs on the background dispatcher: applies the default
 * web-search and browser settings.
 */
public final class BackgroundInitializer {
    private BackgroundInitializer() {
    }

    public static void init(Context context) {
        try {
            DefaultAppUtils.initDefaultApps(context);
        } catch (Exception e) {
            Logger2.error("BackgroundInitializer", "initDefaultApps failed: " + e.getMessage());
        }
    }
}

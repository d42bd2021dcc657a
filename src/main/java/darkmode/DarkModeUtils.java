package darkmode;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

/**
 * Dark-mode helpers: the current night state of a context's configuration, and per-view control
 * of the system's forced dark rendering.
 */
public class DarkModeUtils {

    public static boolean isDarkMode(Context context) {
        int nightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES;
    }

    /** Allows or forbids the system to recolour the view (and its children) in dark mode. */
    public static void applyDarkMode(View view, boolean allowForceDark) {
        view.setForceDarkAllowed(allowForceDark);
    }
}

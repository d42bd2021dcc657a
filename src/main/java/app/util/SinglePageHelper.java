package app.util;

import android.app.Activity;
import android.content.Intent;

import com.coui.appcompat.toolbar.COUIToolbar;

/**
 * Sets up the toolbar of a page that can be opened on its own from another app's home page.
 */
public class SinglePageHelper {

    /**
     * A page opened with "adapt_back_icon" shows no back arrow while it is embedded in split
     * screen, where the page it came from stays beside it.
     */
    public static void setupFromIntent(Activity activity, COUIToolbar toolbar, Intent intent) {
        if (toolbar == null || intent == null) {
            return;
        }
        if (intent.getBooleanExtra("adapt_back_icon", false) && ScreenUtils.isInSplitScreen(activity)) {
            toolbar.setNavigationIcon(null);
        }
    }
}

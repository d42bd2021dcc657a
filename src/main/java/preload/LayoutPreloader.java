package preload;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import com.oplus.securitypermission.R;

import app.log.Logger2;

/**
 * Inflates the layouts of the first screens once on a background thread, so their resources and
 * view classes are loaded before the user opens them.
 */
public final class LayoutPreloader {
    public static final LayoutPreloader INSTANCE = new LayoutPreloader();

    private static final int[] LAYOUTS = {
            R.layout.permission_groups_activity,
            R.layout.permission_large_header,
            R.layout.permission_tabs_preference,
    };

    private LayoutPreloader() {
    }

    public void preload(Context context, String taskName) {
        Context themed = new ContextThemeWrapper(context, context.getApplicationInfo().theme);
        new Thread(() -> {
            LayoutInflater inflater = LayoutInflater.from(themed);
            for (int layout : LAYOUTS) {
                try {
                    inflater.inflate(layout, null, false);
                } catch (Exception e) {
                    Logger2.warn("LayoutPreloader", taskName + ": preload failed: " + e.getMessage());
                }
            }
        }, taskName).start();
    }
}

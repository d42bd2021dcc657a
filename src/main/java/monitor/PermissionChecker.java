package monitor;

import android.app.Activity;
import android.view.ViewTreeObserver;

/**
 * Watches the window focus of an activity between start() and stop(), and tells its listener
 * each time the focus changes, for example when a permission dialog over the activity closes.
 */
public class PermissionChecker {
    private final Activity activity;
    private Listener listener;
    private final ViewTreeObserver.OnWindowFocusChangeListener focusListener = hasFocus -> notifyListener();

    public interface Listener {
        void onFocusChanged();
    }

    public PermissionChecker(Activity activity) {
        this.activity = activity;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void start() {
        activity.getWindow().getDecorView().getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);
    }

    public void stop() {
        activity.getWindow().getDecorView().getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onFocusChanged();
        }
    }
}

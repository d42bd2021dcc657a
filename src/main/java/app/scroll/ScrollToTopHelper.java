package app.scroll;

import android.app.Activity;
import android.view.View;

import com.oplus.securitypermission.R;

/**
 * While the page is resumed, a tap on the activity's toolbar (the bar at the top of the window)
 * asks the callback to scroll the page's list back to the top.
 */
public class ScrollToTopHelper {

    public interface Callback {
        void onScrollToTop();
    }

    private final Activity activity;
    private Callback callback;
    private View toolbar;

    public ScrollToTopHelper(Activity activity) {
        this.activity = activity;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void onResume() {
        toolbar = activity.findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setOnClickListener(v -> onToolbarClick());
        }
    }

    public void onPause() {
        if (toolbar != null) {
            toolbar.setOnClickListener(null);
            toolbar.setClickable(false);
            toolbar = null;
        }
    }

    private void onToolbarClick() {
        if (callback != null) {
            callback.onScrollToTop();
        }
    }
}

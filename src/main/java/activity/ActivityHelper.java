package activity;

import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.ViewCompat;

/**
 * Menu and content handling shared by the app's activities: the toolbar's up button goes back like
 * the back key, and a newly set content view gets the window insets dispatched to it again.
 */
public class ActivityHelper {
    private final ActivityHost host;
    private AppCompatDelegate delegate;

    public ActivityHelper(ActivityHost host) {
        this.host = host;
    }

    /**
     * Keeps the activity's AppCompat delegate, through which the content view is found.
     */
    public void attach(AppCompatDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Asks for the window insets to be applied again, so the new content is padded by them.
     */
    public void onContentChanged() {
        View content = delegate.findViewById(android.R.id.content);
        if (content != null) {
            ViewCompat.requestApplyInsets(content);
        }
    }

    /**
     * The up (home) button goes back; returns whether the item was handled here.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            host.onBackPressed();
            return true;
        }
        return false;
    }
}

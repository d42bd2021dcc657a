/*
 * Connects a PermissionChecker to a ListView or RecyclerView through ListHelper, refreshing the
 * list on focus changes only while the activity has window focus. start and stop forward to the
 * checker, and release nulls both helpers, so it belongs after stop.
 */
package app.ui;

import android.app.Activity;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import monitor.PermissionChecker;

public class ShortcutListPresenter implements PermissionChecker.Listener {

    private Activity activity;

    private PermissionChecker permissionChecker;

    private ListHelper listHelper;

    public ShortcutListPresenter(Activity activity, ListView listView) {
        this.activity = activity;
        permissionChecker = new PermissionChecker(activity);
        // Registering this presenter is what lets the checker call onFocusChanged.
        permissionChecker.setListener(this);
        listHelper = new ListHelper(listView);
    }

    public ShortcutListPresenter(Activity activity, RecyclerView recyclerView) {
        this.activity = activity;
        permissionChecker = new PermissionChecker(activity);
        permissionChecker.setListener(this);
        listHelper = new ListHelper(recyclerView);
    }

    public void release() {
        listHelper = null;
        permissionChecker = null;
    }

    public void start() {
        permissionChecker.start();
    }

    public void stop() {
        permissionChecker.stop();
    }

    @Override
    public void onFocusChanged() {
        // Only refresh while the activity is in the foreground
        if (activity.hasWindowFocus()) {
            listHelper.refresh();
        }
    }
}

package tracker;

import android.app.Activity;

import common.agent.CommonAgent;

import event.TrackEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports each page the user opens: one "page_view" event through CommonAgent, carrying the
 * page's class and its title (the activity's own title when the caller gives none).
 */
public class ActivityTracker {

    private static final ActivityTracker sInstance = new ActivityTracker();

    public static ActivityTracker getInstance() {
        return sInstance;
    }

    public void trackPage(Activity activity, String title) {
        Map<String, String> params = new HashMap<>();
        params.put("page", activity.getClass().getName());
        params.put("title", title);
        CommonAgent.recordCommonEvent(activity.getApplicationContext(),
                new TrackEvent(null, null, "page_view", params));
    }

    public void trackActivity(Activity activity, String title) {
        trackPage(activity, title);
    }

    public void track(Activity activity, String title) {
        trackPage(activity, title);
    }

    public void registerWithTitle(Activity activity, String title) {
        trackPage(activity, title);
    }

    public void addActivityWithTitle(Activity activity, String title) {
        trackPage(activity, title);
    }

    public void register(Activity activity) {
        trackPage(activity, String.valueOf(activity.getTitle()));
    }

    public void add(Activity activity) {
        trackPage(activity, String.valueOf(activity.getTitle()));
    }

    public void addActivity(Activity activity) {
        trackPage(activity, String.valueOf(activity.getTitle()));
    }
}

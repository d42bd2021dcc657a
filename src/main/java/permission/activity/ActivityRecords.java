package permission.activity;

import android.content.pm.ActivityInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Two independent lists; adding an activity does not add an ID, so the lists need not line up by
 * index or length.
 */
public class ActivityRecords {
    private final List<ActivityInfo> activities = new ArrayList<>();
    private final List<Integer> ids = new ArrayList<>();

    /**
     * Adds an activity to the records.
     * @param activityInfo the ActivityInfo containing activity details.
     */
    public void addActivity(ActivityInfo activityInfo) {
        activities.add(activityInfo);
    }

    /**
     * Adds an ID to the records.
     * @param id the integer ID to be added.
     */
    public void addId(int id) {
        ids.add(id);
    }

    /**
     * Retrieves the list of activities stored in the records.
     * @return a List of ActivityInfo objects.
     */
    public List<ActivityInfo> getActivities() {
        // Returns the live backing list, so callers that modify it change these records.
        return activities;
    }

    /**
     * Retrieves the list of IDs stored in the records.
     * @return a List of Integer IDs.
     */
    public List<Integer> getIds() {
        return ids;
    }
}

/*
 * Record of one app's blocked state over a start and end time, with a mapping from the stored
 * status to a display string.
 */
package appinfo;

import com.oplus.securitypermission.R;

public class AppStateItem {
    private long endTime;
    private String packageName;
    private String status;
    private long startTime;

    public AppStateItem(String packageName, String status, long startTime, long endTime) {
        this.packageName = packageName;
        this.status = status;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public long getEndTime() {
        return this.endTime;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public long getStartTime() {
        return this.startTime;
    }

    /**
     * "Activity" maps to the launch-blocked text, and "Forcestop" and "Disable" share the stopped
     * text. Any other status yields 0, which is never a valid resource id, so callers must check
     * for it before resolving.
     */
    public int getStatusTextResId() {
        String str = this.status;
        str.hashCode();
        switch (str) {
            case "Activity":
                return R.string.block_record_launch_blocked;
            case "Forcestop":
            case "Disable":
                return R.string.block_record_stopped;
            default:
                return 0;
        }
    }
}

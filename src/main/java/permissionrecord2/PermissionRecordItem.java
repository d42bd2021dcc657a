/*
 * Holds one permission record: its name, its type, its first and latest times, and a count. It
 * also holds the display strings that other code fills in. A new record starts with a count of one
 * and both times equal. updateDateText formats the latest time as a relative day word or as a
 * date.
 */
package permissionrecord2;

import android.content.Context;

import com.oplus.securitypermission.R;
import android.text.format.DateUtils;

public class PermissionRecordItem {
    private int count;
    private String dateText;
    private String packageName;
    private long time;
    private int type;
    private long firstTime;
    private boolean hidden;
    private String summary;
    private String appLabel;

    /**
     * A negative amount lowers the count. The count is never reset here.
     */
    public void addCount(int amount) {
        this.count += amount;
    }

    public long getTime() {
        return this.time;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public String getDateText() {
        return this.dateText;
    }

    public int getCount() {
        return this.count;
    }

    public int getType() {
        return this.type;
    }

    /**
     * firstTime and time start equal, and the count starts at one to stand for this first event.
     */
    public PermissionRecordItem(String packageName, long time, int type) {
        this.packageName = packageName;
        this.firstTime = time;
        this.time = time;
        this.type = type;
        this.count = 1;
    }

    public long getFirstTime() {
        return this.firstTime;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void updateDateText(Context context, long currentTime) {
        // This is the day-of-year difference between now and the latest time. For example, day 40
        // minus day 39 gives 1, which selects yesterday.
        int dayOfYear = PermissionRecordUtils.getDayOfYear(currentTime) - PermissionRecordUtils.getDayOfYear(this.time);
        if (dayOfYear == 0) {
            this.dateText = context.getString(R.string.permission_manager_today);
        } else if (dayOfYear == 1) {
            this.dateText = context.getString(R.string.permission_manager_yesterday);
        } else if (dayOfYear == 2) {
            this.dateText = context.getString(R.string.permission_manager_before_yesterday);
        } else {
            this.dateText = DateUtils.formatDateTime(context, this.time, 524288);
        }
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getSummary() {
        return this.summary;
    }

    public String getAppLabel() {
        return this.appLabel;
    }

    public void setAppLabel(String appLabel) {
        this.appLabel = appLabel;
    }

    /**
     * Leaves the name and times null or zero and the count at 0, unlike the other constructor.
     */
    public PermissionRecordItem() {
    }
}

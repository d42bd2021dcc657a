/*
 * Groups permission-use records under one package name and builds the display text for them.
 * Records come in through addRecord or addRecords. refreshItems then walks the list and gives each
 * record its label and its summary from string resources. updateTimeText turns the first record's
 * time into a relative day word or a formatted date. The Context stored by the constructor is
 * shared by the label lookup, the summary lookup and the date fallback.
 */
package permissionrecord2;

import android.content.Context;

import com.oplus.securitypermission.R;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import pritenix.FeatureFlags;
import model.AppEntry;
import app.jaltalor.PermissionConstants;

public class PermissionRecordGroup extends AppEntry {
    private Context context;
    private Drawable icon;
    private boolean expanded;
    private long lastTime;
    private String packageName;
    /**
     * Kept in insertion order, and index 0 is the one updateTimeText reads. getRecords returns
     * this same list, so changes made through it change the group.
     */
    private ArrayList<PermissionRecordItem> records = new ArrayList();
    private long startTime;
    private String timeText;
    private String title;
    private int result;

    /**
     * Each record gets its label before its summary, but the summary does not read the label, so
     * the two steps do not depend on each other.
     */
    public void refreshItems() {
        for (PermissionRecordItem recordItem : records) {
            updateAppLabel(recordItem);
            updateSummary(recordItem);
        }
    }

    public void updateTimeText(Context context, long currentTime) {
        // The list must hold at least one record, because get(0) on an empty list throws.
        long recordTime = records.get(0).getTime();
        int today = PermissionRecordUtils.getDayOfYear(currentTime);
        int recordDay = PermissionRecordUtils.getDayOfYear(recordTime);
        // The day difference picks the wording: 0 gives today, 1 yesterday and 2 the day before
        // yesterday. For example, day 150 against a record on day 148 gives 2. Any other
        // difference falls through to a formatted date.
        int diff = today - recordDay;
        if (diff == 0) {
            timeText = context.getString(R.string.permission_manager_today);
        } else if (diff == 1) {
            timeText = context.getString(R.string.permission_manager_yesterday);
        } else if (diff == 2) {
            timeText = context.getString(R.string.permission_manager_before_yesterday);
        } else {
            timeText = DateUtils.formatDateTime(this.context, recordTime, 524288);
        }
    }

    public void updateSummary(PermissionRecordItem recordItem) {
        // The summary shows the record's first time, not its latest time.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(recordItem.getFirstTime());
        int type = recordItem.getType();
        int resId;
        // Type 2 takes the accessed plurals, or the calendar-write plurals when the switch is on
        // and the record name matches the calendar permission. Every other type is handled below.
        if (type == 2) {
            if (FeatureFlags.PermissionSwitchRegistry.getSwitch("write_calendar_only").isEnabled(this.context)
                    && TextUtils.equals(recordItem.getPackageName(), "android.permission.READ_CALENDAR")) {
                resId = R.plurals.record_summary_calendar_write;
            } else {
                resId = R.plurals.record_summary_accessed;
            }
            // The count is passed twice: once to pick the plural form and once as the second
            // format argument after the formatted time.
            recordItem.setSummary(this.context.getResources()
                    .getQuantityString(
                            resId, recordItem.getCount(),
                            DateFormat.getTimeInstance(3).format(calendar.getTime()),
                            recordItem.getCount()));
        } else {
            // The screen-capture name takes its own plurals before the type is checked. Otherwise
            // type 0 maps to allowed and any other type maps to denied.
            if ("capture_or_mirror_screen".equals(recordItem.getPackageName())) {
                resId = R.plurals.record_summary_screen_capture;
            } else if (type == 0) {
                resId = R.plurals.record_summary_allowed;
            } else {
                resId = R.plurals.record_summary_denied;
            }
            recordItem.setSummary(this.context.getResources()
                    .getQuantityString(
                            resId, recordItem.getCount(),
                            DateFormat.getTimeInstance(3).format(calendar.getTime()),
                            recordItem.getCount()));
        }
    }

    public void updateAppLabel(PermissionRecordItem recordItem) {
        // The record's name is the key for the label lookup, and an empty result triggers the
        // fallbacks below.
        String label = PermissionConstants.getPermissionLabel(context, recordItem.getPackageName());
        // The three names recorded without a platform permission (or where the platform defines
        // none) take the app's own labels.
        if (label.isEmpty()) {
            switch (recordItem.getPackageName()) {
                case "capture_or_mirror_screen":
                    label = context.getString(R.string.record_switch_capture_screen);
                    break;
                case "oplus.permission.READ_CLIPBOARD":
                    label = context.getString(R.string.permission_label_read_clipboard);
                    break;
                case "com.android.permission.GET_INSTALLED_APPS":
                    label = context.getString(R.string.permission_label_read_app_list);
                    break;
            }
        }
        // A name that is in neither the lookup nor the switch is stored with its empty label.
        recordItem.setAppLabel(label);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    public void addRecord(PermissionRecordItem recordItem) {
        this.records.add(recordItem);
    }

    public void addRecords(ArrayList<PermissionRecordItem> list) {
        this.records.addAll(list);
    }

    public Drawable getIcon() {
        return icon;
    }

    public long getLastTime() {
        return lastTime;
    }

    public ArrayList<PermissionRecordItem> getRecords() {
        return records;
    }

    public PermissionRecordItem getRecord(int index) {
        int recordCount = getRecordCount();
        // An index past the end is clamped to the last record. For example, with 3 records, index
        // 5 becomes 2. A negative index or an empty list still reaches get and throws.
        if (recordCount > 0 && index >= recordCount) {
            index = recordCount - 1;
        }
        return records.get(index);
    }

    public String getTimeText() {
        return timeText;
    }

    public int getRecordCount() {
        return records.size();
    }

    @Override
    public String toString() {
        // result and startTime are read here even though nothing in this class assigns them.
        return "recordItem package=" + getPackageName() + " time=" + getStartTime() + " result=" + getResult();
    }

    /**
     * The Context is kept for later resource lookups. Records, icon and times start empty or zero
     * until they are set.
     */
    public PermissionRecordGroup(Context context, String packageName) {
        this.packageName = packageName;
        this.context = context;
    }

    public long getResult() {
        return result;
    }

    public long getStartTime() {
        return startTime;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setIcon(Drawable drawable) {
        this.icon = drawable;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }
}

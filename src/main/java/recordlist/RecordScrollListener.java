/*
 * Pages older permission records into a list of PermissionRecordGroup items. When scrolling
 * settles at the end of a list with at least 20 entries, it shows the footer and asks the
 * RecordLoadListener for records older than the earliest loaded group. The caller answers through
 * onLoadFinished, which merges the new groups, hides the footer and clears the loading flag.
 * setLoadListener must be called before scrolling, because onScroll uses the listener without a
 * null check.
 */
package recordlist;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;

import java.util.List;

import permissionrecord2.PermissionRecordGroup;
import permissionrecord2.PermissionRecordItem;
import permissionrecord2.PermissionRecordUtils;
import permissionrecord2.RecordManager;

public class RecordScrollListener implements AbsListView.OnScrollListener {

    /**
     * The caller's list itself; merges change it and its groups in place.
     */
    private List<PermissionRecordGroup> items;

    /**
     * Set by loadOlder and cleared only in onLoadFinished, which blocks a second request while one
     * is outstanding.
     */
    private boolean loading;
    private RecordLoadListener loadListener;
    private int lastVisibleItem;
    private View footerView;
    private int totalItemCount;
    private Context context;

    public RecordScrollListener(Context context,View footerView, List<PermissionRecordGroup> items) {
        this.footerView = footerView;
        this.items = items;
        this.context = context;
    }

    /**
     * The tag is the smallest getLastTime over all groups, or the current time for an empty list;
     * groups at 500 and 300 give 300.
     */
    private void loadOlder() {
        loading = true;
        long timeTag = System.currentTimeMillis();

        if (items.size() > 0) {
            for (PermissionRecordGroup group : items) {
                long atime = group.getLastTime();
                if (atime < timeTag) {
                    timeTag = atime;
                }
            }
        }
        loadListener.onLoadOlder(timeTag);
    }

    /**
     * Each group counts once plus its records, so groups with 3 and 4 records give 9.
     */
    public int countEntries(List<PermissionRecordGroup> list) {
        int count = list.size();
        for (PermissionRecordGroup group : list) {
            count += group.getRecordCount();
        }

        return count;
    }

    public void onLoadFinished(List<PermissionRecordGroup> newItems) {
        if (newItems == null || newItems.size() <= 0) {
            // An empty result after 20 or more entries is reported as the end; smaller lists never
            // page, so they never report it.
            if (countEntries(items) >= 20) {
                loadListener.onEndReached();
            }
        } else {
            mergeItems(newItems);
        }
        loadListener.onItemsAppended(items);
        loading = false;
        footerView.setVisibility(View.GONE);
    }

    /**
     * Precondition: newItems must be non-empty whenever items is non-empty, because get(0) throws
     * on an empty list.
     */
    public void mergeItems(List<PermissionRecordGroup> newItems) {
        if (items.size() == 0) {
            items.addAll(newItems);
            return;
        }
        PermissionRecordGroup prevGroup = items.get(items.size() - 1);
        PermissionRecordGroup nextGroup = newItems != null ? newItems.get(0) : null;
        // A first new group on the same day and for the same package continues the last loaded group
        if (nextGroup != null && PermissionRecordUtils.getDayOfYear(nextGroup.getLastTime()) == PermissionRecordUtils.getDayOfYear(prevGroup.getLastTime())) {
            nextGroup.setExpanded(false);
            if (nextGroup.getPackageName().equals(prevGroup.getPackageName())) {
                // Boundary records with equal sort keys are combined by adding counts, and the
                // first new record is dropped; otherwise that record is unhidden. The remaining
                // records then join the last group, and the new group is removed.
                PermissionRecordItem prevRecord = prevGroup.getRecord(prevGroup.getRecordCount() - 1);
                PermissionRecordItem nextRecord = nextGroup.getRecord(0);
                if (RecordManager.recordSortKey(prevRecord) == RecordManager.recordSortKey(nextRecord)) {
                    prevRecord.addCount(nextRecord.getCount());
                    nextGroup.getRecords().remove(0);
                } else {
                    nextRecord.setHidden(false);
                }
                prevGroup.addRecords(nextGroup.getRecords());
                prevGroup.setLastTime(nextGroup.getLastTime());
                newItems.remove(0);
            }
        }
        items.addAll(newItems);
    }

    public void setLoadListener(RecordLoadListener listener) {
        loadListener = listener;
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalCount) {
        // One past the last visible row: first 10 with 5 visible gives 15.
        int endIndex = firstVisibleItem + visibleItemCount;
        this.lastVisibleItem = endIndex;
        this.loadListener.onFirstVisibleChanged(firstVisibleItem);
        this.totalItemCount = totalCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Triggers only when idle or flinging, never during touch scrolling, and when the visible
        // end is within one row of the total.
        if (!loading && this.lastVisibleItem + 1 >= this.totalItemCount && scrollState != SCROLL_STATE_TOUCH_SCROLL) {
            if (countEntries(items) < 20) {
                return;
            }
            if (this.loadListener != null) {
                this.footerView.setVisibility(View.VISIBLE);
                loadOlder();
            }
        }
    }

    public interface RecordLoadListener {
        void onItemsAppended(List<PermissionRecordGroup> items);

        void onEndReached();

        void onLoadOlder(long timeTag);

        void onFirstVisibleChanged(int firstVisibleIndex);
    }
}

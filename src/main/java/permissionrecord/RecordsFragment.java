/*
 * Shows permission usage records from the last dayRange days grouped by app, and lets the user
 * pick a record type from a popup list. A content observer on the record URI only sets
 * needRefresh, and onResume then starts LoadRecordsTask, which queries RecordManager off the main
 * thread and shows the loading layout for at least 500 ms. The result refills the records list in
 * place and goes to the adapter through showRecords. Older records come through
 * RecordScrollListener callbacks: onLoadOlder runs LoadOlderTask, which hands its result back to
 * the scroll listener. onViewCreated must run before onResume and onPause, because listView and
 * impressionTracker are created there.
 */
package permissionrecord;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.coui.appcompat.grid.COUIPercentWidthLinearLayout;
import com.coui.appcompat.list.COUIListView;
import com.coui.appcompat.rotateview.COUIRotateView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.permission5.PermissionRecordUiModel;
import app.search.SearchPreferenceFragment;
import app.ui.ShortcutListPresenter;
import app.util.CalendarUtils;
import app.util.EmptyPage;
import app.util.ScreenUtils;

import com.oplus.securitypermission.R;

import permission.control.AppNameUtils;
import permission.control.EventRecorder;
import permission.control.PermissionFlags;

import permissionrecord2.PermissionRecordGroup;
import permissionrecord2.PermissionRecordItem;
import permissionrecord2.PermissionRecordUtils;
import permissionrecord2.RecordManager;
import permissionrecord2.RecordProviderContract;

import recordlist.GroupedRecordAdapter;
import recordlist.ItemClickListener;
import recordlist.RecordScrollListener;

/**
 * Shows permission usage records grouped by app, with a filter popup for the record type.
 */
public class RecordsFragment extends SearchPreferenceFragment
        implements RecordScrollListener.RecordLoadListener, AdapterView.OnItemClickListener {

    //<editor-fold desc="Views">
    private LinearLayout loadingLayout;
    private com.coui.appcompat.poplist.f_2 popupList;
    private TextView headerText;
    private TextView filterText;
    private View filterButton;
    private COUIListView listView;
    private EmptyPage statusView;
    private FrameLayout stateContainer;
    private COUIRotateView rotateArrow;
    //</editor-fold>
    //<editor-fold desc="Variables">
    // Load records
    private List<PermissionRecordGroup> records = Collections.synchronizedList(new ArrayList<>());
    private Activity activity = null;
    private Context appContext;
    private LoadRecordsTask loadTask = null;
    /**
     * Index into filterItems for the selected filter. It is passed to every query, marks the
     * checked popup entry and is saved in the instance state.
     */
    private int recordType = 0;
    private RecordObserver observer;
    private ContentResolver resolver = null;
    /**
     * Starts true so that the first onResume always loads.
     */
    private boolean needRefresh = true;
    /**
     * True from loadRecords until finishLoading runs; refresh reads it to decide whether the
     * current task must be cancelled first.
     */
    private boolean loading = false;
    /**
     * Both tasks query from getMillisAfterDays(-dayRange), so with 30 the window starts 30 days
     * before now.
     */
    private int dayRange = 30;
    private String[] filterItems;
    /**
     * Keyed by package name, so each package gets exactly one PermissionRecordUiModel however many
     * loads repeat it.
     */
    private Map<String, PermissionRecordUiModel> iconCache;
    private GroupedRecordAdapter adapter;
    /**
     * Package-visible; LoadOlderTask reports its results to this listener.
     */
    RecordScrollListener scrollLoader;
    private View footerView;
    private View emptyView;
    private ShortcutListPresenter impressionTracker;
    //<editor-fold desc="Lifecycle">
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered with notifyForDescendants true, so changes to any URI under RECORD_URI also
        // count. The Handler is created on the calling main thread, so onChange runs there.
        resolver = getActivity().getContentResolver();
        observer = new RecordObserver(new Handler());
        resolver.registerContentObserver(RecordProviderContract.RECORD_URI, true, observer);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept until onDetach clears it; showRecords checks for null so no UI work happens after
        // detach.
        activity = getActivity();
        appContext = context.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                      Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_records, container, false);
        // Init views.
        headerText = view.findViewById(R.id.header_time_text);
        loadingLayout = view.findViewById(R.id.loading_layout);
        rotateArrow = view.findViewById(R.id.records_trigger);
        filterButton = view.findViewById(R.id.filter_button);
        filterText = view.findViewById(R.id.filter_text);;
        emptyView = view.findViewById(R.id.empty_records);
        stateContainer = view.findViewById(R.id.state_container);
        // Must be read here, before onViewCreated, because the restore there indexes this array
        // with recordType.
        filterItems = getResources().getStringArray(R.array.records_filters);
        filterButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Rapid taps are ignored, and a new popup is built only when none exists
                        // or the old one is closed, so a tap while it is open does nothing.
                        if (!ScreenUtils.isRapidClick()) {
                            if (popupList == null || !popupList.isShowing()) {
                                // Called here on open and again in the dismiss listener, so each
                                // opening is paired with one call on dismissal.
                                rotateArrow.e();
                                popupList = new com.coui.appcompat.poplist.f_2(activity);
                                List<com.coui.appcompat.poplist.q_2> data = new ArrayList<>();
                                // One entry per filter string; only the entry whose index equals
                                // recordType gets true in the fourth argument.
                                for (int i = 0; i < filterItems.length; i++) {
                                    com.coui.appcompat.poplist.q_2 item =
                                            new com.coui.appcompat.poplist.q_2(null,
                                            filterItems[i],
                                            true,
                                            i == recordType,
                                            true);
                                    data.add(item);
                                }

                                popupList.V(data);
                                popupList.e(true);
                                popupList.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                    public void onDismiss() {
                                        rotateArrow.e();
                                    }
                                });
                                popupList.Z(new AdapterView.OnItemClickListener() {

                                    public void onItemClick(AdapterView<?> adapterView, View itemView, int i, long l) {
                                        // Picking the type already shown only dismisses the popup.
                                        // A new type clears records and notifies the adapter
                                        // first, so rows of the old type vanish before the reload
                                        // finishes.
                                        if (i != recordType) {
                                            recordType = i;
                                            headerText.setVisibility(View.GONE);
                                            filterText.setText(filterItems[i]);
                                            if ((records != null)) {
                                                records.clear();
                                            }
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                            }
                                            loadRecords();
                                        }
                                        popupList.dismiss();
                                    }
                                });
                                if (!popupList.isShowing()) {
                                    popupList.e0(rotateArrow);
                                }
                            }
                        }
                    }
                }
        );
        // Initialize the state page.
        statusView = new EmptyPage.Builder(requireContext(), stateContainer)
                .setAnimationResId(R.raw.num_retrieval)
                .setMessage(getString(R.string.no_records_hint))
                .build();
        // In split screen mode the content uses the parent-child hierarchy.
        if (ScreenUtils.isInSplitScreen(activity)) {
            // May be absent from the layout, hence the null check.
            COUIPercentWidthLinearLayout contentContainer =
                    view.findViewById(R.id.content_container);
            if (contentContainer != null) {
                contentContainer.setIsParentChildHierarchy(true);
            }
        }
        return view;
    }

    @Override
    public void onDestroy() {
        if (impressionTracker != null) {
            impressionTracker.release();
        }
        // Cancel on-going task.
        if (loadTask != null && (!loadTask.isCancelled()
                                 || loadTask.getStatus() == AsyncTask.Status.RUNNING)) {
            loadTask.cancel(true);
        }
        // Unregister the content observer.
        if ((observer != null) && (resolver != null)) {
            resolver.unregisterContentObserver(observer);
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with start in onResume. impressionTracker is only created in onViewCreated.
        impressionTracker.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        impressionTracker.start();
        // Reload when records changed or nothing is shown yet.
        if (needRefresh || listView.getChildCount() == 0) {
            loadRecords();
            needRefresh = false;
        }
    }
    //</editor-fold>
    //<editor-fold desc="Load and show records">

    private void loadRecords() {
        // Each call builds a new task and replaces the reference to the old one; refresh cancels a
        // running task before calling this.
        loadTask = new LoadRecordsTask();
        loading = true;
        loadTask.execute();
    }

    private void showRecords(List<PermissionRecordGroup> newRecords) {
        // A finishing or detached host skips everything, including the icon cache update.
        if (activity == null || activity.isFinishing()) return;
        // The first call creates the adapter over the records field itself and takes the header
        // text from the first group only. Later calls make newRecords the records field and pass
        // it to the adapter.
        if (adapter == null) {
            adapter = new GroupedRecordAdapter(getContext(), records);
            if ((headerText != null) && records.size() > 0) {
                headerText.setText(records.get(0).getTimeText());
            }
            adapter.setCallback(itemListener);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        } else {
            records = newRecords;
            adapter.setData(newRecords);
            adapter.notifyDataSetChanged();
        }
        if (iconCache == null) {
            iconCache = new HashMap<>();
        }
        // Adds a UI model only for packages not yet cached; a package seen again in a later load
        // is skipped.
        for (int i = 0; i < newRecords.size(); i++) {
            PermissionRecordGroup group = newRecords.get(i);
            if (iconCache.containsKey(group.getPackageName())) {
                continue;
            }
            iconCache.put(group.getPackageName(),
                    new PermissionRecordUiModel(activity.getApplicationContext(),
                    group.getPackageName()));
        }
    }

    /**
     * Loads the newest page of at most 20 groups, from the start of the dayRange window up to now.
     */
    private class LoadRecordsTask extends AsyncTask<Void, Void, List<PermissionRecordGroup>> {
        private long startTime = 0L;

        @Override
        protected List<PermissionRecordGroup> doInBackground(Void... params) {
            return RecordManager.queryRecordsForPeriod(appContext,
                    recordType, CalendarUtils.getMillisAfterDays(-dayRange),
                    System.currentTimeMillis(), 20);
        }

        @Override
        protected void onPostExecute(List<PermissionRecordGroup> groups) {
            super.onPostExecute(groups);
            // If the query took 120 ms, the update is posted 380 ms later, so the loading layout
            // stays at least 500 ms. A query longer than 500 ms gives a negative delay, which
            // Handler treats as zero.
            long duration = System.currentTimeMillis() - startTime;
            // Keep the loading state visible for at least 500 ms.
            appContext.getMainThreadHandler().postDelayed(() -> updateRecords(groups), 500 - duration);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so startTime marks the moment the
            // loading layout appears.
            startTime = System.currentTimeMillis();
            loadingLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.INVISIBLE);
            statusView.hide();
        }

        private void updateRecords(List<PermissionRecordGroup> groups) {
            // Refills the list in place instead of assigning a new one, so the list object given
            // to the adapter and the scroll listener is kept.
            records.clear();
            records.addAll(groups);
            finishLoading();
        }

        private void finishLoading() {
            showRecords(records);
            loadingLayout.setVisibility(View.GONE);
            loading = false;
            // No groups shows the status page with the list hidden. Otherwise the list, header and
            // empty view become visible and the status page is hidden.
            if (records == null || records.size() == 0) {
                listView.setVisibility(View.GONE);
                if (statusView != null) {
                    statusView.show();
                }
            } else {
                listView.setVisibility(View.VISIBLE);
                headerText.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.VISIBLE);
                if (statusView != null) {
                    statusView.hide();
                }

            }
        }
    }

    /**
     * Adapter callback carrying a group index and a record index within that group, both resolved
     * against records.
     */
    public ItemClickListener itemListener = (view, groupIndex, recordIndex) -> {
        onRecordAction(view, groupIndex, recordIndex);
    };

    private void onRecordAction(View view, int groupIndex, int recordIndex) {
        // The group gives the source package; the record's package name is mapped to a permission
        // group label.
        PermissionRecordGroup group = records.get(groupIndex);
        String source = group.getPackageName();
        PermissionRecordItem record = group.getRecord(recordIndex);
        String target = record.getPackageName();
        String targetLabel = AppNameUtils.getGroupForPermission(record.getPackageName());
        // Falls back to the raw name when no group label exists or when PermissionFlags marks the
        // name as special.
        if (targetLabel == null || PermissionFlags.isSpecialPermission(record.getPackageName())) {
            targetLabel = target;
        }
        // Logs the click for the user the hosting activity runs as.
        EventRecorder.recordPermissionClick(activity, source, targetLabel, getActivity().getUser());
    }

    @Override
    public void onItemsAppended(List<PermissionRecordGroup> list) {
        // Appended groups go through showRecords, which makes this list the new records field and
        // adds icons for any new packages.
        showRecords(list);
    }
    //</editor-fold>
    //<editor-fold desc="Load older records">
    @Override
    public void onEndReached() {
    }

    @Override
    public void onLoadOlder(long olderTime) {
        // A new task is made for each request, bounded above by olderTime.
        olderTask = new LoadOlderTask();
        olderTask.setBeforeTime(olderTime);
        olderTask.execute();
    }

    private LoadOlderTask olderTask = null;

    private class LoadOlderTask extends AsyncTask<Void, Void, List<PermissionRecordGroup>> {
        private long beforeTime;

        @Override
        protected List<PermissionRecordGroup> doInBackground(Void... params) {
            // Same window start as the main load, but ends at beforeTime and allows up to 50
            // groups.
            return RecordManager.queryRecordsForPeriod(appContext,
                    recordType, CalendarUtils.getMillisAfterDays(-dayRange),
                    beforeTime, 50);
        }

        @Override
        protected void onPostExecute(List<PermissionRecordGroup> groups) {
            super.onPostExecute(groups);
            // Results go only to the scroll listener; the scroll listener is null until
            // onViewCreated runs.
            if (scrollLoader != null) {
                scrollLoader.onLoadFinished(groups);
            }
        }

        public void setBeforeTime(long olderTime) {
            this.beforeTime = olderTime;
        }
    }
    //</editor-fold>
    //<editor-fold desc="Content observer">
    private class RecordObserver extends ContentObserver {
        public RecordObserver(Handler handler) {
            super(handler);
        }

        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Only set a flag here; the reload happens the next time onResume runs. This avoids querying
            // while the fragment is not shown.
            needRefresh = true;
        }
    }
    //</editor-fold>
    //<editor-fold desc="List view">

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Runs before the key is written, so the saved value sits alongside the state the
        // superclass stores.
        super.onSaveInstanceState(savedInstanceState);
        // This key must match the one read in onViewCreated.
        savedInstanceState.putInt("record_type", recordType);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            // Falls back to the current recordType when the key is missing. filterText exists
            // already because onCreateView runs first.
            recordType = savedInstanceState.getInt("record_type", recordType);
            filterText.setText(filterItems[recordType]);
        }

        listView = view.findViewById(R.id.list_view);

        // Add empty view footer.
        footerView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_list_empty_view, null);
        footerView.setVisibility(View.GONE);
        listView.addFooterView(footerView);
        listView.setFooterDividersEnabled(false);
        // Needs listView, so it must be created after findViewById above.
        impressionTracker = new ShortcutListPresenter(activity, listView);
        // Set attributes for list view.
        listView.setClipToPadding(false);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setFooterDividersEnabled(false);
        listView.setOnItemClickListener(this);
        listView.setNestedScrollingEnabled(true);
        // Listener that loads older records while scrolling.
        scrollLoader = new RecordScrollListener(
                appContext, footerView, records);
        scrollLoader.setLoadListener(this);
        listView.setOnScrollListener(scrollLoader);
    }

    @Override
    public void onFirstVisibleChanged(int firstVisiblePosition) {
        if (adapter == null) {
            return;
        }

        // The header follows the first visible row. If position 5 has view type 2, the header text
        // comes from getRecord(4), the row before it.
        int itemViewType = adapter.getItemViewType(firstVisiblePosition);
        // View type 2 has no group of its own; use the one before it.
        if (itemViewType == 2) {
            PermissionRecordGroup group = adapter.getRecord(firstVisiblePosition - 1);
            headerText.setText(group.getTimeText());
        } else {
            PermissionRecordGroup group = adapter.getRecord(firstVisiblePosition);
            headerText.setText(group.getTimeText());
        }
    }
    //</editor-fold>
    //<editor-fold desc="Item view">
    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long l) {
        if (ScreenUtils.isRapidClick()) {
            return;
        }
        // List positions count header views; with one header, position 3 maps to adapter index 2,
        // and taps on headers are dropped.
        int index = position - listView.getHeaderViewsCount();
        if (index < 0) {
            return;
        }
        int viewType = adapter.getItemViewType(index);
        // Only rows of view type 0 open the app behavior detail for that group's package.
        if (viewType == 0) {
            String pkg = adapter.getRecord(index).getPackageName();
            PermissionRecordUtils.openAppBehaviorDetail(activity, pkg);
        }
    }
    //</editor-fold>
    //<editor-fold desc="Public interfaces">
    public void refresh() {
        // Does nothing unless the fragment is resumed. A load still in flight is cancelled before
        // the new one starts.
        if (!isResumed()) {
            return;
        }
        if (loadTask != null && loading) {
            loadTask.cancel(true);
        }
        loadRecords();
    }
    //</editor-fold>
}

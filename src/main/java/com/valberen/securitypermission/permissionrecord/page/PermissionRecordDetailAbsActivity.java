/*
 * Shows permission-use record groups supplied by a subclass, with a type filter, paging of older
 * entries and a loading or empty state. onCreate wires the views and registers a content observer.
 * onResume starts a RecordLoadTask when the observer has flagged a change or the list has no child
 * views. That task's result replaces the shared records list on the main thread after a minimum
 * delay. Scrolling hands off to RecordScrollListener, which calls onLoadOlder; OlderRecordsTask
 * returns its results to that listener, and onItemsAppended passes appended lists to showRecords.
 * Picking another filter type clears the records and reloads them.
 */
package com.valberen.securitypermission.permissionrecord.page;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.coui.appcompat.grid.COUIPercentWidthLinearLayout;
import com.coui.appcompat.poplist.f_2;
import com.coui.appcompat.poplist.q_2;
import com.coui.appcompat.rotateview.COUIRotateView;
import com.oplus.securitypermission.R;
import com.valberen.securitypermission.common.base.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.permission5.PermissionRecordUiModel;
import app.ui.ShortcutListPresenter;
import app.util.EmptyPage;
import app.util.ScreenUtils;

import tracker.ActivityTracker;

import permission.control.AppNameUtils;
import permission.control.EventRecorder;
import permission.control.PermissionFlags;

import permissionrecord2.PermissionRecordGroup;
import permissionrecord2.PermissionRecordItem;
import permissionrecord2.PermissionRecordUtils;
import permissionrecord2.RecordProviderContract;

import recordlist.GroupedRecordAdapter;
import recordlist.ItemClickListener;
import recordlist.RecordScrollListener;

/**
 * Subclasses supply both query methods and set isRestricted before calling super.onCreate, because
 * onCreate reads it to choose the type names.
 */
public abstract class PermissionRecordDetailAbsActivity extends BaseActivity implements RecordScrollListener.RecordLoadListener, AdapterView.OnItemClickListener {
    private static final String RECORD_TYPE = "record_type";
    /**
     * Minimum time in milliseconds that the loading layout stays up before a full load's results
     * replace the list.
     */
    private static final long START_CONFINEMENT_TIME_MILLIS = 500;
    /**
     * Filter labels indexed by recordType, taken from one of two string arrays depending on
     * isRestricted.
     */
    protected String[] recordTypeNames;
    /**
     * Filter type passed to both queries; the load tasks read it on their background threads.
     */
    protected int recordType = 0;
    /**
     * Selects the restricted label array and changes which type marks entry 3 as checked in the
     * filter popup.
     */
    protected boolean isRestricted;
    /**
     * 可能会在异步线程中增删改查的resource
     **/
    private List<PermissionRecordGroup> records = Collections.synchronizedList(new ArrayList<>());
    /**
     * One UI model per package name, created lazily in showRecords and never removed here.
     */
    private Map<String, PermissionRecordUiModel> appIcons;
    private GroupedRecordAdapter adapter;
    private ListView listView;
    private Activity activity = null;
    private ShortcutListPresenter lifecycleHelper;
    /**
     * Holds only the most recent full load; onDestroy cancels that one.
     */
    private RecordLoadTask loadTask = null;
    private OlderRecordsTask olderRecordsTask;
    private ContentResolver resolver = null;
    private RecordChangeObserver recordObserver;
    /**
     * Starts true so the first onResume loads; RecordChangeObserver sets it again when the
     * provider changes.
     */
    private boolean needsReload = true;
    private TextView headerText;
    /**
     * Type last applied from the filter; onTypeSelected compares against it to skip reloading the
     * same type, and onResume uses it to index the title label.
     */
    private int selectedType = 0;
    private Context appContext;
    private FrameLayout stateContainer;
    private EmptyPage stateView = null;
    private LinearLayout loadingLayout;
    private TextView typeText;
    private COUIRotateView rotateView;
    private View filterButton;
    private f_2 filterPopup;
    private View footerView;
    private RecordScrollListener scrollLoader;
    /**
     * Maps the group and child positions to a record, picks a label, and records a click event
     * with the group's package and the current user.
     */
    public ItemClickListener actionListener = (v, groupPosition, childPosition) -> {
        PermissionRecordGroup group = records.get(groupPosition);
        PermissionRecordItem record = group.getRecord(childPosition);
        String recordPkg;
        String categoryLabel;
        String appLabel;
        recordPkg = group.getPackageName();
        categoryLabel = record.getPackageName();
        appLabel = AppNameUtils.getGroupForPermission(record.getPackageName());
        // The record's own package-name value is used as the label when no group is found or the
        // flag check marks it special.
        if (appLabel == null || PermissionFlags.isSpecialPermission(record.getPackageName())) {
            appLabel = categoryLabel;
        }
        EventRecorder.recordPermissionClick(appContext, recordPkg, appLabel, getUser());
    };

    @SuppressLint("IntentDosDetector")
    private void initFilterButton() {
        String permission = getIntent().getStringExtra("permission");
        filterButton = findViewById(R.id.filter);
        // For this permission the filter is hidden and rotateView is left unset; INVISIBLE keeps
        // the button's space in the layout.
        if ("capture_or_mirror_screen".equals(permission)) {
            filterButton.setVisibility(View.INVISIBLE);
        } else {
            rotateView = findViewById(R.id.filter_rotate);
            filterButton.setOnClickListener(v -> showFilterPopup(v));
        }
    }

    private void collapseRotateView() {
        rotateView.e();
    }

    /**
     * A new position becomes recordType, so it must stay within recordTypeNames. The records are
     * cleared and the adapter notified before reloading, so stale rows vanish at once. The popup
     * is dismissed whether or not the type changed.
     */
    private void onTypeSelected(AdapterView<?> parent, View view, int position, long id) {
        if (position != selectedType) {
            recordType = position;
            typeText.setText(recordTypeNames[recordType]);
            // The header stays hidden until refreshViews finds a non-empty result.
            headerText.setVisibility(View.GONE);
            selectedType = recordType;
            if (records != null) {
                records.clear();
            }

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            loadRecords();
        }
        filterPopup.dismiss();
    }

    private void showFilterPopup(View v) {
        // Ignores rapid repeat taps and taps while the popup is already open; the popup object is
        // created once and reused.
        if (ScreenUtils.isRapidClick()) return;
        if (filterPopup != null && filterPopup.isShowing()) return;
        if (filterPopup == null) {
            filterPopup = new f_2(appContext);
        }
        rotateView.e();

        List<q_2> items = new ArrayList<>();

        for (int i = 0; i < recordTypeNames.length; ++i) {
            q_2 item;
            // Without restricted permissions, entry 3 is shown checked when type 2 is selected
            if (isRestricted || i != 3) {
                item = new q_2(null, recordTypeNames[i], true, recordType == i, true);
            } else {
                item = new q_2(null, recordTypeNames[i], true, recordType == 2, true);
            }
            items.add(item);
        }
        filterPopup.V(items);
        filterPopup.e(true);
        filterPopup.setOnDismissListener(() -> collapseRotateView());
        filterPopup.Z((parent, view, position, id) -> onTypeSelected(parent, view, position, id));

        if (filterPopup.isShowing()) {
            filterPopup.dismiss();
            return;
        }

        filterPopup.e0(v);
    }

    private void loadRecords() {
        // Every call creates and starts a new task and overwrites loadTask, so earlier tasks are
        // no longer tracked.
        loadTask = new RecordLoadTask();
        loadTask.execute();
    }

    /**
     * On the first call, builds the adapter over the shared records list and seeds the header with
     * the first group's time text. Later calls point records at the given list and push it to the
     * adapter. In both cases a UI model is created for each package not seen before.
     */
    private void showRecords(List<PermissionRecordGroup> list) {
        if (adapter == null) {
            adapter = new GroupedRecordAdapter(this, records);
            if (headerText != null) {
                if (records.size() > 0) {
                    PermissionRecordGroup first = records.get(0);
                    headerText.setText(first.getTimeText());
                }
            }
            adapter.setCallback(actionListener);
            listView.setAdapter(adapter);
        } else {
            // From here on, records is the passed list itself, so a later replaceRecords clears
            // and refills that list.
            records = list;
            adapter.setData(list);
            adapter.notifyDataSetChanged();
        }
        if (appIcons == null) {
            appIcons = new HashMap<>();
        }
        for (int i = 0; i < list.size(); ++i) {
            PermissionRecordGroup group = list.get(i);
            if (!appIcons.containsKey(group.getPackageName())) {
                appIcons.put(group.getPackageName(), new PermissionRecordUiModel(getApplicationContext(), group.getPackageName()));
            }
        }
    }

    /**
     * Called on an AsyncTask background thread; returns the first page for the given type.
     */
    public abstract List<PermissionRecordGroup> queryRecords(Context context, int type);

    /**
     * Called on a background thread; returns groups older than cursorTime for the given type.
     */
    public abstract List<PermissionRecordGroup> queryRecordsBefore(Context context, long cursorTime, int type);

    @Override
    public void onItemsAppended(List<PermissionRecordGroup> list) {
        showRecords(list);
    }

    @Override
    @SuppressLint("IntentDosDetector")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so that the inflated views use it.
        setTheme(R.style.Theme_COUI_DayNight);
        setContentView(R.layout.activity_record_detail_by_package);
        appContext = this;
        setupToolbar(this);
        ActivityTracker.getInstance().track(this, getIntent().getStringExtra("packageLabel"));
        activity = this;
        listView = findViewById(R.id.detail_record_list);
        headerText = findViewById(R.id.group_panel);
        stateContainer = findViewById(R.id.empty_view);
        typeText = findViewById(R.id.type);
        // isRestricted must already be set by the subclass at this point.
        if (!isRestricted) {
            recordTypeNames = getResources().getStringArray(R.array.record_types);
        } else {
            recordTypeNames = getResources().getStringArray(R.array.restricted_record_types);
        }
        initFilterButton();
        // The footer stays hidden until the scroll listener shows it while older pages load.
        footerView = LayoutInflater.from(appContext).inflate(R.layout.recordlist_footer_progress, null);
        footerView.setVisibility(View.GONE);
        listView.addFooterView(footerView);
        listView.setFooterDividersEnabled(false);
        // The scroll listener receives the records list as it exists now and reports back through
        // this activity's load-listener methods.
        scrollLoader = new RecordScrollListener(appContext, footerView, records);
        scrollLoader.setLoadListener(this);
        listView.setOnScrollListener(scrollLoader);
        lifecycleHelper = new ShortcutListPresenter(this, listView);
        loadingLayout = findViewById(R.id.loading_layout);

        resolver = getContentResolver();
        recordObserver = new RecordChangeObserver(new Handler());
        // Registered with descendants set to true, so changes under child URIs also set
        // needsReload; onDestroy unregisters it.
        resolver.registerContentObserver(RecordProviderContract.RECORD_URI, true, recordObserver);
        listView.setOnItemClickListener(this);

        stateView = new EmptyPage.Builder(getBaseContext(), stateContainer).setAnimationResId(R.raw.integrated_permissions).setMessage(getString(R.string.permission_path_tracing_title_no_entries)).build();

        if (ScreenUtils.isInSplitScreen(activity)) {
            COUIPercentWidthLinearLayout percentLayout = findViewById(R.id.percent_layout_view);
            if (percentLayout != null) {
                percentLayout.setIsParentChildHierarchy(true);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (lifecycleHelper != null) {
            lifecycleHelper.release();
        }
        // Cancels the latest full load with interruption, so its onPostExecute does not touch
        // destroyed views.
        if (loadTask != null
                && (!loadTask.isCancelled() || loadTask.getStatus() == AsyncTask.Status.RUNNING)) {
            loadTask.cancel(true);
        }
        if (recordObserver != null && resolver != null) {
            resolver.unregisterContentObserver(recordObserver);
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (ScreenUtils.isRapidClick()) {
            return;
        }
        // ListView positions include header rows. With one header, position 3 becomes adapter row
        // 2, and a tap on the header gives -1 and is ignored. Only rows of view type 0 open the
        // app detail for their group's package.
        int realPosition = position;
        realPosition -= listView.getHeaderViewsCount();
        if (realPosition < 0) {
            return;
        }
        if (adapter.getItemViewType(realPosition) == 0) {
            PermissionRecordGroup group = adapter.getRecord(realPosition);
            String pkgName = group.getPackageName();
            PermissionRecordUtils.openAppBehaviorDetail(activity, pkgName);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 16908332) {
            finishAfterTransition();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with lifecycleHelper.start in onResume.
        lifecycleHelper.stop();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // The restored type is used by the next query, and onResume shows it in the title.
            recordType = savedInstanceState.getInt(RECORD_TYPE, recordType);
            selectedType = recordType;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleHelper.start();
        // The bounds check keeps a restored type from indexing past the label array.
        if (selectedType < recordTypeNames.length) {
            typeText.setText(recordTypeNames[selectedType]);
        }
        // Also reloads when nothing is laid out, for example after an earlier load returned empty.
        if (needsReload || listView.getChildCount() == 0) {
            loadRecords();
            needsReload = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(RECORD_TYPE, recordType);
    }

    @Override
    public void onEndReached() {
    }


    @Override
    public void onLoadOlder(long cursorTime) {
        // cursorTime must be set before execute so that doInBackground reads the intended bound.
        olderRecordsTask = new OlderRecordsTask();
        olderRecordsTask.setCursorTime(cursorTime);
        olderRecordsTask.execute();
    }

    @Override
    public void onFirstVisibleChanged(int position) {
        if (adapter == null) {
            return;
        }
        // A row of view type 2 takes its header text from the group one position above; at
        // position 5 it reads the group at 4. Any other row uses its own position.
        if (adapter.getItemViewType(position) == 2) {
            position--;
            PermissionRecordGroup record = adapter.getRecord(position);
            headerText.setText(record.getTimeText());
        } else {
            PermissionRecordGroup record = adapter.getRecord(position);
            headerText.setText(record.getTimeText());
        }
    }

    /**
     * Loads one page older than a cursor; results go back to the scroll listener, not straight to
     * the adapter.
     */
    private class OlderRecordsTask extends AsyncTask<Void, Void, List<PermissionRecordGroup>> {
        private long cursorTime;

        @Override
        protected List<PermissionRecordGroup> doInBackground(Void... voids) {
            return queryRecordsBefore(appContext, cursorTime, recordType);
        }

        @Override
        protected void onPostExecute(List<PermissionRecordGroup> records) {
            super.onPostExecute(records);
            if (scrollLoader != null) {
                // Skipped if the listener was never created.
                scrollLoader.onLoadFinished(records);
            }
        }

        public void setCursorTime(long cursorTime) {
            this.cursorTime = cursorTime;
        }
    }

    private class RecordLoadTask extends AsyncTask<Void, Void, List<PermissionRecordGroup>> {
        private long startTime = 0;

        @Override
        protected List<PermissionRecordGroup> doInBackground(Void... voids) {
            return queryRecords(appContext, recordType);
        }

        @Override
        protected void onPostExecute(List<PermissionRecordGroup> result) {
            super.onPostExecute(result);
            // Delays the replacement by whatever remains of the minimum. A 200 ms query waits 300
            // ms more; an 800 ms query gives -300, which the handler runs without delay.
            long elapsedTime = System.currentTimeMillis() - startTime;
            // Keeps the loading state visible for at least START_CONFINEMENT_TIME_MILLIS
            appContext.getMainThreadHandler().postDelayed(() -> replaceRecords(result), START_CONFINEMENT_TIME_MILLIS - elapsedTime);
        }

        /**
         * Refills the synchronized list in place so that other holders of the same list see the
         * new content.
         */
        private void replaceRecords(List<PermissionRecordGroup> newRecords) {
            records.clear();
            records.addAll(newRecords);
            refreshViews();
        }

        /**
         * An empty result hides the list and shows the empty page; otherwise the list and header
         * are shown and the empty page is hidden.
         */
        private void refreshViews() {
            showRecords(records);
            loadingLayout.setVisibility(View.GONE);
            if (records == null || records.size() == 0) {
                listView.setVisibility(View.GONE);
                if (stateView != null) {
                    stateView.show();
                }
            } else {
                listView.setVisibility(View.VISIBLE);
                headerText.setVisibility(View.VISIBLE);
                if (stateView != null) {
                    stateView.hide();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Marks the start of the minimum display time and hides the list and empty page until
            // the result is applied.
            startTime = System.currentTimeMillis();
            loadingLayout.setVisibility(View.VISIBLE);
            stateView.hide();
            listView.setVisibility(View.GONE);
        }
    }

    private final class RecordChangeObserver extends ContentObserver {
        public RecordChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Only flags the change; the reload waits for the next onResume.
            needsReload = true;
        }
    }
}

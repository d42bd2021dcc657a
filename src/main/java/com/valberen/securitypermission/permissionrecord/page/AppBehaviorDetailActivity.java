/*
 * Shows the permission-use records of one app, named by the "packageName" intent extra, for the
 * last 30 days, grouped by time, with a popup filter that picks the record type by its position.
 * Each resume runs LoadRecordsTask, which syncs and queries off the main thread, keeps the loading
 * view up for at least 500 ms, and then fills the shared recordGroups list that the adapter and
 * scroll listener read. Scrolling near the end calls onLoadOlder, whose LoadMoreTask hands older
 * groups back to RecordScrollListener. The isLoading flag keeps a second full load from starting
 * while one is running.
 */
package com.valberen.securitypermission.permissionrecord.page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.coui.appcompat.bottomnavigation.COUINavigationView;
import com.coui.appcompat.grid.COUIPercentWidthRelativeLayout;
import com.coui.appcompat.poplist.f_2;
import com.coui.appcompat.poplist.q_2;
import com.coui.appcompat.rotateview.COUIRotateView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.oplus.securitypermission.R;
import com.valberen.securitypermission.common.base.BaseActivity;
import com.valberen.securitypermission.permission.PermissionGroupsActivity;

import java.util.ArrayList;
import java.util.List;

import app.ui.ShortcutListPresenter;

import app.util.AppIconUtils;
import app.util.CalendarUtils;
import app.util.EmptyPage;
import app.util.PackageUtils;
import app.util.ScreenUtils;

import permission.control.AppNameUtils;
import permission.control.EventRecorder;
import permission.control.PermissionFlags;

import recordlist.ItemClickListener;
import recordlist.RecordAdapter;
import recordlist.RecordScrollListener;

import permissionrecord2.PermissionRecordGroup;
import permissionrecord2.PermissionRecordItem;
import permissionrecord2.PermissionRecordUtils;
import permissionrecord2.RecordManager;

import analytics.Analytics;
import tracker.ActivityTracker;

public class AppBehaviorDetailActivity extends BaseActivity implements RecordScrollListener.RecordLoadListener {
    private ListView listView;

    RecordScrollListener scrollListener;

    /**
     * Position of the selected entry in filterItems, passed as the type to every query; it is
     * saved and restored across recreation under "record_type".
     */
    protected int recordType = 0;

    private String appLabel;

    private String packageName;

    private Context context;

    private RecordAdapter adapter;

    /**
     * The same list object is handed to RecordScrollListener in onCreate, so LoadRecordsTask
     * refills it in place rather than replacing it.
     */
    private List<PermissionRecordGroup> recordGroups = new ArrayList<>();

    private List<PermissionRecordItem> recordItems = new ArrayList<>();

    private Activity activity = null;

    private LoadRecordsTask loadRecordsTask = null;

    private TextView dateView;

    private LinearLayout headerLayout = null;

    private LinearLayout loadingLayout;

    private FrameLayout contentLayout;

    private TextView filterTitle;

    private COUIRotateView rotateView;

    private View filterLayout;

    private COUINavigationView navigationView = null;

    private Drawable appIcon = null;

    private ShortcutListPresenter listPresenter;

    /**
     * Set by loadData and cleared by updateViews, onCancelled, onResume and a filter change; it is
     * volatile because these writes come from different callbacks.
     */
    private volatile boolean isLoading;

    private LoadMoreTask loadMoreTask;

    private EmptyPage emptyPage = null;

    private String[] filterItems;

    private f_2 popupWindow;

    private View footerView;

    private Drawable defaultIcon;

    /**
     * Keeps the floating date label in step with the first visible row. A row of view type 1 takes
     * its date from the group one position earlier: first visible position 3 of type 1 shows the
     * time text of group 2, and any other type shows group 3.
     */
    @Override
    public void onFirstVisibleChanged(int i) {
        if (this.adapter == null)
            return;

        if (this.adapter.getItemViewType(i) == 1) {
            PermissionRecordGroup g = this.adapter.getRecord(i - 1);
            this.dateView.setText(g.getTimeText());
        } else {
            PermissionRecordGroup g = this.adapter.getRecord(i);
            this.dateView.setText(g.getTimeText());
        }
    }

    @Override
    public void onItemsAppended(List<PermissionRecordGroup> list) {
        updateAdapter(list);
    }

    @Override
    public void onLoadOlder(long offset) {
        this.loadMoreTask = new LoadMoreTask();
        this.loadMoreTask.setOffset(offset);
        this.loadMoreTask.execute(new Void[0]);
    }

    /**
     * Reads records of the current package from 30 days ago up to now. The first load passes 20 as
     * the last argument, and queryRecordsBefore passes 50.
     */
    public List<PermissionRecordGroup> queryRecords(Context context, int type) {
        return RecordManager.queryRecordsByPackage(context, this.packageName, type, CalendarUtils.getMillisAfterDays(-30), System.currentTimeMillis(), 20);
    }

    /**
     * Same 30-day lower bound as queryRecords, but the upper bound is the given time, so
     * LoadMoreTask only reads records older than the offset from the scroll listener.
     */
    public List<PermissionRecordGroup> queryRecordsBefore(Context context, long before, int type) {
        return RecordManager.queryRecordsByPackage(context, this.packageName, type, CalendarUtils.getMillisAfterDays(-30), before, 50);
    }

    /**
     * On the first call the adapter is built on the passed list and attached to the ListView.
     * Later calls make the passed list the new recordGroups, rebuild the flat recordItems from
     * each group's records and notify the adapter. LoadRecordsTask passes recordGroups itself, so
     * there the reassignment keeps the same list.
     */
    private void updateAdapter(List<PermissionRecordGroup> list) {
        if (this.adapter == null) {
            this.adapter = new RecordAdapter(this, list);
            if (this.dateView != null && this.recordGroups.size() > 0)
                this.dateView.setText(this.recordGroups.get(0).getTimeText());

            this.listView.setAdapter(this.adapter);
            this.adapter.setCallback(this.itemClickListener);
        } else {
            this.recordGroups = list;
            this.recordItems.clear();
            for (PermissionRecordGroup g : this.recordGroups) {
                this.recordItems.addAll(g.getRecords());
            }
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens PermissionGroupsActivity for this package with its label and logs the bottom-bar click
     * event; the bottom navigation calls it only for navigation_item2.
     */
    private void openPermissionGroups() {
        Intent intent = new Intent(this.activity, PermissionGroupsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("packageName", this.packageName);
        bundle.putString("packageLabel", PackageUtils.getAppLabel(this.activity, this.packageName));
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtras(bundle);
        startActivity(intent);

        Analytics.onEvent(getApplicationContext(), "KVEvent", "QX_record_bottom_manager_click");
    }

    /**
     * Finds the clicked record by group and child position in recordGroups, so those lists must
     * match what the adapter shows. The group name from getGroupForPermission is reported, unless
     * it is null or the item counts as a special permission, in which case the item's own name is
     * used.
     */
    public ItemClickListener itemClickListener = (view, groupPosition, childPosition) -> {
        PermissionRecordGroup record = this.recordGroups.get(groupPosition);
        PermissionRecordItem item = record.getRecord(childPosition);
        String timeStamp = record.getPackageName();
        String permission = item.getPackageName();
        String headerName = AppNameUtils.getGroupForPermission(item.getPackageName());
        String param = (headerName == null || PermissionFlags.isSpecialPermission(item.getPackageName())) ? permission : headerName;

        EventRecorder.recordPermissionClick(context, timeStamp, param, getUser());
    };

    /**
     * Any failure, such as an uninstalled package or a null name, returns defaultIcon, so onCreate
     * must set defaultIcon before calling this.
     */
    private Drawable loadAppIcon(String packageName) {
        try {
            PackageManager pm = getPackageManager();
            return AppIconUtils.resizeIcon(this, pm.getApplicationIcon(packageName));
        } catch (Exception e) {
            return defaultIcon;
        }
    }

    /**
     * Pushes the header below the app bar by using its measured height as the top margin. onCreate
     * posts this call so that it runs after layout, when the height is known.
     */
    private void adjustHeaderMargin() {
        int statusHeight = appBarLayout.getMeasuredHeight();
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) headerLayout.getLayoutParams();
        params.topMargin = statusHeight;
        headerLayout.setLayoutParams(params);
    }

    /**
     * Starts a full reload only when none is running; onResume and filter changes reset isLoading
     * first so that their call always goes through.
     */
    private void loadData() {
        if (!this.isLoading) {
            this.isLoading = true;
            this.loadRecordsTask = new LoadRecordsTask();
            this.loadRecordsTask.execute(new Void[0]);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A failure reading the extra is ignored and leaves packageName null; icon and label
        // lookups then run with that null value.
        try {
            Intent intent = getIntent();
            this.packageName = intent.getStringExtra("packageName");
        } catch (Exception e) {
        }
        setTheme(R.style.SPTheme);
        setContentView(R.layout.activity_app_behavior_detail);
        this.context = this;
        setupToolbar(this);
        ActivityTracker.getInstance().add(this);
        getWindow().setNavigationBarColor(getColor(R.color.activity_bg));
        this.activity = this;

        this.navigationView = (COUINavigationView) findViewById(R.id.nav_view);
        if (this.navigationView != null) {
            this.navigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem item) {
                    if (item.getItemId() == R.id.navigation_item2) {
                        openPermissionGroups();
                    }
                    return true;
                }
            });
        }

        // The default icon is resized here, before loadAppIcon below, which may return it.
        Drawable defaultDrawable = getDrawable(R.drawable.ic_default_icon);
        this.defaultIcon = AppIconUtils.resizeIcon(this.context, defaultDrawable);
        this.listView = (ListView) findViewById(R.id.lv_detail_records);
        this.headerLayout = (LinearLayout) findViewById(R.id.ll_header);

        ImageView iconView = (ImageView) findViewById(R.id.iv_app_icon);
        Drawable appIcon = loadAppIcon(this.packageName);
        this.appIcon = appIcon;
        iconView.setImageDrawable(appIcon);

        TextView labelView = (TextView) findViewById(R.id.custom_label);
        this.appLabel = PackageUtils.getAppLabel(this, this.packageName);
        labelView.setText(this.appLabel);

        this.contentLayout = (FrameLayout) findViewById(R.id.layout_content);
        this.filterTitle = (TextView) findViewById(R.id.tv_filter_title);

        this.filterItems = getResources().getStringArray(R.array.detail_records_filting_items);
        this.dateView = (TextView) findViewById(R.id.custom_date);

        this.rotateView = (COUIRotateView) findViewById(R.id.coui_rotate_view);
        View filterView = findViewById(R.id.filter_event_layout);
        this.filterLayout = filterView;
        // Ignores rapid repeat taps and does nothing while the popup is showing. Otherwise it
        // creates the popup on first use and rebuilds the entries from filterItems each time,
        // marking the one whose index equals recordType.
        filterView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (ScreenUtils.isRapidClick())
                    return;

                if (popupWindow == null || !popupWindow.isShowing()) {
                    if (popupWindow == null) {
                        popupWindow = new f_2(context);
                    }

                    rotateView.e();
                    List<q_2> keyValueList = new ArrayList<>();

                    for (int i = 0; i < filterItems.length; i++) {
                        q_2 item = new q_2(null,
                                filterItems[i], true, recordType == i, true);
                        keyValueList.add(item);
                    }

                    popupWindow.e(true);
                    popupWindow.V(keyValueList);
                    popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        public void onDismiss() {
                            rotateView.e();
                        }
                    });
                    popupWindow.Z(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Picking a different type updates the title, hides the date label,
                            // clears the shown items, cancels the running load and resets
                            // isLoading so that loadData starts a fresh query for the new type.
                            // Picking the current type only closes the popup.
                            if (position != recordType) {
                                recordType = position;
                                filterTitle.setText(filterItems[position]);
                                dateView.setVisibility(View.GONE);

                                if (recordItems != null) {
                                    recordItems.clear();
                                }

                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                                if (loadRecordsTask != null) {
                                    loadRecordsTask.cancel(true);
                                }
                                isLoading = false;
                                loadData();
                            }
                            popupWindow.dismiss();
                        }
                    });

                    if (popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    } else {
                        popupWindow.e0(view);
                    }
                }
            }
        });

        // The footer starts hidden and is added before updateAdapter attaches any adapter;
        // RecordScrollListener receives it together with the shared recordGroups list.
        this.footerView = LayoutInflater.from(this.context).inflate(R.layout.listview_footer_layout, (ViewGroup) null);
        this.footerView.setVisibility(View.GONE);
        this.listView.addFooterView(this.footerView);
        this.listView.setFooterDividersEnabled(false);

        this.scrollListener = new RecordScrollListener(this.context, this.footerView, this.recordGroups);
        this.scrollListener.setLoadListener(this);
        this.listView.setOnScrollListener(this.scrollListener);

        this.listPresenter = new ShortcutListPresenter(this, this.listView);
        this.loadingLayout = (LinearLayout) findViewById(R.id.layout_loading);

        appBarLayout.post(() -> adjustHeaderMargin());

        this.emptyPage = new EmptyPage.Builder(getBaseContext(), this.contentLayout)
                .setAnimationResId(R.raw.join_shield).setMessage(getString(R.string.uninstall_empty)).build();

        // In split-screen mode the percent-width layout is told it sits in a parent-child
        // hierarchy.
        if (ScreenUtils.isInSplitScreen(this)) {
            COUIPercentWidthRelativeLayout percentLayout = (COUIPercentWidthRelativeLayout) findViewById(R.id.widthLayout);
            if (percentLayout != null) {
                percentLayout.setIsParentChildHierarchy(true);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (this.listPresenter != null)
            this.listPresenter.release();

        // Cancels the full load when it has not been cancelled or is still running, so its
        // background query does not keep running after the screen is gone.
        if (this.loadRecordsTask != null) {
            if (!this.loadRecordsTask.isCancelled() || this.loadRecordsTask.getStatus() == AsyncTask.Status.RUNNING) {
                this.loadRecordsTask.cancel(true);
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.listPresenter.stop();
    }

    /**
     * The system calls this after onStart and before onResume, so the restored type is already set
     * when onResume sets the filter title and loads data.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            this.recordType = savedInstanceState.getInt("record_type", this.recordType);
        }
    }

    /**
     * Each resume resets isLoading and reloads, so records are re-queried whenever the screen
     * comes back into view. The title indexes filterItems by recordType, so recordType must be a
     * valid index.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.isLoading = false;
        this.listPresenter.start();
        this.filterTitle.setText(this.filterItems[this.recordType]);
        loadData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("record_type", this.recordType);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onEndReached() {
    }

    /**
     * Replaces the whole list: onPreExecute shows the loading view, doInBackground syncs and
     * queries, and onPostExecute shows the result after the minimum loading time.
     */
    private class LoadRecordsTask extends AsyncTask<Void, Void, List<PermissionRecordGroup>> {
        private long startTime = 0;

        /**
         * Copies the result into the existing recordGroups list instead of assigning a new one, so
         * the scroll listener still sees the current data.
         */
        private void showLoaded(List<PermissionRecordGroup> records) {
            recordGroups.clear();
            recordGroups.addAll(records);
            updateViews();
        }

        protected List<PermissionRecordGroup> doInBackground(Void... params) {
            PermissionRecordUtils.syncPermRecord();
            return queryRecords(context, recordType);
        }

        protected void onPostExecute(List<PermissionRecordGroup> records) {
            super.onPostExecute(records);
            long secondTime = System.currentTimeMillis();
            // Worked example: a query taking 120 ms gives a delay of 380 ms. One taking 700 ms
            // gives a negative delay, and the handler then runs showLoaded without further
            // waiting.
            long time = secondTime - this.startTime;
            // keep the loading view shown for at least 500 ms
            long delay = (500 - time);
            context.getMainThreadHandler().postDelayed(() -> showLoaded(records), delay);
        }

        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        /**
         * A cancelled task never reaches onPostExecute, so the loading flag is cleared here
         * instead.
         */
        protected void onCancelled() {
            super.onCancelled();
            isLoading = false;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            this.startTime = System.currentTimeMillis();
            loadingLayout.setVisibility(View.VISIBLE);
            emptyPage.hide();
            listView.setVisibility(View.GONE);
        }

        /**
         * Shows either the list with its date label or the empty page, depending on whether any
         * groups were loaded. isLoading is cleared only here, after the views are updated.
         */
        private void updateViews() {
            updateAdapter(recordGroups);
            loadingLayout.setVisibility(View.GONE);

            if (recordGroups == null || recordGroups.size() == 0) {
                listView.setVisibility(View.GONE);
                if (emptyPage != null) {
                    emptyPage.show();
                }
            } else {
                listView.setVisibility(View.VISIBLE);
                dateView.setVisibility(View.VISIBLE);
                if (emptyPage != null) {
                    emptyPage.hide();
                }
            }
            isLoading = false;
        }
    }

    /**
     * Fetches one older batch for endless scrolling. setOffset must be called before execute, as
     * onLoadOlder does, or the upper bound stays 0.
     */
    private class LoadMoreTask extends AsyncTask<Void, Void, List<PermissionRecordGroup>> {
        private long offset;

        protected List<PermissionRecordGroup> doInBackground(Void... params) {
            return queryRecordsBefore(context, offset, recordType);
        }

        /**
         * The older groups are passed to the scroll listener, not applied here, and the list is
         * updated only through that listener.
         */
        protected void onPostExecute(List<PermissionRecordGroup> records) {
            super.onPostExecute(records);
            if (scrollListener != null) {
                scrollListener.onLoadFinished(records);
            }
        }

        public void setOffset(long offset) {
            this.offset = offset;
        }
    }
}

/*
 * Lists the apps returned by PrivacyProtectUtils.getProtectedPackageStates as rows that each have
 * a privacy switch, sorted and searchable. onResume starts LoadAppsTask, which builds and sorts
 * the list off the main thread and then posts message 103. mainHandler handles that message by
 * rebuilding the rows with placeholder icons and starting IconLoadTask. IconLoadTask caches each
 * real icon and posts message 102 per package, so the handler can swap that row's icon in.
 * showAll() and showFiltered() switch between the default order and usage-based order and rebuild
 * the rows, and switch changes are mirrored into both the main list and the search results.
 */
package app.privacy.settings;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.OplusPackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.recyclerview.widget.RecyclerView;

import com.coui.appcompat.cardlist.COUICardListSelectedItemLayout;
import com.coui.appcompat.preference.COUIBottomPreference;
import com.valberen.securitypermission.privacyprotect.PrivacySettings;
import com.valberen.securitypermission.privacyprotect.widget.IconJumpAndSwitchPreference;
import com.valberen.securitypermission.privacyprotect.widget.PrivacyPreferenceCategory;

import analytics.Analytics;
import indexbar.AppListController;
import app.log.Logger2;
import model.AppEntry;
import app.permission4.PrivacyProtectUtils;
import app.permission4.RecyclerViewUtils;
import com.oplus.securitypermission.R;
import app.pinyin.AppComparators;
import app.search.SearchPreferenceFragment;
import app.sort.UsageStatsComparator;
import app.util.AppIconUtils;
import pritenix.FeatureFlags;
import app.util.PackageUtils;
import ui.preference.AbstractPreferenceFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fragment to display list of all apps with a switch for privacy.
 */
public class PrivacyAppListFragment extends AbstractPreferenceFragment {
    private static final String TAG = "PrivacySettingsFragment";
    // Preference category
    private PrivacyPreferenceCategory privacyCategory;
    /**
     * Resized placeholder icon. It is used for rows built before icons load and whenever an icon
     * fails to load. It stays null if the drawable is missing.
     */
    private Drawable defaultIcon;
    private List<AppEntry> appList;
    /**
     * The entries handed to appListController, rebuilt on every initPreferences call.
     */
    private final List<AppEntry> selectableEntries = new ArrayList<>();
    /**
     * Packages whose switch is disabled and whose stored state is forced to 0.
     */
    private List<String> whitelist;
    private UsageStatsManager usageStatsManager;
    /**
     * Concurrent because IconLoadTask fills it on a background thread while the main thread reads
     * it in refreshIcon.
     */
    private final Map<String, Drawable> iconCache = new ConcurrentHashMap<>();
    /**
     * When this is not DEFAULT_ORDER, usage stats are attached to each entry before sorting.
     */
    private Comparator<?> comparator = AppComparators.DEFAULT_ORDER;
    private FragmentActivity activity;
    /**
     * Used only to delay finishRefresh by 600 ms.
     */
    private Handler handler = new Handler();
    /**
     * Set from outside through setPendingRefresh, and cleared by finishRefresh after it runs once.
     */
    private boolean pendingRefresh;
    private IconLoadTask iconTask = null;
    private LoadAppsTask loadTask = null;
    private volatile boolean initialLoad = true;
    /**
     * While false, scrolling never shows the index bar.
     */
    private boolean showAll = true;

    /**
     * Runs on the thread that created the fragment. It ignores messages once isDetached() is true, so late
     * task results don't touch a torn-down view.
     */
    private Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isDetached()) {
                return;
            }
            if (msg != null) {
                switch (msg.what) {
                    case 102:
                        if (msg.obj != null) {
                            refreshIcon(msg.obj.toString());
                        }
                        break;
                    // The app list finished loading in LoadAppsTask.
                    case 103:
                        // Sets initialLoad again so the next onResume() reloads the list.
                        initialLoad = true;
                        postRefreshing(false);
                        if (getActivity() instanceof PrivacySettings) {
                            ((PrivacySettings) getActivity()).enableMenuItems();
                        }
                        // Rows are built with the placeholder icon first so the list appears at
                        // once; IconLoadTask then fills in the real icons.
                        initPreferences(appList, false);
                        iconTask = new IconLoadTask();
                        iconTask.execute();
                        scheduleRefresh();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    private Comparator getComparator() {
        return comparator;
    }

    /**
     * Rebuilds both the visible list and the selectable entries from scratch. It does nothing
     * until isAdded() is true or when there is no list yet.
     */
    private void initPreferences(List<AppEntry> allApps, boolean includeIcon) {
        // Guards against rebuilding after the fragment is no longer attached to an activity.
        if (!isAdded()) {
            return;
        }
        Logger2.d(TAG, "[initPreferences]");
        if (allApps == null) {
            return;
        }
        // Clear preference category
        privacyCategory.removeAll();
        allItems.clear();
        selectableEntries.clear();
        // Re-read on every rebuild, so changes to the disabled list apply on the next load.
        whitelist = FeatureFlags.getPrivacyEntryDisabledList(activity);

        // Create one IconJumpAndSwitchPreference for each application
        for (AppEntry app : allApps) {
            String appName = app.getPackageName();
            IconJumpAndSwitchPreference appPref = new IconJumpAndSwitchPreference(getContext(), app);
            selectableEntries.add(app);
            appPref.setKey(appName);
            appPref.setTitle(app.getLabel());
            Drawable appIcon;
            if (includeIcon) {
                appIcon = loadIcon(activity, appName);
            } else {
                appIcon = defaultIcon;
            }
            appPref.setIcon(appIcon);
            if (whitelist != null) {
                for (String whitePackage : whitelist) {
                    if (app.getPackageName().equals(whitePackage)) {
                        // set switch disable in the whitelist and set permission to 0
                        Integer permissionState = app.getPermissionState();
                        if (permissionState != 0) {
                            // Writes 0 only when the state is not already 0, which avoids a
                            // redundant save on every rebuild.
                            PrivacyProtectUtils.savePackageBitmask(getContext(), app.packageName, 0);
                        }
                        appPref.setEnabled(false);
                    }
                }
            }
            appPref.setChangeListener(this::onSwitchChanged);
            privacyCategory.addPreference(appPref);
            allItems.add(app);
        }

        // Before initBottomBar has run there is no controller; initBottomBar then seeds it from
        // selectableEntries.
        if (appListController != null) {
            appListController.setData(selectableEntries, getListView());
        }
        Preference bottomPreference = findPreference("bottom_preference");
        // The footer is added only once, so repeated rebuilds do not stack extra bottom
        // preferences.
        if (bottomPreference == null) {
            bottomPreference = new COUIBottomPreference(activity, null);
            bottomPreference.setKey("bottom_preference");
            getPreferenceScreen().addPreference(bottomPreference);
        }
    }

    /**
     * Runs from a post in onViewCreated, after the list view exists, with the index bar offset by
     * the bottom-text height.
     */
    private void initBottomBar() {
        appListController = new AppListController(activity, getListView(), getView());
        appListController.setTopOffset(activity.getResources().getDimensionPixelOffset(R.dimen.privacy_list_bottom_text_height));
        appListController.update(0, selectableEntries);
    }


    /**
     * Runs once per pending refresh because it clears pendingRefresh.
     */
    private void finishRefresh() {
        navigateToPreference(false);
        toggleArgsPreference();
        pendingRefresh = false;
    }

    private void setRefreshing(boolean refreshing) {
        privacyCategory.setLoading(refreshing);
    }

    private void scheduleRefresh() {
        // Does nothing unless setPendingRefresh(true) was called before the list finished loading.
        if (pendingRefresh) {
            handler.postDelayed(() -> finishRefresh(), 600L);
        }
    }

    /**
     * Maps each package to its usage stats for the window from five days ago until now; if a
     * package appears more than once, the last entry wins.
     */
    private Map<String, UsageStats> queryUsageStatsMap() {
        Map<String, UsageStats> result = new HashMap<String, UsageStats>();
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -5);
        List<UsageStats> stats = usageStatsManager.queryUsageStats(
                4, calendar.getTimeInMillis(), System.currentTimeMillis());
        for (UsageStats aStats : stats) {
            result.put(aStats.getPackageName(), aStats);
        }
        return result;
    }

    /**
     * Posted to the list view so the loading state changes on its UI thread; skipped when there is
     * no list view yet.
     */
    private void postRefreshing(boolean refreshing) {
        if (getListView() != null) {
            getListView().post(() -> setRefreshing(refreshing));
        }
    }

    /**
     * When force is true, usage stats are refreshed before sorting, which the usage comparator
     * needs. It then rebuilds rows with real icons, taken from the cache or loaded on this thread.
     */
    private synchronized void updateAppList(boolean force) {
        if (force) {
            Map<String, UsageStats> statsMap = queryUsageStatsMap();
            for (AppEntry app : appList) {
                app.setUsageStats(statsMap.get(app.getPackageName()));
            }
        }
        Collections.sort(appList, (Comparator<AppEntry>) getComparator());
        initPreferences(appList, true);
    }

    private void refreshIcon(String packageName) {
        Preference pref = privacyCategory.findPreference(packageName);
        if (pref != null) {
            pref.setIcon(iconCache.get(packageName));
        }
    }

    /**
     * Mirrors a switch change into the search-result row, if that row exists; any nonzero state
     * counts as checked.
     */
    private void updateSwitch(String packageName, int permissionState) {
        if (resultCategory == null) {
            return;
        }
        if (resultCategory.findPreference(packageName) == null) {
            return;
        }
        IconJumpAndSwitchPreference preference =
                (IconJumpAndSwitchPreference) resultCategory.findPreference(packageName);
        if (permissionState != 0) {
            preference.setSwitchChecked(true);
        } else {
            preference.setSwitchChecked(false);
        }
        preference.updateIconStates(permissionState);
    }


    /**
     * Runs on a new thread so the settings and analytics writes stay off the caller's thread. For
     * "permanent_notification_show" it increments a counter in system settings by reading it and
     * writing it back plus one. For "QX_privacy_notification_show" it records an analytics event.
     * Any other value does nothing.
     */
    private void recordNotificationEvent(final String infoType) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if ("permanent_notification_show".equals(infoType)) {
                    if (activity != null) {
                        int count = Settings.System.getInt(activity.getContentResolver(),
                                "permanent_notification_click", 0);
                        Settings.System.putInt(activity.getContentResolver(),
                                "permanent_notification_click", count + 1);
                    }
                } else if ("QX_privacy_notification_show".equals(infoType)) {
                    Analytics.recordEvent(activity.getApplicationContext(),
                            "KVEvent",
                            "QX_privacy_notification_click");
                }
            }
        });
        thread.start();
    }

    /**
     * cancel(true) may interrupt a running task; already-cancelled tasks are left alone.
     */
    private void cancelTasks() {
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
        if (iconTask != null && !iconTask.isCancelled()) {
            iconTask.cancel(true);
        }
    }

    /**
     * On a cache miss the icon is loaded and resized. Any exception falls back to defaultIcon,
     * which is cached too, so a failing package is not retried.
     */
    public Drawable loadIcon(Context context, String packageName) {
        Drawable icon = iconCache.get(packageName);
        if (icon == null) {
            try {
                OplusPackageManager packageManager = new OplusPackageManager(context);
                icon = AppIconUtils.resizeIcon(context, packageManager.getApplicationIconCache(packageName));
            } catch (Exception exe) {
                Logger2.error(TAG, exe.getMessage());
                icon = defaultIcon;
            }
            iconCache.put(packageName, icon);
        }
        return icon;
    }

    /**
     * Builds a fresh list from the protected-package states. Each entry pairs its state with the
     * permission state from getPermissionStates, defaulting to 0 when a package has no entry. The
     * list is then sorted with the current comparator, and it replaces appList.
     */
    public List<AppEntry> loadAppList() {
        appList = new CopyOnWriteArrayList<>();
        Map<String, Integer> packagesMap =
                PrivacyProtectUtils.getProtectedPackageStates(activity);
        Map<String, Integer> protectStateMap = PrivacyProtectUtils.getPermissionStates(activity,
                "");
        for (Map.Entry<String, Integer> entry : packagesMap.entrySet()) {
            String packageName = entry.getKey();
            String label = PackageUtils.getAppLabel(activity, packageName);
            int permission = protectStateMap.getOrDefault(packageName, 0);
            AppEntry appEntry = new AppEntry(label, packageName, entry.getValue(), permission);
            appList.add(appEntry);
        }

        if (appList != null && appList.size() > 0) {
            // Usage stats are fetched only for non-default orderings, which saves the query on the
            // common path.
            if (comparator != AppComparators.DEFAULT_ORDER) {
                Map<String, UsageStats> statsMap = queryUsageStatsMap();
                for (AppEntry app : appList) {
                    app.setUsageStats(statsMap.get(app.getPackageName()));
                }
            }
            Collections.sort(appList, (Comparator<AppEntry>) getComparator());
        }
        return appList;
    }

    public void showAll() {
        showAll = true;
        comparator = AppComparators.DEFAULT_ORDER;
        updateAppList(false);
    }

    /**
     * Hides the index bar, switches to usage ordering and forces fresh usage stats before
     * rebuilding.
     */
    public void showFiltered() {
        if (appListController != null) {
            appListController.setShown(false);
        }
        showAll = false;
        comparator = new UsageStatsComparator();
        updateAppList(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        privacyCategory =
                (PrivacyPreferenceCategory) findPreference("privacy_category");

        PreferenceCategory privacyCategorySearched = (PreferenceCategory) findPreference("privacy_category_searched");
        if (privacyCategorySearched != null) {
            privacyCategorySearched.setVisible(false);
        }

        Drawable defaultIcon = ContextCompat.getDrawable(requireContext(),
                com.oplus.securitypermission.R.drawable.default_icon2);
        if (defaultIcon != null) {
            this.defaultIcon = AppIconUtils.resizeIcon(activity, defaultIcon);
        }
        usageStatsManager = (UsageStatsManager)
                getContext().getSystemService(Context.USAGE_STATS_SERVICE);
        // When the screen is opened with an infoType extra, the event is recorded and the first
        // load sorts by usage instead of the default order.
        String infoType = activity.getIntent().getStringExtra("infoType");
        if (!TextUtils.isEmpty(infoType)) {
            recordNotificationEvent(infoType);
            comparator = new UsageStatsComparator();
        }
    }

    public void setPendingRefresh(boolean refreshing) {
        pendingRefresh = refreshing;
    }

    /**
     * Cancelling tasks and dropping queued 102/103 messages keeps late results from rebuilding
     * rows for a view that is gone.
     */
    @Override
    public void onDestroyView() {
        this.cancelTasks();
        this.mainHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /**
     * Updates the search-result row first, then the main-list row with the same key; it stops if
     * the main row is missing.
     */
    public void onSwitchChanged(String packageName, int permissionState) {
        updateSwitch(packageName, permissionState);
        IconJumpAndSwitchPreference preference =
                (IconJumpAndSwitchPreference) findPreference(packageName);
        if (preference == null) {
            return;
        }
        if (permissionState != 0) {
            preference.setSwitchChecked(true);
        } else {
            preference.setSwitchChecked(false);
        }
        preference.updateIconStates(permissionState);
    }

    @Override
    public void setupSearchMenu(Menu menu) {
        super.setupSearchMenu(menu);
        setSearchListener(new SearchPreferenceFragment.SearchListener() {
            @Override
            public void onResults(List<AppEntry> list) {
                // Rebuilds the search results from scratch with the same disabled-list rule as the
                // main list; icons come from the cache or load here on this thread.
                resultCategory.removeAll();
                whitelist = FeatureFlags.getPrivacyEntryDisabledList(activity);
                for (AppEntry app : list) {
                    IconJumpAndSwitchPreference preference = new IconJumpAndSwitchPreference(getContext(), app);
                    preference.setKey(app.getPackageName());
                    preference.setTitle(app.getLabel());
                    preference.setIcon(loadIcon(getContext(), app.getPackageName()));
                    if (whitelist != null) {
                        for (String whitePackage : whitelist) {
                            if (app.getPackageName().equals(whitePackage)) {
                                // set switch disable in the whitelist and set permission to 0
                                Integer permissionState = app.getPermissionState();
                                if (permissionState != 0) {
                                    PrivacyProtectUtils.savePackageBitmask(getContext(), app.packageName, 0);
                                }
                                preference.setEnabled(false);
                            }
                        }
                    }
                    preference.setChangeListener(PrivacyAppListFragment.this::onSwitchChanged);
                    resultCategory.addPreference(preference);
                }
            }

            @Override
            public void onSearchModeChanged(boolean searchMode) {
                if (privacyCategory != null) {
                    privacyCategory.setVisible(searchMode);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads only when initialLoad is set; the 103 handler sets it again, so later resumes
        // reload as well.
        if (initialLoad) {
            initialLoad = false;
            // Any earlier load or icon task is cancelled first so two loads do not overwrite
            // appList at once.
            cancelTasks();
            loadTask = new LoadAppsTask();
            loadTask.execute();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupListView();
        // Posted so the index bar is created after the view has been attached.
        getView().post(()
                -> initBottomBar());
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences_privacy_protect);
    }

    @Override
    public RecyclerView onCreateRecyclerView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        RecyclerView view = super.onCreateRecyclerView(inflater, parent, savedInstanceState);
        view.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (appListController != null) {
                    View item = RecyclerViewUtils.findViewAtPosition(recyclerView,
                            RecyclerViewUtils.findVisiblePosition(recyclerView));
                    if (showAll && (item instanceof COUICardListSelectedItemLayout)) {
                        appListController.setShown(true);
                    } else {
                        appListController.setShown(false);
                    }
                }
            }
        });
        return view;
    }

    /**
     * Loads icons in list order on a background thread, sending one 102 message per package so
     * each row updates as its icon becomes ready.
     */
    private class IconLoadTask extends AsyncTask<Void, Void, Void> {

        private void sendIconMessage(String packageName) {
            final Message msg = Message.obtain();
            msg.what = 102;
            msg.obj = packageName;
            mainHandler.sendMessage(msg);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Reads appList by index on every pass, so the list in use is whatever appList holds
            // at that moment.
            for (int i = 0; i < appList.size(); i++) {
                String p = appList.get(i).packageName;
                loadIcon(getContext(), p);
                sendIconMessage(p);
            }
            return null;
        }
    }

    private class LoadAppsTask extends AsyncTask<Void, Void, Void> {

        private void sendRefreshMessage() {
            final Message msg = Message.obtain();
            msg.what = 103;
            mainHandler.sendMessage(msg);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            appList = loadAppList();
            sendRefreshMessage();
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            postRefreshing(appList == null || appList.size() == 0);
        }
    }
}

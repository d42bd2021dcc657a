/*
 * Preference screen that lists apps with lock-screen interception, one switch per app, backed by a
 * bound intercept-window service. Loading runs through the main-thread Handler. What 3 starts
 * AppListLoadTask, which fetches package states from the service, builds and sorts AppItems in the
 * background and posts what 2. What 2 builds the preferences, wires the alphabet search view and
 * starts IconLoadTask, which caches each icon and posts what 1 per package so its preference gets
 * the icon. Toggling a switch sends the new state to the service and updates the matching AppItem.
 * Once connected, the binding posts what 3 again so that a reload sees the service's states.
 */
package lockscreen.intercept;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.recyclerview.widget.RecyclerView;

import com.coui.appcompat.touchsearchview.COUITouchSearchView;
import com.oplus.lockscreen.IInterceptWindow;
import com.valberen.lockscreenintercept.LockScreenInterceptPreference;
import com.valberen.lockscreenintercept.LockScreenInterceptService;
import com.valberen.lockscreenintercept.utils.LinearLayoutManagerWithSmoothScroller;

import pritenix.FeatureFlags;
import lockscreen.AlphabetIndexer;
import lockscreen.InterceptLog;
import lockscreen.InterceptWhitelist;
import model.AppEntry;
import app.pinyin.AppComparators;
import ui.preference.AbstractPreferenceFragment;
import app.ui.ShortcutListPresenter;
import app.util.AppIconUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.oplus.securitypermission.R;

public class LockScreenInterceptListFragment extends AbstractPreferenceFragment {
    private static final String TAG = "LockScreenInterceptListFragment";
    /**
     * Read once at class load, so changing the property later doesn't turn on debug logging in a
     * running process.
     */
    private static final boolean debugEnabled = SystemProperties.getBoolean("persist.sys.assert.panic", false);

    /**
     * The label is loaded through the fragment's activity, so items can only be created after
     * onCreatePreferences has set it.
     */
    public class AppItem extends AppEntry {
        private ApplicationInfo appInfo;
        private boolean enabled;
        public AppItem(boolean enabled,
                ApplicationInfo appInfo) {
            this.enabled = enabled;
            this.appInfo = appInfo;
            if (appInfo != null) {
                packageName = appInfo.packageName;
                setLabel((String)appInfo.loadLabel(activity.getPackageManager()));
            }
        }
        public boolean isInterceptEnabled() {
            return enabled;
        }
        public void setInterceptEnabled(boolean value) {
            enabled = value;
        }
    }

    /**
     * Icons load one by one in list order. The loop checks destroyed, not isCancelled, so that
     * flag is what ends it after onDestroy.
     */
    private class IconLoadTask extends AsyncTask<Void, Void, Void> {
        private void sendIconUpdate(String packageName) {
            Message message = Message.obtain();
            message.what = 1;
            message.obj = packageName;
            handler.sendMessage(message);
        }

        @Override
        protected Void doInBackground(Void... params) {
            for (int i = 0; i < appItems.size(); i++) {
                if (destroyed) return null;
                final String packageName = appItems.get(i).packageName;
                loadIcon(packageName);
                sendIconUpdate(packageName);
            }
            return null;
        }
    }

    private class AppListLoadTask extends AsyncTask<Void, Void, Void> {
        private void sendAppsLoaded() {
            Message message = Message.obtain();
            message.what = 2;
            handler.sendMessage(message);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // appItems is swapped for the new list on the background thread. The main thread reads
            // it only after the what 2 message posted below.
            appItems = loadLockScreenApps();
            if (appItems != null && appItems.size() > 0) {
                try {
                    // Collections.sort throws IllegalArgumentException when the comparator breaks
                    // its contract. The load still reports completion with the list as it stands.
                    Collections.sort(appItems, AppComparators.ENTRY_COMPARATOR);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            sendAppsLoaded();

            return null;
        }
    }

    private void initAppListCategory() {
        appListCategory = (PreferenceCategory) findPreference("applist_select");
    }

    private void requestAppLoad() {
        Message message = Message.obtain();
        message.what = 3;
        handler.sendMessage(message);
    }

    private void updatePreferenceIcon(String packageName) {
        // Preferences are keyed by package name in buildPreferences, so a package that has no
        // preference yet is skipped.
        Preference preference = appListCategory.findPreference(packageName);
        if (preference != null) {
            preference.setIcon(iconCache.get(packageName));
        }
    }

    /**
     * Synchronized on the fragment so that two overlapping loads can't clear and refill
     * mPackageConfigList at the same time.
     */
    private synchronized ArrayList<AppItem> loadLockScreenApps() {
        final PackageManager pm = activity.getPackageManager();
        ArrayList<AppItem> lockScreenAppList = new ArrayList<>();
        try {
            // Without a binder the lists keep their previous contents, which start empty, so a
            // load that runs before binding yields an empty list.
            if (iInterceptWindow != null) {
                iInterceptWindow.getPackageConfigList(packageList, packageState);
            }
        } catch (RemoteException ex) {
            InterceptLog.errorTagged(TAG, "getPackageConfigList failed:" + ex);
        }
        mPackageConfigList.clear();
        for (int i = 0; i < packageList.size(); i++) {
            // packageList and packageState are read as parallel lists, so index i of one matches
            // index i of the other, and each state string must parse as an int. For example,
            // "com.a" with "2" maps to 2.
            mPackageConfigList.put(packageList.get(i), Integer.parseInt(packageState.get(i)));
        }
        if (debugEnabled) InterceptLog.debugTagged(TAG, "getLockScreenApp: mPackageConfigList = " + mPackageConfigList.toString());
        try {
            for (Map.Entry<String, Integer> entry : mPackageConfigList.entrySet()) {
                String packageName = entry.getKey();
                int modeD = entry.getValue();
                ApplicationInfo appInfo = null;
                try {
                    appInfo = pm.getApplicationInfo(
                            packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES);
                } catch (PackageManager.NameNotFoundException ex) {
                    // Do not care
                    if(debugEnabled) InterceptLog.verbose(TAG, "Not install " + packageName);
                }
                // Whitelisted system apps are left out even when they are installed.
                if (InterceptWhitelist.isSystemFriendlyApp(activity, packageName)) {
                    continue;
                }
                if (appInfo == null) {
                    continue;
                }
                // Any mode except 2 shows as enabled: mode 1 or 0 gives a checked switch and mode
                // 2 gives an unchecked one.
                lockScreenAppList.add(new AppItem(modeD != 2, appInfo));
            }
        } catch (Exception e) {
            InterceptLog.errorTagged(TAG, "getLockScreenApp err");
            e.printStackTrace();
        }
        InterceptLog.info(TAG, "getLockScreenApp = " + lockScreenAppList.toString());
        return lockScreenAppList;
    }

    private void buildPreferences() {
        // The category is emptied first, so each build shows only the current appItems.
        appListCategory.removeAll();
        int count = 0;
        for (AppItem item : appItems) {
            String packageName = item.packageName;
            if (packageName == null) {
                continue;
            }
            LockScreenInterceptPreference preference =
                (LockScreenInterceptPreference) appListCategory.findPreference(packageName);
            if (preference == null) {
                preference = new LockScreenInterceptPreference(activity);
                preference.setKey(packageName);
            }
            final boolean enabled = item.isInterceptEnabled();
            // Order follows the position in the sorted list. Items without a package name are
            // skipped and don't use up an order number.
            preference.setOrder(count);
            preference.setChecked(enabled);
            // The value isn't persisted to SharedPreferences, because the service holds the state
            // and the checked value comes from the loaded mode.
            preference.setPersistent(false);
            preference.setTitle(item.getLabel());
            preference.setOnPreferenceChangeListener(preferenceChangeListener);
            appListCategory.addPreference(preference);
            count++;
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            iInterceptWindow = IInterceptWindow.Stub.asInterface(service);
            // A load that ran before the bind completed had no package states, so load again.
            requestAppLoad();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect the binder is null, so toggles change only local state and
            // onDestroy skips unbinding.
            iInterceptWindow = null;
        }

    };


    private void bindInterceptService() {
        Intent intent = new Intent(getActivity(), LockScreenInterceptService.class);
        try {
            activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            InterceptLog.errorTagged(TAG,
                    "bindLockScreenInterceptService fail." + e.getMessage());
        }
    }

     private void closeSearchView(){
            if(null != touchSearchView){
                try {
                  touchSearchView.closing();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    public void setTouchSearchView(COUITouchSearchView sv){
        touchSearchView = sv;

    }
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Binding is asynchronous: the binder arrives later in onServiceConnected, which then
        // requests a reload.
        if(iInterceptWindow == null){
            bindInterceptService();
        }
    }
    @Override
    public void onDestroy() {
        shortcutPresenter.release();
        // IconLoadTask checks destroyed before each package, so setting it here ends a running
        // loop even if cancel(true) can't stop the current icon load.
        destroyed = true;
        if (iconLoadTask != null
                && iconLoadTask.getStatus() == AsyncTask.Status.RUNNING) {
            iconLoadTask.cancel(true);
        }
        // Unbinds only while the binder is non-null, which means after connection and before any
        // disconnect.
        if (iInterceptWindow != null) activity.unbindService(serviceConnection);
        super.onDestroy();
    }
    public void initTouchSearchView() {
        // setTouchSearchView must be called before the what 2 message is handled, or the index and
        // the touch tracking are never set up.
        if(null == touchSearchView){
            return;
        }
        // The indexer is built over the current appItems, so it is rebuilt on every what 2.
        alphabetIndexer = new AlphabetIndexer(recyclerView2,appItems);
        touchSearchView.setTouchSearchActionListener(alphabetIndexer);
        touchSearchView.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent mv) {
                switch(mv.getAction()){
                case MotionEvent.ACTION_DOWN:
                    // touching stays true while a finger is on the search view, so the list's
                    // touch listener doesn't close the view mid-gesture.
                    touching = true;
                 break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    touching = false;
                 break;
                }
                // Returning false lets the search view still handle the event itself.
                return false;
            }
        });
    }
    @Override
    public void onDestroyView() {
        // Drops pending icon, build and load messages so that none of them touch the preference
        // list after the view is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }
    @Override
    public void onPause() {
        super.onPause();
        shortcutPresenter.stop();
        closeSearchView();
    }
    @Override
    public void onResume() {
        super.onResume();
        shortcutPresenter.start();
    }
    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        recyclerView2 = getListView();
        recyclerView2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // A touch on the list closes the search view unless a touch on the search view is
                // in progress.
                if (!touching && touchSearchView != null) {
                    closeSearchView();
                }
                return false;
            }
        });

        LinearLayoutManagerWithSmoothScroller l = new LinearLayoutManagerWithSmoothScroller(activity);
        recyclerView2.setLayoutManager(l);
        // With the floating-window flag, the search layout's end margin is set from the curved
        // search-bar width. This assumes the parent is a RelativeLayout, and any failure is only
        // logged.
        if(FeatureFlags.floatWindowEnabled){
            try {
              FrameLayout searchViewLayout = (FrameLayout) getActivity().findViewById(R.id.search_view_layout);
              if(searchViewLayout != null) {
                 RelativeLayout.LayoutParams params= (RelativeLayout.LayoutParams) searchViewLayout.getLayoutParams();
                 params.setMarginEnd(getResources().getDimensionPixelOffset(R.dimen.search_bar_width_curved));
                 searchViewLayout.setLayoutParams(params);
              }
            } catch (Exception e) {
                InterceptLog.errorTagged(TAG, "TouchSearchLayout setLayoutParams error." + e.getMessage());
            }
        }
        shortcutPresenter = new ShortcutListPresenter(activity, getListView());
        // The load is posted through the handler as what 3 instead of starting the task directly.
        // Only the first call loads: a finished load calls this method again.
        if (appListLoadTask == null) {
            requestAppLoad();
        }
    }
    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        // activity is set here, before onViewCreated, and item labels, icons and the app load all
        // depend on it.
        activity = getActivity();
        addPreferencesFromResource(R.xml.lock_screen_intercept_list);
        // Fallback icon, used whenever an app's own icon can't be loaded.
        Drawable icon = Resources.getSystem().getDrawable(android.R.drawable.sym_def_app_icon);
        defaultIcon = AppIconUtils.resizeIcon(activity, icon);
        initAppListCategory();
    }
    private Drawable loadIcon(String packageName) {
        // A cache hit returns at once. A miss loads and resizes the icon, and on any failure
        // defaultIcon is cached instead, so a failing package isn't retried.
        Drawable icon = iconCache.get(packageName);
        if (icon == null) {
            try {
                PackageManager pm = activity.getPackageManager();
                icon = pm.getApplicationIcon(packageName);
                icon = AppIconUtils.resizeIcon(activity, icon);
            } catch (Exception e) {
                icon = defaultIcon;
            }
            iconCache.put(packageName, icon);
        }
        return icon;
    }
    private int toPackageState(boolean enabled) {
        // Inverse of the mapping in loadLockScreenApps: checked gives 1 and unchecked gives 2, so
        // switching off and back on sends 2 and then 1.
        return enabled ? 1 : 2;
    }

    // ======= handler and listener interface

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message message) {
            // Messages are ignored once the fragment is detached.
            if (isDetached()) return;
            if (message != null) {
                switch (message.what) {
                    case 1:
                        if (message.obj != null) {
                           updatePreferenceIcon(message.obj.toString());
                        }
                        break;

                    case 2:
                        buildPreferences();
                        initTouchSearchView();
                        // Each completed list load starts a new icon task over the new appItems.
                        iconLoadTask = new IconLoadTask();
                        iconLoadTask.execute();
                        break;

                    case 3:
                        // Each what 3 creates a new task. The null check in onViewCreated guards
                        // only its own request, and the service connection posts another.
                        appListLoadTask = new AppListLoadTask();
                        appListLoadTask.execute();
                        break;

                    default:
                        break;
                }
            }
        }
    };

    private boolean touching;
    private Preference.OnPreferenceChangeListener preferenceChangeListener =
        new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(
                Preference preference, Object obj) {
                if (!(preference instanceof LockScreenInterceptPreference)) {
                    return false;
                }
                LockScreenInterceptPreference prefer = (LockScreenInterceptPreference) preference;
                final boolean checked = (Boolean)obj;
                prefer.setChecked(checked);
                String pkgName = prefer.getKey();
                int interceptState = toPackageState(checked);
                try {
                    // Without a bound service the change stays local and is overwritten by the
                    // service's state on the next reload.
                    if (iInterceptWindow != null) {
                          iInterceptWindow.changePackageState(pkgName, interceptState);
                    }
                } catch (RemoteException ex) {
                    InterceptLog.errorTagged( TAG,
                            "changePackageState failed:" + ex.getMessage());
                }
                // Updates the first AppItem with this package, so a later buildPreferences keeps
                // the new state.
                for (AppItem item : appItems) {
                    if (item.packageName != null
                            && item.packageName.equals(pkgName)) {
                        item.setInterceptEnabled(checked);
                        break;
                    }
                }
                closeSearchView();
                // Returning false stops the framework from applying the value again, since the
                // checked state was already set above.
                return false;
            }
        };
    private PreferenceCategory appListCategory;
    private final HashMap<String, Drawable> iconCache =
        new HashMap<String, Drawable>();
    private AlphabetIndexer alphabetIndexer;
    /**
     * Replaced wholesale by each list load and read by IconLoadTask, the change listener and the
     * alphabet indexer.
     */
    private ArrayList<AppItem> appItems = new ArrayList<>();

    /**
     * Rebuilt on every load from packageList and packageState.
     */
    private HashMap<String, Integer> mPackageConfigList = new HashMap<>();
    private RecyclerView recyclerView2;
    private Drawable defaultIcon;
    private Activity activity;
    private IconLoadTask iconLoadTask;
    private AppListLoadTask appListLoadTask;
    private ShortcutListPresenter shortcutPresenter;
    private boolean destroyed;
    /**
     * Filled by the service's getPackageConfigList together with packageState and matched to it by
     * index.
     */
    private List<String> packageList = new ArrayList<>();
    private List<String> packageState = new ArrayList<>();
    private IInterceptWindow iInterceptWindow;
    private COUITouchSearchView touchSearchView;
}

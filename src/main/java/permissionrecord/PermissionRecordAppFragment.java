/*
 * Preference screen listing the apps that have permission records, with each row opening that
 * app's behavior details. onResume starts an AppRecordLoader, which reports back through
 * onLoadStart, then onAppsLoaded with the list, and finally onIconLoaded for each icon once
 * startIconLoading is called. All UI work from those callbacks is posted to the handler so it runs
 * on the thread that created the fragment. A content observer on the record URI sets firstLoad, so
 * the next onResume reloads the list. appItemsByPackage links each row's key back to its item for
 * click handling.
 */
package permissionrecord;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.recyclerview.widget.RecyclerView;

import app.list.AppInfoItem;
import app.list.AppListListener;
import app.list.IconCallback;
import app.search.SearchPreferenceFragment;

import com.coui.appcompat.preference.COUIJumpPreference;
import com.coui.appcompat.preference.COUIPreferenceCategory;
import com.valberen.securitypermission.permissionrecord.PermissionRecordMainActivity;
import com.valberen.securitypermission.permissionrecord.page.AppBehaviorDetailActivity;

import java.util.ArrayList;
import java.util.HashMap;

import app.log.Logger2;
import permissionrecord2.RecordProviderContract;
import recordlist.AppRecordLoader;
import com.oplus.securitypermission.R;

public class PermissionRecordAppFragment extends SearchPreferenceFragment implements AppListListener, IconCallback {
    private Activity activity;

    /**
     * Keyed by package name, and filled only while rows are added in onAppsLoaded.
     * onPreferenceTreeClick reads from it.
     */
    private HashMap<String, AppInfoItem> appItemsByPackage = new HashMap<>();
    /**
     * Must be set before the loader reports, either by onAttach when the host is
     * PermissionRecordMainActivity or by setCallback, because onLoadStart and onAppsLoaded call it
     * without a null check.
     */
    private LoadingCallback callback;
    /**
     * Created with the constructing thread's looper, which is where every loader callback posts
     * its UI work.
     */
    private Handler handler = new Handler();
    /**
     * True until the first load has started. The content observer sets it back to true so the next
     * onResume runs a fresh load.
     */
    private boolean firstLoad = true;
    private boolean needsReload = false;
    private AppRecordLoader presenter;
    private PermissionChangeObserver observer;
    private ContentResolver resolver;

    private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Only package installs are handled. An install that replaces an existing package
            // carries the REPLACING extra and is ignored.
            if (TextUtils.equals("android.intent.action.PACKAGE_ADDED", intent.getAction())) {
                Logger2.info("PermissionRecordAppPageFragment", "onReceive() ACTION_PACKAGE_ADDED");
                if (!intent.getBooleanExtra("android.intent.extra.REPLACING", false)) {
                    PermissionRecordAppFragment.this.needsReload = true;
                }
            }
        }
    };

    /**
     * Each call builds a new loader and replaces the previous one, so later icon loading goes
     * through the newest loader. The fragment registers as both the result callback and the
     * listener before refresh so that no callback is missed.
     */
    private void startLoading() {
        AppRecordLoader loader = new AppRecordLoader(this.activity);
        this.presenter = loader;
        loader.setResultCallback(this);
        this.presenter.setListener(this);
        this.presenter.refresh();
    }

    private void registerPackageReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
        // Without the package data scheme, package broadcasts would not match this filter.
        intentFilter.addDataScheme("package");
        // This registration is undone in onDestroy.
        this.activity.registerReceiver(this.packageReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterPackageReceiver() {
        // Must pair with registerPackageReceiver in onCreate, because unregistering a receiver
        // that was never registered throws.
        this.activity.unregisterReceiver(this.packageReceiver);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity hostActivity = this.getActivity();
        this.activity = hostActivity;
        if (hostActivity instanceof PermissionRecordMainActivity) {
            // Only this host activity is cast to LoadingCallback; any other host must supply a
            // callback through setCallback.
            this.callback = (LoadingCallback) this.activity;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.addPreferencesFromResource(R.xml.permission_record_app);
        registerPackageReceiver();
        this.resolver = this.getActivity().getContentResolver();
        PermissionChangeObserver permissionChangeObserver;
        // This handler is separate from the field handler, and onChange is delivered on its
        // looper.
        permissionChangeObserver = new PermissionChangeObserver(new Handler());
        this.observer = permissionChangeObserver;
        // Passing true also delivers changes to URIs nested under the record URI.
        this.resolver.registerContentObserver(
                RecordProviderContract.RECORD_URI, true, permissionChangeObserver);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return super.onCreateView(layoutInflater, viewGroup, bundle);
    }

    @Override
    public void onDestroy() {
        PermissionChangeObserver permissionChangeObserver = this.observer;
        // Both fields are null if onCreate never ran, so the check avoids unregistering an
        // observer that was never added.
        if ((permissionChangeObserver != null) && (this.resolver != null)) {
            this.resolver.unregisterContentObserver(permissionChangeObserver);
        }
        unregisterPackageReceiver();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.activity = null;
    }

    @Override
    public void onIconLoaded(AppInfoItem appInfoItem) {
        // Checked before posting; the posted task itself does not check again whether the fragment
        // is still added.
        if (this.isAdded()) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (appInfoItem == null) {
                        return;
                    }
                    // The icon is matched to its row by package name, the same key onAppsLoaded
                    // gave each preference. Icons that arrive for rows that no longer exist are
                    // dropped.
                    COUIJumpPreference preference = (COUIJumpPreference)
                            PermissionRecordAppFragment.this.getPreferenceScreen()
                                    .findPreference(appInfoItem.packageName);
                    if (preference == null) return;
                    preference.setIcon(appInfoItem.icon);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A load starts on first resume, after a record change, or when the list shows no rows.
        // Otherwise a resume keeps the existing list.
        if (this.firstLoad || this.getListView().getChildCount() == 0) {
            startLoading();
            this.firstLoad = false;
        }
    }

    public void refresh() {
        // When the fragment is not resumed nothing happens, and the next onResume reloads only
        // under its own conditions.
        if (this.isResumed()) {
            startLoading();
        }
    }

    public void setCallback(LoadingCallback loadingCallback) {
        this.callback = loadingCallback;
    }

    @Override
    public void onAppsLoaded(ArrayList<AppInfoItem> arrayList) {
        // The callback may arrive off the UI thread, so the rebuild is posted to the handler.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The host may have detached (activity cleared in onDetach) or be finishing before
                // the posted task runs, and then the results are discarded.
                if (PermissionRecordAppFragment.this.activity == null
                        || PermissionRecordAppFragment.this.activity.isFinishing()) return;
                if (arrayList == null) return;
                PermissionRecordAppFragment.this.callback.setLoading(false);
                View listView = getListView();
                if (listView == null) return;
                listView.setVisibility(View.VISIBLE);

                COUIPreferenceCategory category =
                        (COUIPreferenceCategory) findPreference("app_list_category");
                // The category is cleared first, so each load replaces the rows instead of adding
                // to them.
                category.removeAll();
                int size = arrayList.size();
                for (int i = 0; i < size; i++) {
                    AppInfoItem appInfoItem = arrayList.get(i);

                    COUIJumpPreference preference =
                            (COUIJumpPreference) category.findPreference(appInfoItem.getPackageName());
                    if (preference == null) {
                        preference = new COUIJumpPreference(
                                PermissionRecordAppFragment.this.activity);
                        preference.setKey(appInfoItem.getPackageName());
                    }
                    preference.setTitle(appInfoItem.getLabel());
                    preference.setIcon(appInfoItem.icon);
                    preference.setSummary(appInfoItem.summary);
                    preference.a1(true);
                    // A finish noticed in the middle of the loop stops adding rows and also skips
                    // icon loading.
                    if (PermissionRecordAppFragment.this.activity == null
                            || PermissionRecordAppFragment.this.activity.isFinishing()) return;
                    // The item is stored before its row is added, so a click on any visible row
                    // finds its entry.
                    PermissionRecordAppFragment.this.appItemsByPackage.put(
                            appInfoItem.getPackageName(), appInfoItem);
                    category.addPreference(preference);
                }
                // Icon loading starts only after every row exists, so each onIconLoaded lookup can
                // find its preference by key.
                presenter.startIconLoading();
            }
        });
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // The clicked key must be a package stored by onAppsLoaded; the item is read from
        // appItemsByPackage without a null check.
        Intent intent = new Intent(this.activity, AppBehaviorDetailActivity.class);
        AppInfoItem appInfoItem =
                this.appItemsByPackage.get(preference.getKey());
        intent.putExtra("packageName", appInfoItem.getPackageName());
        intent.putExtra("packageLabel", appInfoItem.getLabel());
        startActivity(intent);
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public RecyclerView onCreateRecyclerView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return super.onCreateRecyclerView(layoutInflater, viewGroup, bundle);
    }

    @Override
    public void onLoadStart() {
        // Hides the list and shows the loading state until onAppsLoaded makes the list visible
        // again.
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.setLoading(true);
                if (getListView() != null) {
                    getListView().setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Host hook that toggles a loading indicator: true when a load starts and false when results
     * arrive.
     */
    public interface LoadingCallback {
        void setLoading(boolean loading);
    }

    private final class PermissionChangeObserver extends ContentObserver {
        public PermissionChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Only marks the list as stale; the reload itself waits for the next onResume.
            PermissionRecordAppFragment.this.firstLoad = true;
        }
    }
}

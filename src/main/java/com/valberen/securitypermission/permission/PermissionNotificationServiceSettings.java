/*
 * Lists installed notification listener services, shows which hold listener access, and toggles
 * access when a row is tapped. rebuildList reads the enabled set from the secure setting, queries
 * the services, and refills the adapter and shared item list. It then wires the touch search view
 * to them. It runs on each resume, and while resumed whenever a package changes or the setting
 * changes. A tap flips the component in mEnabledComponents, grants or revokes access through
 * NotificationManager, and writes the whole set back. Subclasses supply only createSpec.
 */
package com.valberen.securitypermission.permission;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oplus.securitypermission.R;

import com.coui.appcompat.couiswitch.COUISwitch;
import com.coui.appcompat.touchsearchview.COUITouchSearchView;
import com.valberen.securitypermission.common.base.BaseActivity;

import pritenix.FeatureFlags;

import app.log.Logger2;

import search.SearchHelper;

import tracker.ActivityTracker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public abstract class PermissionNotificationServiceSettings extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Holds the enabled listeners as flattened component names joined by ':'; clearEnabled parses
     * it and saveEnabled writes it in the same form.
     */
    private static final String ENABLED_SETTING = "enabled_notification_listeners";
    private ServiceAdapter adapter;
    /**
     * The Handler is built when the activity is, on the main thread, so onChange and therefore
     * rebuildList run on the main thread.
     */
    private final ContentObserver settingsObserver = new ContentObserver(new Handler()) {
        public void onChange(boolean selfChange, Uri uri) {
            PermissionNotificationServiceSettings.this.rebuildList();
        }
    };
    private final BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            PermissionNotificationServiceSettings.this.rebuildList();
        }
    };
    private ContentResolver mContentResolver;
    /**
     * Mirror of the secure setting: rebuilt by clearEnabled on each rebuildList, changed in place
     * by onItemClick, then written back by saveEnabled.
     */
    private final HashSet<ComponentName> mEnabledComponents = new HashSet();
    protected ListView mListView;
    private NotificationManager mNM;
    private PackageManager mPM;
    private COUITouchSearchView mSearchView;
    private SearchHelper mSearchHelper;
    /**
     * Filled in the same order as the adapter, so positions the search helper works with match
     * list rows.
     */
    private static ArrayList<Object> mServiceItems = new ArrayList();

    protected static class SettingsSpec {
    }

    private class ServiceAdapter extends ArrayAdapter<ServiceInfo> {
        final LayoutInflater mInflater = ((LayoutInflater) PermissionNotificationServiceSettings.this.getSystemService("layout_inflater"));

        ServiceAdapter(Context context) {
            super(context, 0, 0);
        }

        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = newView(viewGroup);
            }
            bindView(view, i);
            com.coui.appcompat.cardlist.a_2.d(view, com.coui.appcompat.cardlist.a_2.a(getCount(), i));
            ((ViewHolder) view.getTag()).arrowIcon.setVisibility(View.GONE);
            int paddingEnd = 0;
            // The end padding leaves room for the touch search bar; which dimension is used
            // depends on the feature flag.
            if (FeatureFlags.isAccountDialogDisabled()) {
                paddingEnd = viewGroup.getContext().getResources().getDimensionPixelOffset(R.dimen.search_bar_width_curved);
            } else {
                paddingEnd = viewGroup.getContext().getResources().getDimensionPixelOffset(R.dimen.search_bar_offset);
            }
            // If the row has no service_content view the failure is logged and the row is returned
            // without the padding.
            try {
                view.findViewById(R.id.service_content).setPaddingRelative(0, 0, paddingEnd, 0);
            } catch (Exception e) {
                Logger2.f("PermissionNotificationServiceSettings", e.getMessage());
            }
            return view;
        }

        public void bindView(View view, int position) {
            ViewHolder vh = (ViewHolder) view.getTag();
            ServiceInfo item = getItem(position);
            vh.iconView.setImageDrawable(item.loadIcon(PermissionNotificationServiceSettings.this.mPM));
            vh.titleView.setText(item.loadLabel(PermissionNotificationServiceSettings.this.mPM));
            vh.summaryView.setVisibility(View.GONE);
            // The switch reflects mEnabledComponents, not a query of the system, so it is only as
            // current as the last clearEnabled or tap.
            if (PermissionNotificationServiceSettings.this.isServiceEnabled(item)) {
                vh.switchView.setChecked(true);
            } else {
                vh.switchView.setChecked(false);
            }
        }

        public long getItemId(int position) {
            return (long) position;
        }

        public boolean hasStableIds() {
            return true;
        }

        public View newView(ViewGroup parent) {
            View row = this.mInflater.inflate(R.layout.notification_service_item, parent, false);
            ViewHolder vh = new ViewHolder();
            vh.titleView = (TextView) row.findViewById(R.id.service_title);
            vh.summaryView = (TextView) row.findViewById(R.id.service_summary);
            vh.iconView = (ImageView) row.findViewById(R.id.icon);
            vh.detailView = (TextView) row.findViewById(R.id.service_detail);
            vh.arrowIcon = (ImageView) row.findViewById(R.id.service_arrow);
            vh.switchView = (COUISwitch) row.findViewById(R.id.service_switch);
            row.setTag(vh);
            return row;
        }
    }

    private static class ViewHolder {
        public ImageView arrowIcon;
        TextView detailView;
        ImageView iconView;
        COUISwitch switchView;
        TextView summaryView;
        TextView titleView;

        private ViewHolder() {
        }
    }

    protected abstract SettingsSpec createSpec();

    public PermissionNotificationServiceSettings() {
        createSpec();
    }

    private void rebuildList() {
        // The enabled set is reread before the rows are refilled so every bound row shows current
        // state.
        clearEnabled();
        clearItems(null, this.adapter, this.mPM);
        this.mListView.setAdapter(this.adapter);
        this.mSearchView = (COUITouchSearchView) findViewById(R.id.touch_search_view);
        // Touching the list closes the search popup; returning false lets the list still handle
        // the touch.
        this.mListView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                PermissionNotificationServiceSettings.this.mSearchView.closing();
                return false;
            }
        });
        this.mSearchHelper = new SearchHelper(this.mListView, (List) mServiceItems);
        this.mSearchView.setTouchSearchActionListener(this.mSearchHelper);
        // Smart index mode is set only when the intercept flag is off and the helper has keys,
        // both in total and visible.
        if (!(FeatureFlags.isPermissionInterceptEnabled() || this.mSearchHelper.getKeyList().size() == 0 || this.mSearchHelper.getVisibleKeys().length == 0)) {
            this.mSearchView.setSmartShowMode(this.mSearchHelper.getIndexKeys(), this.mSearchHelper.getVisibleKeys());
        }
        updateSearchVisibility();
    }

    /**
     * Returns how many services qualify. With a null adapter it only counts; otherwise it clears
     * and refills both the adapter and mServiceItems in query order.
     */
    private static int clearItems(SettingsSpec spec, ArrayAdapter<ServiceInfo> adapter, PackageManager pm) {
        if (adapter != null) {
            adapter.clear();
            mServiceItems.clear();
        }
        int count = 0;
        // Asks for every service that handles the notification listener action, with its metadata.
        List<ResolveInfo> services = pm.queryIntentServices(
                new Intent("android.service.notification.NotificationListenerService"),
                PackageManager.GET_SERVICES | PackageManager.GET_META_DATA);
        for (ResolveInfo resolveInfo : services) {
            ServiceInfo info = resolveInfo.serviceInfo;
            // Only services that the system can bind as notification listeners are listed.
            if (!"android.permission.BIND_NOTIFICATION_LISTENER_SERVICE".equals(info.permission)) {
                continue;
            }
            count++;
            if (adapter != null) {
                adapter.add(info);
                mServiceItems.add(info);
            }
        }
        return count;
    }

    private boolean isServiceEnabled(ServiceInfo info) {
        return this.mEnabledComponents.contains(new ComponentName(info.packageName, info.name));
    }

    /**
     * Access is revoked at once; the policy check runs off the main thread and removes the
     * package's automatic zen rules only when it lacks notification policy access.
     */
    private void revokeAccess(final ComponentName componentName) {
        this.mNM.setNotificationListenerAccessGranted(componentName, false);
        AsyncTask.execute(new Runnable() {
            public void run() {
                if (!PermissionNotificationServiceSettings.this.mNM.isNotificationPolicyAccessGrantedForPackage(componentName.getPackageName())) {
                    PermissionNotificationServiceSettings.this.mNM.removeAutomaticZenRules(componentName.getPackageName());
                }
            }
        });
    }

    protected void grantAccess(ComponentName componentName) {
        this.mNM.setNotificationListenerAccessGranted(componentName, true);
    }

    private void clearEnabled() {
        this.mEnabledComponents.clear();
        // A null or empty setting leaves the set empty; entries that do not parse to a component
        // are skipped, so "a/b:junk" yields only a/b.
        String flat = Settings.Secure.getString(this.mContentResolver, ENABLED_SETTING);
        if (flat != null && !flat.isEmpty()) {
            for (String name : flat.split(":")) {
                ComponentName componentName = ComponentName.unflattenFromString(name);
                if (componentName != null) {
                    this.mEnabledComponents.add(componentName);
                }
            }
        }
    }

    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateSearchVisibility();
    }

    public void onMultiWindowModeChanged(boolean inMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(inMultiWindowMode, newConfig);
        updateSearchVisibility();
    }

    private void updateSearchVisibility() {
        // Null until the first rebuildList, so a configuration change before then does nothing.
        if (this.mSearchView != null) {
            boolean isPortMode;
            // Visible only when not in multi-window mode and the configuration orientation is not
            // 2; otherwise it is hidden.
            if (!isInMultiWindowMode() && getResources().getConfiguration().orientation != 2) {
                isPortMode = true;
            } else {
                isPortMode = false;
            }
            this.mSearchView.setVisibility(isPortMode ? View.VISIBLE : View.GONE);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_service_settings);
        ActivityTracker.getInstance().trackActivity(this, getString(R.string.notification_service_settings_title));
        this.mPM = getPackageManager();
        this.mContentResolver = getContentResolver();
        this.adapter = new ServiceAdapter(this);
        this.mNM = (NotificationManager) getSystemService("notification");
        TextView emptyView = (TextView) findViewById(16908292);
        this.mListView = (ListView) findViewById(android.R.id.list);
        this.mListView.setEmptyView(emptyView);
        this.mListView.setOnItemClickListener(this);
    }

    public void onResume() {
        super.onResume();
        // The list is rebuilt before the receiver and observer are registered; they live only from
        // resume to pause, so changes made while paused are picked up by this rebuild.
        rebuildList();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
        intentFilter.addAction("android.intent.action.PACKAGE_CHANGED");
        intentFilter.addAction("android.intent.action.PACKAGE_REMOVED");
        intentFilter.addAction("android.intent.action.PACKAGE_REPLACED");
        // Package broadcasts carry package: data URIs, so without this scheme none of them would
        // match the filter.
        intentFilter.addDataScheme("package");
        registerReceiver(this.settingsReceiver, intentFilter, 4);
        this.mContentResolver.registerContentObserver(Settings.Secure.getUriFor(ENABLED_SETTING), false,
                this.settingsObserver);
    }

    public void onPause() {
        super.onPause();
        // Mirrors the registration in onResume; unregistering a receiver that was never registered
        // throws.
        unregisterReceiver(this.settingsReceiver);
        this.mContentResolver.unregisterContentObserver(this.settingsObserver);
        if (this.mSearchView != null) {
            this.mSearchView.closing();
        }
    }

    private void saveEnabled() {
        // sb stays null until the first component so no leading ':' is written, and an empty set
        // writes an empty string; {a/b, c/d} gives "a/b:c/d" in set order.
        StringBuilder sb = null;
        Iterator<ComponentName> iterator = this.mEnabledComponents.iterator();
        while (iterator.hasNext()) {
            ComponentName cn = iterator.next();
            if (sb == null) {
                sb = new StringBuilder();
            } else {
                sb.append(':');
            }
            sb.append(cn.flattenToString());
        }
        Settings.Secure.putString(this.mContentResolver, ENABLED_SETTING, sb != null ? sb.toString() : "");
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != 16908332) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemId returns the position itself, so this converts the clicked id straight back to
        // an adapter index.
        int itemPosition = (int) parent.getAdapter().getItemId(position);
        ServiceInfo info = this.adapter.getItem(itemPosition);
        ComponentName componentName = new ComponentName(info.packageName, info.name);
        ViewHolder vh = (ViewHolder) view.getTag();
        if (vh != null) {
            COUISwitch switchView = vh.switchView;
            if (switchView != null) {
                // Sound and haptic feedback are enabled on the tapped row's switch.
                switchView.setShouldPlaySound(true);
                vh.switchView.setTactileFeedbackEnabled(true);
            }
        }
        // The toggle is decided from mEnabledComponents, and the set is changed before access so
        // saveEnabled writes the new state.
        if (!isServiceEnabled(info)) {
            this.mEnabledComponents.add(componentName);
            grantAccess(componentName);
        } else {
            this.mEnabledComponents.remove(componentName);
            revokeAccess(componentName);
        }
        // Writing the secure setting notifies settingsObserver, which runs rebuildList and rereads
        // the set.
        saveEnabled();
        // Redraws the rows so the switch shows the toggled state without waiting for the observer.
        this.adapter.notifyDataSetChanged();
    }
}

/*
 * Preference screen that lists permissions with how many apps used each one over the last 30 days,
 * and opens the per-permission record page on click. Each resume, or refresh while resumed, runs
 * reload. reload first puts a loading summary on the screen's jump preferences and then starts a
 * background thread. That thread fills the PermissionRegistry if it is empty, counts records over
 * the last 30 days, and posts the summaries back to the UI thread. A static flag means at most one
 * count load runs at a time across all instances.
 */
package permissionrecord;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;

import app.jaltalor.PermissionConstants;
import app.search.SearchPreferenceFragment;
import app.util.CalendarUtils;

import com.coui.appcompat.preference.COUIJumpPreference;
import com.valberen.securitypermission.permissionrecord.page.RecordDetailByPermissionActivity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.log.Logger2;
import permission.guide.PrefItem;
import permissionrecord2.RecordManager;
import recordlist.PermissionRegistry;
import com.oplus.securitypermission.R;

public class PermissionRecordPermFragment extends SearchPreferenceFragment {
    private Activity activity;

    private Context context;

    /**
     * Holds the PrefItem list. It is filled lazily by the background load and queried by
     * onPreferenceTreeClick.
     */
    private PermissionRegistry loader;

    // Guards against overlapping background count loads
    private static volatile boolean sIsLoading = false;

    /**
     * Permission name to record count. The background thread replaces the whole map, and the
     * posted UI task reads it.
     */
    private Map<String, Integer> permissionCounts = new HashMap();

    /**
     * Drops three fixed entries from their categories when both the category and the entry exist.
     * Any exception, such as a failed cast, is logged and the rest of the removal is skipped.
     */
    private void removeSystemPreferences() {
        try {
            PreferenceGroup preferenceGroup = (PreferenceCategory) findPreference("permission_system");
            COUIJumpPreference gprsPreference = (COUIJumpPreference) findPreference("permission_switch_to_gprs_state_confirm");
            COUIJumpPreference wifiPreference = (COUIJumpPreference) findPreference("permission_open_wifi_in_airplane_mode_confirm");
            if (preferenceGroup != null) {
                if (gprsPreference != null) preferenceGroup.removePreference(gprsPreference);
                if (wifiPreference != null) preferenceGroup.removePreference(wifiPreference);
            }
            PreferenceGroup privacyGroup = (PreferenceCategory) findPreference("permission_privacy");
            COUIJumpPreference mediaPreference =
                    (COUIJumpPreference) findPreference("permission_access_media_provider");
            if (privacyGroup != null && mediaPreference != null) {
                privacyGroup.removePreference(mediaPreference);
            }
        } catch (Exception e) {
            Logger2.error("PermissionRecordPermPageFragment", e.getMessage());
        }
    }

    /**
     * Only direct children of the preference screen are checked, so jump preferences nested inside
     * categories keep their current summary.
     */
    private void updatePreferenceSummaries() {
        try {
            String string = this.getString(R.string.permission_record_loading);
            int count = this.getPreferenceScreen().getPreferenceCount();
            for (int i = 0; i < count; i++) {
                if (this.getPreferenceScreen().getPreference(i) instanceof COUIJumpPreference) {
                    ((COUIJumpPreference) this.getPreferenceScreen().getPreference(i)).setSummary(string);
                }
            }
        } catch (Exception e) {
            Logger2.error("PermissionRecordPermPageFragment", e.getMessage());
        }
    }

    /**
     * Builds the count data on a new thread each call. A call made while sIsLoading is set returns
     * without doing anything, which leaves the loading summaries in place.
     */
    private void startCountLoad() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!sIsLoading) {
                        sIsLoading = true;
                        // The registry is filled only once; later loads reuse the same permission
                        // list.
                        if (PermissionRecordPermFragment.this.loader.getCount() == 0) {
                            PermissionRecordPermFragment.this.loader.registerPermissions();
                        }
                        PermissionRecordPermFragment permissionRecordPermFragment =
                                PermissionRecordPermFragment.this;
                        // The window runs from 30 days before now up to the current time.
                        permissionRecordPermFragment.permissionCounts =
                                RecordManager.countPermissionsInRange(
                                        permissionRecordPermFragment.context,
                                        CalendarUtils.getMillisAfterDays(-30),
                                        System.currentTimeMillis());
                        final Collection items =
                                PermissionRecordPermFragment.this.loader.getPermissionList();
                        // When the fragment has already detached, the counts are computed but
                        // never shown.
                        if (PermissionRecordPermFragment.this.activity != null) {
                            PermissionRecordPermFragment.this.activity.runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            if (items == null) return;
                                            if (items.size() == 0) return;
                                            Iterator it = items.iterator();
                                            while (it.hasNext()) {
                                                PrefItem prefItem = (PrefItem) it.next();
                                                if (PermissionRecordPermFragment.this.activity == null
                                                        || PermissionRecordPermFragment.this
                                                        .activity.isFinishing()) return;
                                                Preference preference =
                                                        PermissionRecordPermFragment.this
                                                                .findPreference(prefItem.summary);
                                                // Items that are not available keep the summary they
                                                // already have.
                                                if (!prefItem.isAvailable()) continue;
                                                // A permission that is missing from the map counts
                                                // as 0, so the plural text for zero is shown, never
                                                // an empty summary.
                                                int count = 0;
                                                if (PermissionRecordPermFragment.this.permissionCounts
                                                        .get(prefItem.permission) != null) {
                                                    count =
                                                            (
                                                                    PermissionRecordPermFragment
                                                                            .this
                                                                            .permissionCounts
                                                                            .get(
                                                                                    prefItem
                                                                                            .permission))
                                                                    .intValue();
                                                }
                                                if (preference != null) {
                                                    preference.setSummary(
                                                            PermissionRecordPermFragment.this
                                                                    .context
                                                                    .getResources()
                                                                    .getQuantityString(
                                                                            R.plurals.record_app_count,
                                                                            count,
                                                                            Integer
                                                                                    .valueOf(
                                                                                            count)));
                                                }
                                            }
                                        }
                                    });
                        }
                        // If an exception is thrown above, the catch below clears sIsLoading
                        // instead.
                        sIsLoading = false;
                    }
                } catch (Exception e) {
                    sIsLoading = false;
                    Logger2.error("PermissionRecordPermPageFragment", e.getMessage());
                }
            }
        }).start();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = this.getActivity();
        // An application context is kept at first, but onCreate replaces it with the host activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.context = this.getActivity();
        this.addPreferencesFromResource(R.xml.permission_record_perm);
        this.loader = new PermissionRegistry();
        // Entries are removed once at creation, before any load sets summaries.
        removeSystemPreferences();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.activity = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads: summaries show loading text again and a fresh count load starts.
        reload();
    }

    public void refresh() {
        // Calls made while the fragment is not resumed are dropped; the next onResume reloads
        // anyway.
        if (this.isResumed()) {
            reload();
        }
    }

    public void reload() {
        updatePreferenceSummaries();
        startCountLoad();
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Clicks on keys the registry does not know, such as category headers, are consumed
        // without opening anything.
        PrefItem prefItem =
                PermissionRegistry.getPermissionItem(this.loader, preference.getKey());
        if (prefItem == null) return true;
        Intent intent = new Intent(this.activity, RecordDetailByPermissionActivity.class);
        intent.putExtra("permission", prefItem.permission);
        intent.putExtra(
                "packageLabel",
                PermissionConstants.getPermissionLabel(this.context, prefItem.permission));
        startActivity(intent);
        // Returning true marks the click as handled, and the base class handler is never called.
        return true;
    }
}

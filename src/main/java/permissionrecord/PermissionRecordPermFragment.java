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

import logging.Logger2;
import permission.guide.PrefItem;
import permissionrecord2.RecordManager;
import recordlist.PermissionRecordLoader;

public class PermissionRecordPermFragment extends SearchPreferenceFragment {
    private Activity activity;

    private Context context;

    private PermissionRecordLoader loader;

    // Guards against overlapping background count loads
    private static volatile boolean sIsLoading = false;

    private Map<String, Integer> permissionCounts = new HashMap();

    /**
     * Failures are logged and swallowed, so a missing preference never blocks page creation.
     */
    private void removeSystemPreferences() {
        try {
            PreferenceGroup preferenceGroup = (PreferenceCategory) e("permission_system");
            COUIJumpPreference gprsPreference = (COUIJumpPreference) e("permission_switch_to_gprs_state_confirm");
            COUIJumpPreference wifiPreference = (COUIJumpPreference) e("permission_open_wifi_in_airplane_mode_confirm");
            if (preferenceGroup != null) {
                // The GPRS and Wi-Fi confirm rows are removed only when the system category
                // exists.
                if (gprsPreference != null) preferenceGroup.f1(gprsPreference);
                if (wifiPreference != null) preferenceGroup.f1(wifiPreference);
            }
            PreferenceGroup privacyGroup = (PreferenceCategory) e("permission_privacy");
            COUIJumpPreference mediaPreference =
                    (COUIJumpPreference) e("permission_access_media_provider");
            if (privacyGroup != null && mediaPreference != null) {
                privacyGroup.f1(mediaPreference);
            }
        } catch (Exception e) {
            Logger2.error("PermissionRecordPermPageFragment", e.getMessage());
        }
    }

    /**
     * Puts a placeholder summary on every jump row until the real counts arrive.
     */
    private void updatePreferenceSummaries() {
        try {
            String string = this.j0(2131821220);
            int count = this.n2().b1();
            for (int i = 0; i < count; i++) {
                if (this.n2().a1(i) instanceof COUIJumpPreference) {
                    ((COUIJumpPreference) this.n2().a1(i)).L0(string);
                }
            }
        } catch (Exception e) {
            Logger2.error("PermissionRecordPermPageFragment", e.getMessage());
        }
    }

    /**
     * Loads items and counts off the main thread, then fills summaries on the UI thread.
     */
    private void startCountLoad() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!sIsLoading) {
                        sIsLoading = true;
                        // The item list is loaded once per loader and reused on later reloads.
                        if (PermissionRecordPermFragment.this.loader.size() == 0) {
                            PermissionRecordPermFragment.this.loader.load();
                        }
                        PermissionRecordPermFragment permissionRecordPermFragment =
                                PermissionRecordPermFragment.this;
                        // Counts cover the last 30 days up to now, keyed by permission.
                        permissionRecordPermFragment.permissionCounts =
                                RecordManager.countPermissionsInRange(
                                        permissionRecordPermFragment.context,
                                        CalendarUtils.getMillisAfterDays(-30),
                                        System.currentTimeMillis());
                        final Collection items =
                                PermissionRecordPermFragment.this.loader.getItems();
                        // If the fragment is detached, the results are dropped without touching
                        // the UI.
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
                                                                .e(prefItem.summary);
                                                // Unavailable permissions keep the placeholder
                                                // summary.
                                                if (!prefItem.isAvailable()) continue;
                                                int count = 0;
                                                // A permission with no records shows count 0, which
                                                // still goes through the plural resource.
                                                if (PermissionRecordPermFragment.this.permissionCounts
                                                        .get(prefItem.permission) != null) {
                                                    count =
                                                            ((Integer)
                                                                    PermissionRecordPermFragment
                                                                            .this
                                                                            .permissionCounts
                                                                            .get(
                                                                                    prefItem
                                                                                            .permission))
                                                                    .intValue();
                                                }
                                                if (preference != null) {
                                                    preference.L0(
                                                            PermissionRecordPermFragment.this
                                                                    .context
                                                                    .getResources()
                                                                    .getQuantityString(
                                                                            2131689494,
                                                                            count,
                                                                            Integer
                                                                                    .valueOf(
                                                                                            count)));
                                                }
                                            }
                                        }
                                    });
                        }
                        // Skipped if an exception is thrown above, which leaves sIsLoading true
                        // and blocks later loads.
                        sIsLoading = false;
                    }
                } catch (Exception e) {
                    Logger2.error("PermissionRecordPermPageFragment", e.getMessage());
                }
            }
        }).start();
    }

    @Override
    public void G0(Context context) {
        super.G0(context);
        this.activity = this.B();
        // An application context is kept at first, but J0 replaces it with the host activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public void J0(Bundle bundle) {
        super.J0(bundle);
        this.context = this.B();
        this.i2(2132017155);
        this.loader = new PermissionRecordLoader();
        removeSystemPreferences();
    }

    @Override
    public void O0() {
        super.O0();
    }

    @Override
    public void R0() {
        super.R0();
        this.activity = null;
    }

    @Override
    public void Z0() {
        super.Z0();
    }

    @Override
    public void e1() {
        super.e1();
        // Every resume triggers a full reload; sIsLoading stops the overlapping run.
        reload();
    }

    public void refresh() {
        if (this.A0()) {
            reload();
        }
    }

    public void reload() {
        updatePreferenceSummaries();
        startCountLoad();
    }

    @Override
    public boolean r(Preference preference) {
        PrefItem prefItem =
                PermissionRecordLoader.findItem(this.loader, preference.y());
        // Rows without a matching loader item consume the click but open nothing.
        if (prefItem == null) return true;
        Intent intent = new Intent(this.activity, RecordDetailByPermissionActivity.class);
        intent.putExtra("permission", prefItem.permission);
        intent.putExtra(
                "packageLabel",
                PermissionConstants.getPermissionLabel(this.context, prefItem.permission));
        d2(intent);
        return true;
    }
}

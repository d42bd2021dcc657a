/*
 * Fills the all-apps permission screen inflated from the all_permissions_all_apps XML. onCreate
 * gets a PermissionGroupViewModel through its factory, observes the view model's map of permission
 * groups and sets the satellite SMS entries' visibility from a feature switch and device support
 * checks. Each map update posts a refresh to the main looper 20 ms later. The refresh reads the
 * LiveData's current value again, sets each group entry's summary to a count from the view model
 * and wires its click to open the detail page for that permission and group. The special access
 * entry gets the same click handling.
 */
package app.permission.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.ViewModelProvider;
import androidx.preference.Preference;

import pritenix.FeatureFlags;
import app.livedata.ValueTrackingLiveData;
import app.permission.data.PermissionGroup;
import app.permission5.PermissionGroupViewModel;

import com.coui.appcompat.preference.COUIPreferenceCategory;
import com.valberen.securitypermission.permission.widget.HighLightJumpPreference;

import permission.control.PermissionIntentUtils;
import permission.control.SatellitePermissionUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import ui.preference.AbstractPreferenceFragment;
import com.oplus.securitypermission.R;

public class AllPermissionsAllAppsFragment extends AbstractPreferenceFragment {
    private Context context;

    private PermissionGroupViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getContext();
        PermissionGroupViewModel.PermissionGroupViewModelFactory factory
                = new PermissionGroupViewModel.PermissionGroupViewModelFactory(getContext().getApplicationContext());
        viewModel = new ViewModelProvider(this, factory).get(PermissionGroupViewModel.class);
        // The emitted map is not used directly; the callback only schedules a refresh that
        // re-reads the LiveData.
        viewModel.getPermissionsLiveData().observe(this, this::onPermissionsLoaded);

        // Runs after super.onCreate, so the XML entries are expected to exist; any key that is not
        // found is skipped and keeps its XML visibility.
        updateSatelliteSmsGroup();
    }

    private void updateSatelliteSmsGroup() {
        boolean showCategory = FeatureFlags.PermissionSwitchRegistry
                .getSwitch("satellite_sms")
                .isEnabled(context);
        // When the switch is off, only the group entry is hidden and the four per-permission
        // entries are left untouched.
        updatePermissionPreference("android.permission-group.SATELLITE_SMS", showCategory);

        if (showCategory) {
            // Each send/receive pair is shown, with its title set, only when its support check
            // returns true; otherwise it is hidden.
            updatePermissionPreference("com.android.permission.SEND_TIANTONG_SMS",
                    SatellitePermissionUtils.isTiantongSupported(context));
            updatePermissionPreference("com.android.permission.RECEIVE_TIANTONG_SMS",
                    SatellitePermissionUtils.isTiantongSupported(context));

            updatePermissionPreference("com.android.permission.SEND_BEIDOU_SMS",
                    SatellitePermissionUtils.isBeidouSupported(context));
            updatePermissionPreference("com.android.permission.RECEIVE_BEIDOU_SMS",
                    SatellitePermissionUtils.isBeidouSupported(context));
        }
    }

    /**
     * A key missing from the screen is skipped silently. The title is set only for entries being
     * shown, and visibility follows the flag in both cases.
     */
    private void updatePermissionPreference(String permissionKey, boolean enabled) {
        Preference preference = findPreference(permissionKey);
        if (preference != null) {
            if (enabled) {
                preference.setTitle(PermissionIntentUtils.getPermissionResId(permissionKey));
            }
            preference.setVisible(enabled);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        addPreferencesFromResource(R.xml.all_permissions_all_apps);
    }

    private void onPermissionsLoaded(Map<String, List<PermissionGroup>> permissionGroups) {
        scheduleRefresh();
    }

    /**
     * Both click handlers ignore the clicked Preference and open the detail page with the
     * permission and group names held by the captured entry.
     */
    private boolean onPermissionItemClick(HighLightJumpPreference p, Preference preference) {
        return viewModel.openPermissionDetail(getActivity(),
                p.getPermissionName(), p.getGroupName());
    }

    private boolean onSpecialAccessClick(HighLightJumpPreference p, Preference preference) {
        return viewModel.openPermissionDetail(getActivity(),
                p.getPermissionName(), p.getGroupName());
    }

    private void scheduleRefresh() {
        // Each LiveData emission posts its own refresh, so several quick updates cause several
        // rebinds, each reading whatever value is current when it runs.
        new Handler(Looper.getMainLooper()).postDelayed(
            this::refreshPermissions, 20);
    }

    private void refreshPermissions() {
        bindPermissionGroups();
    }

    private void bindPermissionGroups() {
        ValueTrackingLiveData<Map<String, List<PermissionGroup>>> live
                = viewModel.getPermissionsLiveData();
        // Nothing is bound, not even the special access entry, until the LiveData has received a
        // value. A value that was set to null still reaches the special access wiring below.
        if (!live.isValueSet()) {
            return;
        }
        if (live.getValue() != null) {
            Set<String> keys = live.getValue().keySet();
            for (String k: keys) {
                List<PermissionGroup> group = live.getValue().get(k);
                // The category is only checked for presence. Group entries are then looked up by
                // label across the whole screen, not inside this category.
                COUIPreferenceCategory category = (COUIPreferenceCategory) findPreference(k);
                if (category == null) {
                    Log.w("AllPermissionsAllAppsFragment", "not found group key: " + k);
                    continue;
                }
                for (PermissionGroup g: group) {
                    final HighLightJumpPreference p =
                            (HighLightJumpPreference) findPreference(g.label);
                    if (p == null) {
                        Log.w("AllPermissionsAllAppsFragment", "not found perm key: " + g.label);
                        continue;
                    }
                    // The summary comes from the view model's count for the group's flags, so it
                    // is refreshed on every rebind.
                    p.setSummary(viewModel.getPermissionCount(g.flags));
                    p.setOnPreferenceClickListener(preference -> onPermissionItemClick(p, preference));
                }
            }
        }
        // This entry is wired on every rebind, whether or not the map value is null.
        final HighLightJumpPreference p =
                (HighLightJumpPreference) findPreference("special_access_entry");
        if (p != null) {
            p.setOnPreferenceClickListener(preference -> onSpecialAccessClick(p, preference));
        }
    }
}

/*
 * Shows every permission group for the one package passed in the fragment arguments. onCreate
 * reads the package name, decides whether the special access section appears, and closes the
 * activity when no name was given. Otherwise an AppPermissionViewModel built for that package
 * supplies a map of group lists, which showPermissionGroups turns into categories of jump entries
 * with titles, status text and click handlers. The view model's intercept service is bound in
 * onResume and unbound in onPause. A click on the notifications group opens notification settings.
 * A click on any other group only records an event.
 */
package app.permission.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.ViewModelProvider;
import androidx.preference.Preference;

import pritenix.FeatureFlags;
import app.permission.data.BasePermissionGroup;
import app.permission.util.PermissionSpecialAccessUtils;
import app.permission5.AppPermissionViewModel;
import app.jaltalor.PermissionConstants;
import app.jaltalor.RomPermissionHelper;
import app.util.ScreenUtils;

import com.coui.appcompat.preference.COUIJumpPreference;
import com.coui.appcompat.preference.COUIPreference;
import com.coui.appcompat.preference.COUIPreferenceCategory;

import permission.control.EventRecorder;
import permission.control.PackageInfoUtils;
import permission.control.PermissionIntentUtils;
import permission.control.SatellitePermissionUtils;

import java.util.ArrayList;
import java.util.Map;

import ui.preference.AbstractPreferenceFragment;
import com.oplus.securitypermission.R;

public class AppAllPermissionsFragment extends AbstractPreferenceFragment {
    private Context context;

    private String packageName;
    private AppPermissionViewModel viewModel;
    /**
     * Stays false unless onCreate finds a non-zero uid and one of the two checks passes; it
     * decides the special_access category's visibility.
     */
    private boolean showSpecialAccess = false;

    @SuppressLint("MissingPermission")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getContext();
        Bundle bundle = getArguments();
        if (bundle != null) {
            packageName = bundle.getString("packageName");
            int uid = PackageInfoUtils.getUid(this.context, packageName);
            // A uid of 0 skips both checks, leaving the special access section hidden.
            if (uid != 0) {
                showSpecialAccess = PermissionSpecialAccessUtils
                        .hasSpecialAccess(this.context, packageName, uid) ||
                        RomPermissionHelper.getInstance(this.context)
                                .isRomRestricted(packageName, uid);
            }
        }
        // Also covers missing arguments. The early return leaves viewModel null, which is why
        // onResume and onPause check it.
        if (TextUtils.isEmpty(packageName)) {
            getActivity().finish();
            return;
        }
        AppPermissionViewModel.Factory factory
                = new AppPermissionViewModel.Factory(getContext().getApplicationContext(), packageName);
        viewModel = new ViewModelProvider(this, factory).get(AppPermissionViewModel.class);
        viewModel.getPermissionGroups().observe(this, this::showPermissionGroups);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (viewModel != null) {
            viewModel.bindInterceptService();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (viewModel != null) {
            viewModel.unbindInterceptService();
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.app_all_permissions);
    }

    private boolean onPermissionItemClick(BasePermissionGroup group, Preference preference) {
        return handlePermissionClick(group);
    }

    private boolean onSpecialAccessEntryClick(Preference preference) {
        return PermissionIntentUtils.openSpecialAccessSettings(getActivity(), packageName, getActivity().getUser());
    }

    private boolean handlePermissionClick(BasePermissionGroup group) {
        // Returns false, meaning not handled, when the activity is gone, the group is null, or
        // ScreenUtils reports a rapid click.
        if (getActivity() == null || group == null || ScreenUtils.isRapidClick()) {
            return false;
        }
        final String groupName = group.groupName;
        // Notifications go to the system notification settings for this package and user. Every
        // other group only records the click, and both paths return true.
        if (TextUtils.equals(groupName, "android.permission-group.NOTIFICATIONS")) {
            PermissionIntentUtils.openNotificationSettings(getActivity(), packageName, getActivity().getUser());
            return true;
        }
        EventRecorder.recordPermissionClick(getActivity(), packageName, groupName, getActivity().getUser());
        return true;
    }

    private void showPermissionGroups(Map<String, ArrayList<BasePermissionGroup>> value) {
        // The map can arrive before the preference screen exists; in that case the update is
        // dropped.
        if (getPreferenceScreen() == null) {
            return;
        }
        if (getActivity() == null || value == null) {
            Log.w("AppAllPermissionsFragment", "value is null");
            return;
        }
        // Declared outside the loop, so once it is switched to the user 0 context for the
        // satellite category, later groups in the same pass also use that context.
        Context pkgContext = context;
        for (String group : value.keySet()) {
            ArrayList<BasePermissionGroup> list = value.get(group);
            COUIPreferenceCategory category = (COUIPreferenceCategory) findPreference(group);
            if (category == null) {
                Log.w("AppAllPermissionsFragment", "not found category: " + group);
                continue;
            }
            if (FeatureFlags.PermissionSwitchRegistry
                    .getSwitch("satellite_sms")
                    .isEnabled(context) &&
                    group.equals("android.permission-group.SATELLITE_SMS")) {
                // When the context's user id is 999, the label is read through a context for user
                // 0 instead.
                if (context.getUserId() == 999) {
                    pkgContext = PermissionIntentUtils.getUserContext(context, UserHandle.of(0));
                }
                category.setTitle(PermissionIntentUtils.getPermissionLabel(pkgContext,
                        "android.permission-group.SATELLITE_SMS"));
            }
            // A category that is found is made visible even when its list is empty.
            category.setVisible(true);
            for (BasePermissionGroup g : list) {
                // The key is the lower-cased group name. An existing entry is reused, so repeated
                // emissions update titles instead of adding duplicates.
                String key = g.groupName.toLowerCase();
                COUIPreference p = (COUIPreference) findPreference(key);
                if (p == null) {
                    p = new COUIJumpPreference(requireContext());
                    category.addPreference(p);
                    p.setKey(key);
                }
                String label = PermissionConstants.getPermissionLabel(getActivity(), g.groupName);
                // Label order: the PermissionConstants label first, then the resource string when
                // that label is empty and a resource id is mapped. The satellite label is used
                // only when the first branch did not apply, which means the label was non-empty or
                // no id was mapped.
                if (TextUtils.isEmpty(label) &&
                        PermissionIntentUtils.permissionGroupResIds.containsKey(g.groupName)) {
                    label = getString(PermissionIntentUtils.permissionGroupResIds.get(g.groupName));
                } else if (FeatureFlags.PermissionSwitchRegistry
                        .getSwitch("satellite_sms")
                        .isEnabled(context) &&
                        SatellitePermissionUtils.isSatelliteSmsPermission(g.groupName)) {
                    label = String.valueOf(PermissionIntentUtils.getPermissionLabel(
                            pkgContext, g.groupName));
                }
                // An empty label is only logged and is still set as the title.
                if (TextUtils.isEmpty(label)) {
                    Log.w("AppAllPermissionsFragment", "not found permission label for permission: " + g.groupName);
                }
                p.setTitle(label);
                p.Y0(getString(g.getTextResId()));
                p.setOnPreferenceClickListener(preference -> onPermissionItemClick(g, preference));
            }
        }
        // The special access entry is expected whenever its category exists; it opens special
        // access settings for this package and the activity's user.
        COUIPreferenceCategory category = (COUIPreferenceCategory) findPreference("special_access");
        if (category != null) {
            category.setVisible(showSpecialAccess);
            Preference special = findPreference("special_access_entry");
            special.setOnPreferenceClickListener(this::onSpecialAccessEntryClick);
        }
    }
}

/*
 * Shows one permission or permission group for one app as a page of radio options and lets the
 * user change it. onCreate reads the package, permission and user from the arguments and picks one
 * data source: an acceleration helper, a view model whose observed maps feed updateUiFromGroupMap,
 * or a groups model whose listener and onResume refresh feed updateUiFromMap, while the clipboard
 * permission reads and writes a mode in PermissionCache. The update methods add option preferences
 * to messageCategory once per key and on each refresh only reset their checked state. Option
 * clicks turn the option's index and the group's flags into a request on the active model, or show
 * a dialog that can lift control while isRestricted is set.
 */
package com.valberen.securitypermission.permission.ui.handheld;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.Preference;
import androidx.recyclerview.widget.RecyclerView;

import com.coui.appcompat.preference.COUIMarkPreference;
import com.coui.appcompat.preference.COUIPreferenceCategory;
import com.coui.appcompat.preference.COUISwitchPreference;
import com.oplus.multiapp.OplusMultiAppManager;

import permission3.AccelerationHelper;
import permission3.AccelerationPermissionUtils2;
import app.util.AppIconUtils;
import app.util.ScreenUtils;
import app.jaltalor.PermissionConstants;
import app.blockrecord.ControlledAppInfoManager;
import app.permission.data.BasePermissionGroup;
import ui.dialog.AlertDialogBuilder;
import pritenix.FeatureFlags;
import app.permission5.AppPermissionGroupsModel;
import app.permission5.AppPermissionViewModel;
import app.permission4.PermissionCache;
import app.permission4.PermissionTables;
import app.permission4.PrivacyProtectUtils;
import app.util.PackageUtils;
import permission.control.PackageInfoUtils;
import permission.control.PermissionIntentUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import com.oplus.securitypermission.R;

public class AppPermissionFragment extends SettingsWithLargeHeader {

    private static final String TAG = "AppPermissionFragment";
    private static final String EMPTY_STRING = "";
    /**
     * Titles of the clipboard radio options. optionValues is parallel to this array: the option at
     * index i has key String.valueOf(i), this title and the mode optionValues[i].
     */
    private static final int[] optionIds = new int[]{
            R.string.option_allow,
            R.string.option_deny
    };
    /**
     * Clipboard mode written to PermissionCache for each option in optionIds, by the same index;
     * an option is shown checked when the cached mode equals its value here.
     */
    private static final int[] optionValues = new int[]{
            0,
            5
    };
    /**
     * Set only in single-permission mode. Both this and permissionRepository stay null in
     * acceleration mode, so each use is null-checked.
     */
    private AppPermissionViewModel appViewModel;
    /**
     * Set only in group mode. It drives updateUiFromMap and applyEcmChoice, and its intercept
     * service is bound and unbound with the resume and pause lifecycle.
     */
    private AppPermissionGroupsModel permissionRepository;
    private String packageName;
    private String permissionName;
    private String groupLabel;
    private String appLabel;
    private Drawable appIcon;
    private UserHandle user;
    private COUIPreferenceCategory messageCategory;
    private COUIPreferenceCategory privacyCategory;
    private COUISwitchPreference privacySwitch;
    private AlertDialog restrictedDialog;
    private ActivityResultLauncher<Intent> settingsLauncher;
    /**
     * Key of the option that updateUiFromMap disabled because ECM applies; settingsLauncher's
     * result and onResume look it up to enable that option again.
     */
    private String restrictedPreferenceKey = EMPTY_STRING;
    /**
     * Set from isInAllowList on the active model in onResume and after lifting control; while
     * true, option clicks and the privacy switch show restrictedDialog instead of applying the
     * change.
     */
    private boolean isRestricted = false;
    private AccelerationHelper accelerationHelper;
    /**
     * Recomputed on each updateUiFromMap call from the ecm_control switch and the
     * restricted-setting check for this app and permission; it decides whether choosing state 1
     * opens the ECM dialog.
     */
    private boolean isEcmEnabled = false;
    /**
     * True when no group name was passed and the single permission name extra is used instead.
     */
    private boolean isSinglePermission;

    public AppPermissionFragment() {
        // The launcher is registered in the constructor because AndroidX only accepts
        // registerForActivityResult before the fragment is created. The callback enables the
        // ECM-disabled option again only when the returned intent carries RESULT_OK in its
        // RETURN_RESULT extra; a missing extra counts as RESULT_CANCELED and leaves the option
        // disabled.
        settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getData() != null) {
                int setResult = result.getData().getIntExtra("android.intent.extra.RETURN_RESULT",
                        Activity.RESULT_CANCELED);
                if (setResult == Activity.RESULT_OK) {
                    // The key comes from the last updateUiFromMap pass that disabled an option
                    // under ECM.
                    ClickableDisabledPreference preference =
                            (ClickableDisabledPreference) messageCategory.findPreference(restrictedPreferenceKey);
                    if (preference != null) {
                        preference.setDisabled(false);
                    }
                }
            } else {
                Log.e(TAG, "onActivityResult: authentication failed.");
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The group name extra takes precedence; only when it is absent is the single permission
        // name read and isSinglePermission set.
        packageName = getArguments().getString(Intent.EXTRA_PACKAGE_NAME);
        permissionName = getArguments().getString("android.intent.extra.PERMISSION_GROUP_NAME");
        if (permissionName == null) {
            permissionName = getArguments().getString("android.intent.extra.PERMISSION_NAME");
            isSinglePermission = true;
        }
        // A missing user extra throws here, so callers must always pass EXTRA_USER.
        user = Objects.requireNonNull(getArguments().getParcelable(Intent.EXTRA_USER));

        final int userId = user.getIdentifier();
        // 999 is the multi-app (cloned app) user
        if (userId == 999) {
            appLabel = OplusMultiAppManager.getInstance().getMultiAppAlias(packageName);
        } else {
            appLabel = PackageUtils.getAppLabel(getContext(), packageName);
        }
        // Label lookup order: a known group resource first, then the acceleration group's own
        // label, then a label for the raw permission name.
        if (PermissionIntentUtils.permissionGroupResIds.containsKey(permissionName)) {
            groupLabel = getString(PermissionIntentUtils.permissionGroupResIds.get(permissionName).intValue());
        } else if ("com.oplus.permission-group.ACCELERATION"
                .equals(permissionName)) {
            groupLabel = AccelerationPermissionUtils2.getAccelerationGroupLabel(context);
        } else {
            groupLabel = PermissionConstants.getPermissionLabel(getContext(), permissionName);
        }
        appIcon = AppIconUtils.getAppIcon(getContext(), packageName);

        // The acceleration check comes first, so the acceleration group uses the helper even when
        // it arrived as a single permission name.
        if ("com.oplus.permission-group.ACCELERATION".equals(permissionName)) {
            accelerationHelper = new AccelerationHelper(context, packageName);
        } else if (isSinglePermission) {
            // using single permission
            AppPermissionViewModel.Factory factory = new AppPermissionViewModel.Factory(getActivity().getApplication(), packageName);
            appViewModel = new ViewModelProvider(this, factory).get(AppPermissionViewModel.class);

            // Shortcut pinning observes its own group map. Clipboard gets no observer at all,
            // because onResume builds its options from PermissionCache instead.
            if (TextUtils.equals("oplus.permission.PIN_SHORTCUT", permissionName)) {
                appViewModel.getPinShortcutGroups().observe(this, this::updateUiFromGroupMap);
            } else if (!TextUtils.equals("oplus.permission.READ_CLIPBOARD", permissionName)) {
                appViewModel.getPermissionGroups().observe(this, this::updateUiFromGroupMap);
            }
        } else {
            permissionRepository = new AppPermissionGroupsModel(getContext(), packageName);
            // No data is loaded here; the first refresh happens in onResume after the intercept
            // service is bound.
            permissionRepository.setListener(this::updateUiFromMap);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Runs again here because appIcon and appLabel are set in onCreate only after
        // super.onCreate returns, so the header set up in onCreatePreferences may still lack them.
        resetHeader();
        messageCategory = (COUIPreferenceCategory) findPreference("permission_message");
        // Message title resolution: group label resource, then group resource, then summary
        // resource, each tried only while the result is still 0. The acceleration and write-only
        // calendar rules then override whatever was found, and if the final id is 0 the category
        // title is left as defined in the XML.
        int messageId = PermissionIntentUtils.getGroupLabelResId(permissionName);
        if (messageId == 0) {
            messageId = PermissionIntentUtils.getGroupResId(permissionName);
        }
        if (messageId == 0) {
            messageId = PermissionIntentUtils.getSummaryResId(permissionName);
        }
        if ("com.oplus.permission-group.ACCELERATION".equals(permissionName)) {
            messageId = AccelerationPermissionUtils2.getGroupSummaryRes(permissionName);
        }
        if (FeatureFlags.PermissionSwitchRegistry.getSwitch("write_calendar_only").isEnabled(getContext())
                && TextUtils.equals("android.permission-group.CALENDAR", permissionName)) {
            messageId = R.string.permission_desc_calendar_write_only;
        }
        if (messageId != 0) {
            messageCategory.setTitle(getText(messageId));
        }
        privacyCategory = (COUIPreferenceCategory) findPreference("privacy_protect");
        privacySwitch = (COUISwitchPreference) findPreference("privacy_protect_switch");
        // Hidden until an update method finds the group's isRestricted flag set; nothing here
        // hides it again on a later refresh.
        privacyCategory.setVisible(false);
        // show the permission label as this page's title
        String title = getPreferenceManager().getContext().getString(R.string.app_permission_title, groupLabel);
        getActivity().setTitle(title);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (permissionRepository != null) {
            // Paired with bindInterceptService in onResume, so the service is bound only while the
            // page is resumed.
            permissionRepository.unbindInterceptService();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (permissionRepository != null) {
            // The service is bound before the allow-list check and record refresh, which run on
            // the groups model right after.
            permissionRepository.bindInterceptService();
            isRestricted = permissionRepository.isInAllowList(permissionName);
            // The refresh result is applied straight away, so the options reflect changes made
            // while the page was paused.
            Map<String, BasePermissionGroup> data = permissionRepository.refreshPermissionRecords();
            updateUiFromMap(data);
        }

        if (appViewModel != null) {
            // In single-permission mode only the flag is refreshed here; the options themselves
            // update through the observed LiveData.
            isRestricted = appViewModel.isInAllowList(permissionName);
        }

        if (TextUtils.equals("oplus.permission.READ_CLIPBOARD", permissionName)) {
            updateClipboardOptions();
        }

        if (accelerationHelper != null) {
            accelerationHelper.populateOptions(messageCategory);
        }

        // Runs after the UI update above, so an option that updateUiFromMap just disabled for ECM
        // is enabled again when the restricted-setting check no longer holds for this app.
        if (!PackageInfoUtils.isRestrictedSetting(user, context, packageName, permissionName)) {
            ClickableDisabledPreference preference = (ClickableDisabledPreference) messageCategory.findPreference(restrictedPreferenceKey);
            if (preference != null) {
                preference.setDisabled(false);
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        addPreferencesFromResource(R.xml.app_permission);
        resetHeader();
    }

    @Override
    public RecyclerView onCreateRecyclerView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        RecyclerView recyclerView = super.onCreateRecyclerView(inflater, parent, savedInstanceState);
        // Padding is cleared so the list starts flush with the header and screen edges.
        recyclerView.setPadding(0, 0, 0, 0);
        return recyclerView;
    }

    private void resetHeader() {
        setHeaderData(null, appIcon, appLabel, null);
        noSensorPrivacyPreference.setVisible(false);
        permissionTabsPreference.setVisible(false);
    }

    /**
     * Decides whether option optionId should be checked for the group's current state text. Known
     * state texts map to one option, and state_allowed_by_default also maps to option_allow; for
     * example, state_denied checks only option_deny. Any other state is checked only when the
     * option id equals the state id itself.
     */
    private boolean isOptionChecked(int textResId, int optionId) {
        boolean isChecked = false;
        switch (textResId) {
            case R.string.state_allowed:
            case R.string.state_allowed_by_default:
                isChecked = optionId == R.string.option_allow;
                break;
            case R.string.state_allowed_all_the_time:
                isChecked = optionId == R.string.option_allow_all_the_time;
                break;
            case R.string.state_allowed_while_in_use:
                isChecked = optionId == R.string.option_allow_while_in_use;
                break;
            case R.string.state_denied:
                isChecked = optionId == R.string.option_deny;
                break;
            default:
                isChecked = textResId == optionId;
        }
        return isChecked;
    }

    /**
     * Click handler for a clipboard option. The preference key is the option's index, so key "1"
     * selects optionValues[1], which is 5.
     */
    private boolean onClipboardOptionChanged(int uid, Preference preference) {
        COUIMarkPreference radioPreference = (COUIMarkPreference) preference;
        int index = Integer.parseInt(preference.getKey());
        // The uid comes from when the option was created, while the mode is read fresh on each
        // click.
        int optionValue = PermissionCache.getInstance().getMode(getActivity(), packageName, uid);
        int permission = optionValues[index];
        // Clicking the option that is already active keeps it checked rather than letting the
        // click clear it.
        if (optionValue == permission) {
            radioPreference.setChecked(true);
        } else {
            if (appViewModel != null && isRestricted) {
                // Undoes the toggle the click caused, so the mark stays on the option that matches
                // the stored mode while the restricted dialog is shown.
                radioPreference.setChecked(!radioPreference.isChecked());
                showRestrictedDialog(R.string.app_restricted_message_clipboard);
                return false;
            }
            // Example: cached mode 0 and the user taps key "1", so mode 5 is written and
            // updateClipboardOptions then checks only option "1".
            PermissionCache.getInstance().setMode(getActivity(), packageName,
                    permission);
            updateClipboardOptions();
        }
        return true;
    }

    /**
     * Change listener for options built by updateUiFromMap. It returns false on every path, so the
     * preference never takes newValue itself; tapping an already-checked option does nothing, and
     * the checked marks are reset by isOptionChecked on the next updateUiFromMap pass.
     */
    private boolean onEcmOptionClicked(
            BasePermissionGroup group, int index,
            Preference preference, Object newValue) {
        // if restricted, only show the restricted dialog.
        if (isRestricted) {
            showRestrictedDialog(R.string.app_restricted_message_option);
            return false;
        }
        ClickableDisabledPreference radioPreference = (ClickableDisabledPreference) preference;
        boolean isChecked = radioPreference.isChecked();
        if (!isChecked) {
            applyEcmChoice(group, index);
        }
        return false;
    }

    /**
     * Privacy switch listener for group mode. It blocks while isRestricted is set and, otherwise,
     * stores the new Boolean state under the short permission name and returns true so the switch
     * keeps the new value.
     */
    private boolean onPrivacyProtectChanged(String prop, Preference preference,
                                            Object newValue) {
        if (isRestricted) {
            showRestrictedDialog(R.string.app_restricted_message_privacy);
            return false;
        }
        PrivacyProtectUtils.updatePermissionState(requireActivity(), prop, packageName, (Boolean) newValue);
        return true;
    }

    /**
     * Turns the tapped option's index into a request on the groups model. The branch is chosen by
     * group flags in a fixed order: user-set first, then runtime support plus the group flag, then
     * legacy, then write-only calendar, and then the default. The same index maps to different
     * states in each branch; for example, a user-set non-system group tapping index 1 requests
     * state 5 when isGroupFlagged is true and 10 otherwise. Indices outside a branch's cases do
     * nothing.
     */
    private void applyEcmChoice(BasePermissionGroup group, int index) {
        // Returns at once without a groups model, so this has no effect in single-permission or
        // acceleration mode.
        if (group == null || permissionRepository == null) {
            return;
        }
        final String groupName = group.groupName;
        final FragmentActivity activity = getActivity();
        if (group.isUserSet) {
            if (group.isSystemApp) {
                // A user-set system group has four options; only index 0 passes true as the second
                // argument, while indices 2 and 3 both fall back to state 10 unless the group is
                // flagged.
                switch (index) {
                    case 0:
                        permissionRepository.requestChange(
                                groupName, true, 10,
                                activity);
                        break;
                    case 1:
                        permissionRepository.requestChange(
                                groupName, false, 9,
                                activity);
                        break;
                    case 2:
                        if (permissionRepository.isGroupFlagged(groupName)) {
                            permissionRepository.requestChange(
                                    groupName, false, 5,
                                    activity);
                        } else {
                            permissionRepository.requestChange(
                                    groupName, false, 10,
                                    activity);
                        }
                        break;
                    case 3:
                        permissionRepository.requestChange(
                                groupName, false, 10,
                                activity);
                        break;
                    default:
                        break;
                }
            } else {
                switch (index) {
                    case 0:
                        permissionRepository.requestChange(groupName, false,
                                9, activity);
                        break;
                    case 1:
                        if (permissionRepository.isGroupFlagged(groupName)) {
                            permissionRepository.requestChange(
                                    groupName, false, 5,
                                    activity);
                        } else {
                            permissionRepository.requestChange(
                                    groupName, false, 10,
                                    activity);
                        }
                        break;
                    case 2:
                        permissionRepository.requestChange(groupName, false,
                                10, activity);
                        break;
                    default:
                        break;
                }
            }
        } else if (permissionRepository.isRuntimePermissionsSupported() &&
                permissionRepository.isGroupFlagged(groupName)) {
            // Reached only when the group is not user-set and the model reports runtime permission
            // support together with the group flag.
            switch (index) {
                case 0:
                    permissionRepository.requestChange(groupName, false,
                            9, activity);
                    break;
                case 1:
                    permissionRepository.requestChange(groupName, false,
                            5, activity);
                    break;
                case 2:
                    permissionRepository.requestChange(groupName, false,
                            10, activity);
                    break;
                default:
                    break;
            }
        } else if (group.isLegacy) {
            // A flagged legacy group has three options, and an unflagged one has only two, so
            // index 1 means state 5 in the first case and state 10 in the second.
            if (permissionRepository.isGroupFlagged(groupName)) {
                switch (index) {
                    case 0:
                        permissionRepository.requestChange(
                                groupName, false, 9,
                                activity);
                        break;
                    case 1:
                        permissionRepository.requestChange(
                                groupName, false, 5,
                                activity);
                        break;
                    case 2:
                        permissionRepository.requestChange(
                                groupName, false, 10,
                                activity);
                        break;
                    default:
                        break;
                }
            } else {
                switch (index) {
                    case 0:
                        permissionRepository.requestChange(
                                groupName, false, 9,
                                activity);
                        break;
                    case 1:
                        permissionRepository.requestChange(
                                groupName, false, 10,
                                activity);
                        break;
                    default:
                        break;
                }
            }
        } else if (group.hasCalendarWriteOnly) {
            // The write-only calendar group uses requestChangeInternal with an extra boolean:
            // index 0 passes true and index 1 passes false, both with state 1, while index 2
            // passes false with state 10.
            switch (index) {
                case 0:
                    permissionRepository.requestChangeInternal(
                            groupName, false, true, 1,
                            activity);
                    break;
                case 1:
                    permissionRepository.requestChangeInternal(
                            groupName, false, false, 1,
                            activity);
                    break;
                case 2:
                    permissionRepository.requestChangeInternal(groupName, false, false,
                            10, activity);
                    break;
                default:
                    break;
            }
        } else {
            // Default two-option case: index 0 requests state 1 and any other index requests 10.
            int newState = index == 0
                    ? 1
                    : 10;
            // When ECM applies and state 1 was chosen, no change is requested here. The system ECM
            // dialog is opened with the package, uid and permission name, and on RESULT_OK
            // settingsLauncher's callback enables the disabled option again.
            if (isEcmEnabled && newState == 1) {
                int uid = PackageInfoUtils.getUid(getActivity(), packageName);
                Intent intent = new Intent("android.app.ecm.action.SHOW_ECM_RESTRICTED_SETTING_DIALOG")
                        .putExtra(Intent.EXTRA_PACKAGE_NAME, packageName)
                        .putExtra(Intent.EXTRA_UID, uid)
                        .putExtra(Intent.EXTRA_SUBJECT, permissionName);
                // Skipped for rapid repeated clicks, so a double tap does not launch the dialog
                // twice.
                if (!ScreenUtils.isRapidClick()) {
                    settingsLauncher.launch(intent);
                }
            } else {
                permissionRepository.requestChange(
                        groupName, false, newState, activity);
            }
        }
    }

    /**
     * Privacy switch listener for single-permission mode. Unlike onPrivacyProtectChanged, it does
     * not check isRestricted before storing the new state.
     */
    private boolean onPrivacyProtectToggled(String prop, Preference preference,
                                            Object newValue) {
        PrivacyProtectUtils.updatePermissionState(requireActivity(), prop, packageName, (Boolean) newValue);
        return true;
    }

    /**
     * View-model counterpart of applyEcmChoice. It uses hasSharedUser where that method asks the
     * model for isGroupFlagged, and it has no runtime-support, calendar or ECM branch. Example: a
     * user-set system group tapping index 2 requests state 5 if the group has a shared user and 10
     * otherwise.
     */
    private void applyGroupChoice(BasePermissionGroup group, int index) {
        FragmentActivity activity = getActivity();
        // Returns without effect once the fragment is detached or when no group was captured.
        if (activity == null || group == null) {
            return;
        }
        if (group.isUserSet) {
            if (group.isSystemApp) {
                switch (index) {
                    case 0:
                        appViewModel.requestChange(
                                group.groupName, true, 10, activity);
                        break;
                    case 1:
                        appViewModel.requestChange(
                                group.groupName, false, 9, activity);
                        break;
                    case 2:
                        if (group.hasSharedUser) {
                            appViewModel.requestChange(group.groupName, false,
                                    5, activity);
                        } else {
                            appViewModel.requestChange(group.groupName, false,
                                    10, activity);
                        }
                        break;
                    case 3:
                        appViewModel.requestChange(
                                group.groupName, false, 10, activity);
                        break;
                    default:
                        break;
                }
            } else {
                switch (index) {
                    case 0:
                        appViewModel.requestChange(
                                group.groupName, false, 9, activity);
                        break;
                    case 1:
                        if (group.hasSharedUser) {
                            appViewModel.requestChange(group.groupName, false,
                                    5, activity);
                        } else {
                            appViewModel.requestChange(group.groupName, false,
                                    10, activity);
                        }
                        break;
                    case 2:
                        appViewModel.requestChange(
                                group.groupName, false, 10, activity);
                        break;
                    default:
                        break;
                }
            }
        } else if (group.isSystemApp && group.hasSharedUser) {
            switch (index) {
                case 0:
                    appViewModel.requestChange(
                            group.groupName, false, 9, activity);
                    break;
                case 1:
                    appViewModel.requestChange(
                            group.groupName, false, 5, activity);
                    break;
                case 2:
                    appViewModel.requestChange(
                            group.groupName, false, 10, activity);
                    break;
                default:
                    break;
            }
        } else if (group.isLegacy) {
            // Legacy groups get three options with a shared user and two without, so index 1 means
            // state 5 or 10 depending on hasSharedUser.
            if (group.hasSharedUser) {
                switch (index) {
                    case 0:
                        appViewModel.requestChange(
                                group.groupName, false, 9, activity);
                        break;
                    case 1:
                        appViewModel.requestChange(
                                group.groupName, false, 5, activity);
                        break;
                    case 2:
                        appViewModel.requestChange(
                                group.groupName, false, 10, activity);
                        break;
                    default:
                        break;
                }
            } else {
                switch (index) {
                    case 0:
                        appViewModel.requestChange(
                                group.groupName, false, 9, activity);
                        break;
                    case 1:
                        appViewModel.requestChange(
                                group.groupName, false, 10, activity);
                        break;
                    default:
                        break;
                }
            }
        } else {
            // Default two-option case, as in applyEcmChoice but without the ECM dialog: index 0
            // requests state 1 and any other index 10.
            int newState = index == 0
                    ? 1
                    : 10;
            appViewModel.requestChange(
                    group.groupName, false, newState, getActivity());
        }
    }

    /**
     * Change listener for options built by updateUiFromGroupMap. Unlike onEcmOptionClicked, it
     * moves the check mark at once and does not consult isRestricted. It returns false so the
     * preference itself does not take newValue; tapping the already-checked option does nothing.
     */
    private boolean onGroupOptionClicked(
            BasePermissionGroup group, int index,
            Preference preference, Object newValue) {
        ClickableDisabledPreference radioPreference = (ClickableDisabledPreference) preference;
        boolean isChecked = radioPreference.isChecked();
        if (!isChecked) {
            updateRadioSelection(radioPreference);
            applyGroupChoice(group, index);
        }
        return false;
    }

    /**
     * A dialog already on screen is not stacked a second time. The dialog is built on the first
     * call, and later calls show that same instance again.
     */
    private void showRestrictedDialog(final int resId) {
        if (restrictedDialog != null && restrictedDialog.isShowing()) {
            return;
        }
        if (restrictedDialog == null) {
            restrictedDialog = new AlertDialogBuilder(context)
                    .setTitle(R.string.app_restricted_title)
                    .setMessage(resId)
                    .setPositiveButton(R.string.app_restricted_lift_control,
                            (dialog, which) -> {
                                // After control is lifted, isRestricted is read again from
                                // whichever model exists, with the groups model taking precedence,
                                // so the next click can go through without reopening the page.
                                ControlledAppInfoManager.liftControl(context, packageName);
                                if (permissionRepository != null) {
                                    isRestricted = permissionRepository.isInAllowList(permissionName);
                                } else if (appViewModel != null) {
                                    isRestricted = appViewModel.isInAllowList(permissionName);
                                }
                                dialog.dismiss();
                            })
                    .setNegativeButton(R.string.dialog_cancel,
                            (dialog, which) -> dialog.dismiss())
                    .show();
        } else {
            restrictedDialog.show();
        }
    }

    /**
     * Makes the options exclusive: the given preference is checked and every other option in
     * messageCategory is unchecked. Each child of the category is cast to
     * ClickableDisabledPreference.
     */
    private void updateRadioSelection(ClickableDisabledPreference preference) {
        if (preference == null) {
            return;
        }

        for (int i = 0; i < messageCategory.getPreferenceCount(); i++) {
            ClickableDisabledPreference option = (ClickableDisabledPreference) messageCategory.getPreference(i);
            if (option == preference) {
                option.setChecked(true);
            } else {
                option.setChecked(false);
            }
        }
    }

    private void updateClipboardOptions() {
        // A uid of 0 is treated as no result, and no options are built or updated.
        int uid = PackageInfoUtils.getUid(getActivity(), packageName);
        if (uid == 0) {
            return;
        }
        int optionValue = PermissionCache.getInstance().getMode(getActivity(), packageName, uid);
        // show privacy options as radio buttons.
        for (int i = 0; i < optionIds.length; i++) {
            String key = String.valueOf(i);
            COUIMarkPreference preference = (COUIMarkPreference) messageCategory.findPreference(key);
            if (preference == null) {
                preference = new COUIMarkPreference(context);
                preference.setPersistent(false);
                preference.setKey(key);
                preference.setTitle(optionIds[i]);
                // The listener keeps the uid from this first build; later refreshes reuse the
                // preference and keep that uid.
                preference.setOnPreferenceClickListener(clickedPreference ->
                        onClipboardOptionChanged(uid, clickedPreference));
                messageCategory.addPreference(preference);
            }
            preference.setChecked(optionValue == optionValues[i]);
        }
    }

    /**
     * Builds or refreshes the options for group mode from the groups model's map, keyed by group
     * name. It runs from the model's listener and from onResume, and it is a no-op once the
     * fragment is detached.
     */
    private void updateUiFromMap(Map<String, BasePermissionGroup> value) {
        if (getActivity() == null || value == null) {
            Log.w(TAG, "value is null");
            return;
        }

        // ECM applies only when its feature switch is on and the permission is a restricted
        // setting for this app, and it is recomputed on each refresh.
        isEcmEnabled = FeatureFlags.PermissionSwitchRegistry.getSwitch("ecm_control").
                isEnabled(context) && PackageInfoUtils.isRestrictedSetting(user, context, packageName, permissionName);
        // A map without an entry for permissionName, or an entry with no option ids, only logs a
        // warning, and the page keeps whatever options it already has.
        BasePermissionGroup uiData = value.get(permissionName);
        if (uiData == null || uiData.getResIds() == null) {
            Log.w(TAG, "uiData of" + permissionName + " is null");
            return;
        }
        // show privacy options as radio buttons.
        final int[] ids = uiData.getResIds();
        for (int i = 0; i < ids.length; i++) {
            int textId = ids[i];
            // The key is built from the option's text id, so a later refresh finds the same
            // preference and keeps the listener that was set at creation.
            String key = "key_" + textId;
            ClickableDisabledPreference preference =
                    (ClickableDisabledPreference) messageCategory.findPreference(key);
            if (preference == null) {
                preference = new ClickableDisabledPreference(context);
                preference.setPersistent(false);
                preference.setKey(key);
                preference.setTitle(textId);
                // Index and group are captured from the first build; a later refresh with a new
                // group object does not replace them in the listener.
                final int index = i;
                final BasePermissionGroup group = uiData;
                preference.setOnPreferenceChangeListener((pf, newVal) ->
                        onEcmOptionClicked(group, index, pf, newVal));
                messageCategory.addPreference(preference);
            }
            // Each refresh resets every option from the group's current state text through
            // isOptionChecked.
            preference.setChecked(isOptionChecked(uiData.getTextResId(), textId));
            // disable preference if user can't directly enable ECM
            if (isEcmEnabled && TextUtils.equals(preference.getTitle(), getString(R.string.option_allow))) {
                preference.setDisabled(true);
                restrictedPreferenceKey = key;
            }
        }

        // The privacy switch is shown and wired only for groups flagged isRestricted; its checked
        // state is read from the stored state for the permission's short name.
        if (uiData.isRestricted) {
            privacyCategory.setVisible(true);
            String label = PermissionTables.getShortNameForPermission(permissionName);
            privacySwitch.setSummary(PrivacyProtectUtils.createPrivacyLinkText(requireActivity()));
            privacySwitch.setOnPreferenceChangeListener((pf, newVal) -> onPrivacyProtectChanged(
                    label, pf, newVal));
            boolean isEnabled = PrivacyProtectUtils.hasPermissionState(context, label, packageName);
            privacySwitch.setChecked(isEnabled);
        }
    }

    /**
     * Single-permission counterpart of updateUiFromMap, fed by the observed LiveData. It takes the
     * first group in any list of the map whose name equals permissionName, builds options wired to
     * onGroupOptionClicked, and does no ECM handling.
     */
    private void updateUiFromGroupMap(
            Map<String, ArrayList<BasePermissionGroup>> value) {
        if (getActivity() == null || value == null) {
            Log.w(TAG, "value is null");
            return;
        }
        BasePermissionGroup uiData = null;
        for (ArrayList<BasePermissionGroup> groupArrayList: value.values()) {
            for (BasePermissionGroup group: groupArrayList) {
                // Leaves the inner loop on the first match; the check below then leaves the outer
                // loop, so later lists are not searched.
                if (permissionName.equals(group.groupName)) {
                    uiData = group;
                    break;
                }
            }
            if (uiData != null) {
                break;
            }
        }
        if (uiData == null || uiData.getResIds() == null) {
            Log.w(TAG, "uiData of" + permissionName + " is null");
            return;
        }
        // show privacy options as radio buttons.
        final int[] ids = uiData.getResIds();
        for (int i = 0; i < ids.length; i++) {
            int textId = ids[i];
            String key = "key_" + textId;
            ClickableDisabledPreference preference =
                    (ClickableDisabledPreference) messageCategory.findPreference(key);
            if (preference == null) {
                preference = new ClickableDisabledPreference(context);
                preference.setKey(key);
                preference.setTitle(textId);
                // Like the group-mode options, the listener keeps the index and group from the
                // first build of this key.
                final int index = i;
                final BasePermissionGroup group = uiData;
                preference.setOnPreferenceChangeListener((pf, newVal) ->
                        onGroupOptionClicked(group, index, pf, newVal));
                messageCategory.addPreference(preference);
            }
            // Resets the check marks on each emission, which also corrects a mark moved early by
            // updateRadioSelection if the requested change did not take effect.
            preference.setChecked(isOptionChecked(uiData.getTextResId(), textId));
        }

        if (uiData.isRestricted) {
            privacyCategory.setVisible(true);
            String label = PermissionTables.getShortNameForPermission(permissionName);
            privacySwitch.setSummary(PrivacyProtectUtils.createPrivacyLinkText(requireActivity()));
            // Here the switch is wired to onPrivacyProtectToggled, which changes the stored state
            // even while isRestricted is set.
            privacySwitch.setOnPreferenceChangeListener(
                    (pf, newVal) -> onPrivacyProtectToggled(label, pf, newVal));
            boolean isEnabled = PrivacyProtectUtils.hasPermissionState(context, label, packageName);
            privacySwitch.setChecked(isEnabled);
        }
    }
}

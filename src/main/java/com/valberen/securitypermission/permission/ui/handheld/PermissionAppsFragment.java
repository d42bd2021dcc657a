/*
 * Lists the apps that hold one permission group, split by chips that each show one permission
 * state, with search, an alphabetical index bar, a summary text and an optional blocking dialog.
 * onCreate reads the group from the arguments, gets the activity-scoped view model and observes
 * its live data. Each new permissions map schedules refreshPermissionList for the chip index
 * stored in viewModel.status, 20 ms later. That refresh rebuilds the rows under privacy_category
 * and refills the lists and map used by search and the index bar. It also syncs search results,
 * menu state and the summary, and may dismiss the dialog. typeIndexMap, filled by initTypeMap from
 * onViewCreated, must hold a chip's position before that chip can draw rows.
 */
package com.valberen.securitypermission.permission.ui.handheld;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import com.coui.appcompat.preference.COUIJumpPreference;
import com.coui.appcompat.preference.COUIPreferenceCategory;
import com.oplus.lockscreen.LockScreenInterceptUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import app.util.EmptyPage;
import app.util.ScreenUtils;
import pritenix.FeatureFlags;
import filter.PermissionFilterType;
import indexbar.AppListController;
import app.livedata.ValueTrackingLiveData;
import app.permission.data.AppPermissionGroup;
import app.permission.data.PermissionsState;
import model.AppEntry;
import app.permission.ui.PermissionSettingsFragment;
import app.search.SearchPreferenceFragment;
import app.pinyin.AppComparators;
import permission.control.AppNameUtils;
import permission.control.EventRecorder;
import permission.control.PermissionIntentUtils;
import permission.control.SatellitePermissionUtils;
import app.permission5.PermissionAppsViewModel;
import com.oplus.securitypermission.R;

public class PermissionAppsFragment extends PermissionSettingsFragment {
    /**
     * Scoped to the activity, so it outlives a recreated fragment. Its status field holds the
     * selected chip index, and it keeps the search list and row map across onSaveInstanceState.
     */
    private PermissionAppsViewModel viewModel;
    private String groupName = null;
    private CharSequence fragmentTitle = null;
    /**
     * Maps each filter type to its apps. Readers use its current value, and they read the TYPE_ALL
     * entry directly, so a non-null map is expected to carry it.
     */
    private ValueTrackingLiveData<Map<PermissionFilterType, List<AppPermissionGroup>>> permissionsLiveData = null;
    /**
     * Maps chip index to filter type. refreshPermissionList reads it by position through valueAt.
     * ArrayMap orders entries by hash code, and an Integer's hash is its value, so position i
     * holds the i-th smallest index.
     */
    private ArrayMap<Integer, PermissionFilterType> typeIndexMap = new ArrayMap<>();
    /**
     * Set in onAttach and cleared in onDetach. refreshPermissionList returns early while it is
     * null, even partway through building rows.
     */
    private PermissionAppsActivityNew activity = null;
    private COUIPreferenceCategory privacyCategory = null;
    private LiveData<PermissionsState> stateLiveData = null;
    private androidx.appcompat.app.AlertDialog dialog = null;
    private Handler handler = null;
    /**
     * Time attachDialog ran. dismissWhenLoaded uses it to hold the dialog for a minimum time.
     */
    private long dialogShowTime = 0;
    /**
     * Empty until the first refresh. After that, updateSummary recomputes it only for storage
     * groups.
     */
    private String summaryText = "";
    /**
     * Key of the last clicked app row, or "" if none was clicked. Refreshes use it to update that
     * app's row in the search results.
     */
    private String selectedPackage = "";
    /**
     * Package name to the row in the main list. Search results are built by copying rows looked up
     * here.
     */
    private Map<String, Preference> preferenceMap = null;

    /**
     * The top margin is 83 dp converted to pixels; at density 3.0 that is 249 px. The margin is
     * applied only when the parent uses LinearLayout params.
     */
    private void styleEmptyLayout(FrameLayout frameLayout) {
        ViewGroup.LayoutParams layoutParams = frameLayout.getLayoutParams();
        if (layoutParams instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) layoutParams).setMargins(0, (int) (getResources().getDisplayMetrics().density * 83.0f), 0, 0);
        }
        frameLayout.setLayoutParams(layoutParams);
        EmptyPage emptyPage = new EmptyPage.Builder(requireContext(), frameLayout).setImageResId(R.drawable.ic_apps_empty).setMessage(getContext().getString(R.string.permission_apps_empty)).build();
        if (emptyPage != null) {
            emptyPage.show();
        }
    }

    private boolean isSelectedPackage(AppPermissionGroup appPermissionGroup) {
        return appPermissionGroup.packageName.equals(this.selectedPackage);
    }

    /**
     * Consuming every event keeps taps and scrolls from reaching the list while setTouchBlocking
     * has this listener installed.
     */
    private static boolean blockTouch(View view, MotionEvent motionEvent) {
        return true;
    }

    /**
     * The delivered map is not used. After 20 ms the runnable re-reads the live data's value at
     * that moment and the chip index in viewModel.status.
     */
    private void refreshDelayed(Map<PermissionFilterType, List<AppPermissionGroup>> map) {
        this.handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                PermissionAppsFragment.this.reloadCurrentTypeDelayed();
            }
        }, 20L);
    }

    /**
     * Stops without changes when the activity or category is missing, the view is destroyed, or no
     * map has loaded. With typeIndexMap of size 3, index 1 rebuilds from valueAt(1), while index 3
     * fails the bounds test and logs "ui value null".
     */
    private void refreshPermissionList(int index) {
        COUIPreferenceCategory coUIPreferenceCategory = (COUIPreferenceCategory) findPreference("privacy_category");
        if (this.activity == null || coUIPreferenceCategory == null || isPaused()) {
            return;
        }
        Map<PermissionFilterType, List<AppPermissionGroup>> permissionMap = this.permissionsLiveData.getValue();
        if (permissionMap == null) {
            Log.w("PermissionAppsFragment", "value null, so return.");
            return;
        }
        if (this.typeIndexMap.size() - 1 >= index && this.typeIndexMap.valueAt(index) != null) {
            setLoadingState(false);
            // Removes every row except the one keyed large_header.
            clearPreferences(coUIPreferenceCategory);
            // This map is replaced only when the rows are rebuilt, so a call that bails out keeps
            // the previous search lookup.
            this.preferenceMap = new ArrayMap<>();
            // Sorting a copy leaves the list held in the live data in its original order.
            ArrayList arrayList = new ArrayList(permissionMap.get(this.typeIndexMap.valueAt(index)));
            Collections.sort(arrayList, AppComparators.BY_LABEL);
            // An empty chip gets one disabled placeholder row, and the loop below adds nothing.
            if (arrayList.size() == 0) {
                CommonEmptyPreference commonEmptyPreference = new CommonEmptyPreference(this.activity);
                commonEmptyPreference.setLayoutCallback(frameLayout -> styleEmptyLayout(frameLayout));
                commonEmptyPreference.setEnabled(false);
                coUIPreferenceCategory.addPreference(commonEmptyPreference);
            }
            List<AppEntry> list = this.allItems;
            if (list != null) {
                list.clear();
            }
            // After an app was opened and search results are showing, its result row is kept in
            // step. The row is removed if the app is no longer in this chip, otherwise its status
            // text is updated. If the removal leaves no results while a query is active, the empty
            // state is shown.
            if (!Objects.equals(this.selectedPackage, "")) {
                PreferenceGroup preferenceGroup = this.resultCategory;
                if (preferenceGroup != null && preferenceGroup.getPreferenceCount() > 0) {
                    Optional findFirst = arrayList.stream().filter(new Predicate() {
                        @Override
                        public final boolean test(Object obj) {
                            return PermissionAppsFragment.this.isSelectedPackage((AppPermissionGroup) obj);
                        }
                    }).findFirst();
                    if (this.resultCategory.findPreference(this.selectedPackage) != null) {
                        if (findFirst.isEmpty()) {
                            this.resultCategory.removePreferenceRecursively(this.selectedPackage);
                            if (this.resultCategory.getPreferenceCount() == 0 && hasSearchQuery()) {
                                showEmptyState();
                            }
                        } else {
                            ((COUIJumpPreference) this.resultCategory.findPreference(this.selectedPackage)).Y0(getString(((AppPermissionGroup) findFirst.get()).getTextResId()));
                        }
                    }
                }
            }
            ArrayList<AppEntry> arrayList2 = this.indexItems;
            if (arrayList2 != null) {
                arrayList2.clear();
            }
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                AppPermissionGroup appPermissionGroup = (AppPermissionGroup) it.next();
                this.indexItems.add(new AppEntry(appPermissionGroup.label, appPermissionGroup.packageName));
                // Checked on each pass. A detach midway returns here and skips the index bar,
                // menu, summary and dialog steps below.
                if (this.activity == null) {
                    return;
                }
                COUIJumpPreference coUIJumpPreference = new COUIJumpPreference(this.activity);
                // The package name key is what onAppPreferenceClick stores as selectedPackage and
                // what the search results look rows up by.
                coUIJumpPreference.setKey(appPermissionGroup.packageName);
                coUIJumpPreference.setTitle(appPermissionGroup.label);
                coUIJumpPreference.Y0(getString(appPermissionGroup.getTextResId()));
                coUIJumpPreference.setIcon(appPermissionGroup.icon);
                coUIJumpPreference.setPersistent(false);
                coUIJumpPreference.a1(true);
                coUIJumpPreference.setOnPreferenceClickListener(preference -> onAppPreferenceClick(preference));
                coUIPreferenceCategory.addPreference(coUIJumpPreference);
                this.allItems.add(new AppEntry(appPermissionGroup.label, appPermissionGroup.packageName));
                this.preferenceMap.put(appPermissionGroup.packageName, coUIJumpPreference);
            }
            AppListController appListController = this.appListController;
            if (appListController != null) {
                // The index bar gets this chip's entries, already sorted by label.
                appListController.setData(this.indexItems, this.recyclerView);
            }
            if (coUIPreferenceCategory.isVisible()) {
                // Menu state follows TYPE_ALL rather than the current chip, so search stays
                // available on a chip that has no apps.
                this.activity.setMenuItemEnabled(!permissionMap.get(PermissionFilterType.TYPE_ALL).isEmpty());
                MenuItem menuItem = this.searchMenuItem;
                if (menuItem != null) {
                    menuItem.setVisible(!permissionMap.get(PermissionFilterType.TYPE_ALL).isEmpty());
                }
            } else {
                this.activity.setMenuItemEnabled(false);
                MenuItem menuItem2 = this.searchMenuItem;
                if (menuItem2 != null) {
                    menuItem2.setVisible(false);
                }
            }
            updateSummary(permissionMap);
            dismissWhenLoaded(permissionMap);
            return;
        }
        Log.w("PermissionAppsFragment", "ui value null, so return.");
    }

    /**
     * Returning true marks the click as handled, so androidx runs no further click handling. A
     * click is refused, returning false, when there is no activity, the group name is empty, or
     * the click comes too soon after the last one.
     */
    private boolean onAppPreferenceClick(Preference preference) {
        if (getActivity() != null && !TextUtils.isEmpty(this.groupName) && !ScreenUtils.isRapidClick()) {
            this.selectedPackage = preference.getKey();
            EventRecorder.recordPermissionClick(getActivity(), preference.getKey(), this.groupName, getActivity().getUser());
            return true;
        }
        return false;
    }

    /**
     * Passing null removes the blocking listener and restores normal touches.
     */
    private void setTouchBlocking(boolean blocked) {
        View view = this.recyclerView;
        if (view != null) {
            view.setOnTouchListener(blocked ? new View.OnTouchListener() {
                @Override
                public final boolean onTouch(View view2, MotionEvent motionEvent) {
                    return PermissionAppsFragment.blockTouch(view2, motionEvent);
                }
            } : null);
        }
    }

    /**
     * Runs when no summary exists yet, or always for storage groups. In TYPE_ALL, a target SDK
     * below 29 sets hasLegacyApp and one from 29 to 32 sets hasPreTiramisuApp, and the scan stops
     * once both are set. For example, apps at 28 and 30 set both.
     */
    private void updateSummary(Map<PermissionFilterType, List<AppPermissionGroup>> map) {
        boolean hasPreTiramisuApp;
        boolean hasLegacyApp;
        if (this.summaryText.isEmpty() || AppNameUtils.storageGroups.contains(this.groupName)) {
            if (AppNameUtils.storageGroups.contains(this.groupName)) {
                Iterator<AppPermissionGroup> it = map.get(PermissionFilterType.TYPE_ALL).iterator();
                hasLegacyApp = false;
                hasPreTiramisuApp = false;
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    int targetSdk = it.next().targetSdk;
                    if (targetSdk < 29) {
                        hasLegacyApp = true;
                    } else if (targetSdk < 33) {
                        hasPreTiramisuApp = true;
                    }
                    if (hasLegacyApp && hasPreTiramisuApp) {
                        break;
                    }
                }
            } else {
                hasPreTiramisuApp = false;
                hasLegacyApp = false;
            }
            String defaultSummary = getString(R.string.permission_apps_summary);
            int groupIndex = -1;
            String str = defaultSummary;
            // groupName is non-null here, because onCreate returns before registering the
            // observers when it is null.
            switch (this.groupName) {
                case "android.permission-group.READ_MEDIA_AURAL":
                    groupIndex = 2;
                    break;
                case "android.permission-group.LOCK_SCREEN":
                    groupIndex = 3;
                    break;
                case "com.oplus.permission-group.ACCELERATION":
                    groupIndex = 1;
                    break;
                case "android.permission-group.READ_MEDIA_VISUAL":
                    groupIndex = 0;
                    break;
            }
            // Groups not listed above keep groupIndex -1 and the default summary.
            switch (groupIndex) {
                case 0:
                    str = buildVisualSummary(hasLegacyApp, hasPreTiramisuApp);
                    break;
                case 1:
                    str = getString(R.string.permission_apps_summary_acceleration);
                    break;
                case 2:
                    str = buildAuralSummary(hasLegacyApp, hasPreTiramisuApp);
                    break;
                case 3:
                    str = getString(R.string.permission_apps_summary_lock_screen);
                    break;
            }
            this.summaryText = str;
        }
    }

    /**
     * Returns filter type to chip label. ALL and DENIED are always present; LOCATION, for example,
     * adds ALLOW ("all the time") and FOREGROUND_ONLY. CAMERA, MICROPHONE and PIN_SHORTCUT get no
     * ALLOW entry. Calendar gets its split labels only when that switch is on, otherwise the plain
     * ALLOW label.
     */
    private Map<PermissionFilterType, String> buildTypeLabels(String str) {
        Context context;
        int resId;
        ArrayMap arrayMap = new ArrayMap();
        arrayMap.put(PermissionFilterType.TYPE_ALL, this.context.getString(R.string.filter_all));
        arrayMap.put(PermissionFilterType.TYPE_DENIED, this.context.getString(R.string.state_denied));
        if (TextUtils.equals(str, "android.permission-group.READ_MEDIA_VISUAL")) {
            arrayMap.put(PermissionFilterType.TYPE_ALLOW, this.context.getString(R.string.state_allowed_limited));
            arrayMap.put(PermissionFilterType.TYPE_ASK, this.context.getString(R.string.state_ask_media_visual));
        } else if (TextUtils.equals(str, "android.permission-group.LOCATION") || TextUtils.equals(str, "android.permission-group.SENSORS")) {
            arrayMap.put(PermissionFilterType.TYPE_ALLOW, this.context.getString(R.string.state_allowed_all_the_time));
            context = this.context;
            resId = R.string.state_allowed_while_in_use;
            arrayMap.put(PermissionFilterType.TYPE_FOREGROUND_ONLY, context.getString(resId));
        } else if (FeatureFlags.PermissionSwitchRegistry.getSwitch("write_calendar_only").isEnabled(this.context) && TextUtils.equals(str, "android.permission-group.CALENDAR")) {
            arrayMap.put(PermissionFilterType.TYPE_ALLOW, this.context.getString(R.string.state_allowed));
            arrayMap.put(PermissionFilterType.TYPE_WRITE_CALENDAR_ONLY, this.context.getString(R.string.state_write_calendar_only));
        } else if (TextUtils.equals(str, "com.oplus.permission-group.ACCELERATION")) {
            arrayMap.put(PermissionFilterType.TYPE_ALLOW, this.context.getString(R.string.state_allowed));
            context = this.context;
            resId = R.string.state_denied_while_in_use;
            arrayMap.put(PermissionFilterType.TYPE_DENY_ONLY_FOREGROUND, context.getString(resId));
        } else if (!TextUtils.equals(str, "android.permission-group.CAMERA") && !TextUtils.equals(str, "android.permission-group.MICROPHONE") && !TextUtils.equals(str, "oplus.permission.PIN_SHORTCUT")) {
            arrayMap.put(PermissionFilterType.TYPE_ALLOW, this.context.getString(R.string.state_allowed));
        }
        // Applied after the group branches, so for always-granted groups this ASK label replaces
        // any ASK label set above.
        if (AppNameUtils.isAlwaysGranted(str)) {
            arrayMap.put(PermissionFilterType.TYPE_ASK, this.context.getString(R.string.filter_ask));
            context = this.context;
            resId = R.string.state_allowed_while_in_use;
            arrayMap.put(PermissionFilterType.TYPE_FOREGROUND_ONLY, context.getString(resId));
        }
        return arrayMap;
    }

    private String buildAuralSummary(boolean hasLegacyApp, boolean hasPreTiramisuApp) {
        // The legacy text wins when both flags are set. It names the group's own label and the
        // files label.
        if (hasLegacyApp) {
            return getString(R.string.permission_apps_summary_legacy, getString(R.string.permission_apps_label_music_audio), getString(R.string.permission_apps_label_files_media));
        }
        return hasPreTiramisuApp ? getString(R.string.permission_apps_summary_pre_t, getString(R.string.permission_apps_label_music_audio)) : getString(R.string.permission_apps_summary);
    }

    private String buildVisualSummary(boolean hasLegacyApp, boolean hasPreTiramisuApp) {
        if (hasLegacyApp) {
            return getString(R.string.permission_apps_summary_legacy, getString(R.string.permission_apps_label_photos_videos), getString(R.string.permission_apps_label_files_media));
        }
        return hasPreTiramisuApp ? getString(R.string.permission_apps_summary_pre_t, getString(R.string.permission_apps_label_photos_videos)) : getString(R.string.permission_apps_summary);
    }

    private void reloadCurrentType() {
        refreshPermissionList(this.viewModel.status);
    }

    /**
     * Returns the isUserRestricted flag. dismissWhenLoaded checks whether every allowed app
     * carries it.
     */
    private static boolean isSystemApp(AppPermissionGroup appPermissionGroup) {
        return appPermissionGroup.isUserRestricted;
    }

    /**
     * On each result set, resultCategory is emptied and refilled with copies of the matching
     * main-list rows. A hit whose package is not in preferenceMap is skipped. Mode changes set the
     * category's and header's visibility to the flag passed in, then re-check the menu.
     */
    private void addAppPreferences() {
        setSearchListener(new SearchPreferenceFragment.SearchListener() {
            @Override
            public void onResults(List<AppEntry> list) {
                PermissionAppsFragment.this.resultCategory.removeAll();
                for (AppEntry appEntry : list) {
                    COUIJumpPreference preference = (COUIJumpPreference) PermissionAppsFragment.this.preferenceMap.get(appEntry.getPackageName());
                    if (preference == null) {
                        continue;
                    }
                    COUIJumpPreference resultPreference = new COUIJumpPreference(PermissionAppsFragment.this.activity);
                    resultPreference.setKey(preference.getKey());
                    resultPreference.setTitle(preference.getTitle());
                    resultPreference.Y0(preference.V0());
                    resultPreference.setIcon(preference.getIcon());
                    resultPreference.setPersistent(false);
                    resultPreference.a1(true);
                    resultPreference.setOnPreferenceClickListener(clicked -> PermissionAppsFragment.this.onAppPreferenceClick(clicked));
                    PermissionAppsFragment.this.resultCategory.addPreference(resultPreference);
                }
            }

            @Override
            public void onSearchModeChanged(boolean searching) {
                if (PermissionAppsFragment.this.privacyCategory != null) {
                    PermissionAppsFragment.this.privacyCategory.setVisible(searching);
                }
                PermissionAppsFragment.this.setHeaderVisible(searching);
                PermissionAppsFragment.this.updateMenuVisibility();
            }
        });
    }

    /**
     * Chip labels are keyed by each filter type's index, and typeIndexMap is filled with the same
     * keys, so a chip's index leads back to its type.
     */
    private void initTypeMap() {
        Map<PermissionFilterType, String> buildTypeLabels = buildTypeLabels(this.groupName);
        ArrayMap<Integer, String> arrayMap = new ArrayMap<>();
        for (Map.Entry<PermissionFilterType, String> entry : buildTypeLabels.entrySet()) {
            arrayMap.put(entry.getKey().getIndex(), entry.getValue());
            this.typeIndexMap.put(entry.getKey().getIndex(), entry.getKey());
        }
        // The footer describes the group: a group's text, else a single permission's text.
        int descriptionRes = PermissionIntentUtils.getGroupLabelResId(this.groupName);
        // Falls back to a single permission's text only when the group has no text of its own.
        if (descriptionRes == 0) {
            descriptionRes = PermissionIntentUtils.getSummaryResId(this.groupName);
        }
        setTabsData(arrayMap, descriptionRes != 0 ? getString(descriptionRes) : null);
    }

    /**
     * Needs a non-null activity. The menu is disabled when the category is missing or hidden, or
     * when no map has loaded, or when TYPE_ALL is empty.
     */
    private void updateMenuVisibility() {
        COUIPreferenceCategory coUIPreferenceCategory = (COUIPreferenceCategory) findPreference("privacy_category");
        if (coUIPreferenceCategory == null || !coUIPreferenceCategory.isVisible()) {
            this.activity.setMenuItemEnabled(false);
            MenuItem menuItem = this.searchMenuItem;
            if (menuItem != null) {
                menuItem.setVisible(false);
                return;
            }
            return;
        }
        Map<PermissionFilterType, List<AppPermissionGroup>> permissionMap = this.permissionsLiveData.getValue();
        this.activity.setMenuItemEnabled((permissionMap == null || permissionMap.get(PermissionFilterType.TYPE_ALL).isEmpty()) ? false : true);
        MenuItem menuItem2 = this.searchMenuItem;
        if (menuItem2 != null) {
            menuItem2.setVisible((permissionMap == null || permissionMap.get(PermissionFilterType.TYPE_ALL).isEmpty()) ? false : true);
        }
    }

    /**
     * Chips are built first. The header then stays in the loading state until the first
     * permissions map arrives.
     */
    private void bindHeader(SettingsWithLargeHeader settingsWithLargeHeader) {
        initTypeMap();
        settingsWithLargeHeader.setLoadingState(this.permissionsLiveData.getValue() == null);
    }

    private void dismissDialog() {
        androidx.appcompat.app.AppCompatDialog currentDialog = this.dialog;
        if (currentDialog != null) {
            currentDialog.dismiss();
            // Clearing the field also stops dismissWhenLoaded, which only acts while a dialog is
            // held.
            this.dialog = null;
        }
        // Also cancels the 10-second dismiss timeout posted by startLoading under token 2 (a posted
        // runnable is a message with what 0 and the token as its object).
        if (this.handler.hasMessages(0, 2)) {
            this.handler.removeCallbacksAndMessages(2);
        }
    }

    private void clearPreferences(COUIPreferenceCategory coUIPreferenceCategory) {
        // Walking from the end means a removal never shifts a position still to be visited.
        for (int position = coUIPreferenceCategory.getPreferenceCount() - 1; position >= 0; position--) {
            Preference preference = coUIPreferenceCategory.getPreference(position);
            if (!"large_header".equals(preference.getKey())) {
                coUIPreferenceCategory.removePreference(preference);
            }
        }
    }

    /**
     * Dismisses only when no app is in ASK and ALLOW is empty, all isUserRestricted, or passes
     * hasRejectAllExceptSkip. Shown at 1000 and checked at 1200, the delay is 1500 − 1200 = 300
     * ms; at 1700 it is 0.
     */
    private void dismissWhenLoaded(Map<PermissionFilterType, List<AppPermissionGroup>> map) {
        if (this.dialog != null) {
            List<AppPermissionGroup> list = map.get(PermissionFilterType.TYPE_ASK);
            if (list == null || list.isEmpty()) {
                List<AppPermissionGroup> list2 = map.get(PermissionFilterType.TYPE_ALLOW);
                if (list2 == null || list2.isEmpty() || list2.stream().allMatch(new Predicate<AppPermissionGroup>() {
                    @Override
                    public final boolean test(AppPermissionGroup appPermissionGroup) {
                        return PermissionAppsFragment.isSystemApp(appPermissionGroup);
                    }
                }) || LockScreenInterceptUtils.hasRejectAllExceptSkip(this.groupName, list2)) {
                    // Keep the dialog on screen for at least 500 ms.
                    long currentTimeMillis = System.currentTimeMillis();
                    long shownAt = this.dialogShowTime;
                    long delay = currentTimeMillis - shownAt < 500 ? (shownAt + 500) - System.currentTimeMillis() : 0L;
                    // A dismiss already pending under token 1 is not posted twice.
                    if (this.handler.hasMessages(0, 1)) {
                        return;
                    }
                    this.handler.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            PermissionAppsFragment.this.dismissDialog();
                        }
                    }, 1, delay);
                }
            }
        }
    }

    private void reloadCurrentTypeDelayed() {
        refreshPermissionList(this.viewModel.status);
    }

    private void onStateChanged(PermissionsState state) {
        updateSensorSwitch(state);
        updateMenuVisibility();
    }

    @Override
    public void onSensorStateChanged(boolean enabled) {
        this.viewModel.setSensorPrivacy(enabled);
    }

    /**
     * The new chip is drawn before status is stored. Later delayed refreshes then use this chip,
     * and the index bar overlay is hidden.
     */
    @Override
    public void onChipSelected(int index) {
        super.onChipSelected(index);
        refreshPermissionList(index);
        this.viewModel.status = index;
        AppListController appListController = this.appListController;
        if (appListController != null) {
            appListController.setShown(false);
        }
    }

    @Override
    public void setLoadingState(boolean loading) {
        super.setLoadingState(loading);
        // Touches on the list are blocked for exactly as long as the loading state is on.
        setTouchBlocking(loading);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be PermissionAppsActivityNew; any other host throws
        // ClassCastException.
        this.activity = (PermissionAppsActivityNew) getActivity();
    }

    public void attachDialog(androidx.appcompat.app.AlertDialog newDialog) {
        this.dialog = newDialog;
        // Not cancelable, so the dialog goes away only through dismissDialog.
        newDialog.setCancelable(false);
        this.dialogShowTime = System.currentTimeMillis();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle bundle2 = getArguments();
        int appsSize = 0;
        if (bundle2 != null) {
            this.groupName = bundle2.getString("groupName");
            this.fragmentTitle = bundle2.getCharSequence("fragment_title");
            // Falls back to 0 when no arguments are passed. The value goes to the view model
            // factory.
            appsSize = bundle2.getInt("perm_apps_size");
        }
        if (this.groupName == null) {
            // Returns before the handler and view model are set up, so nothing else in onCreate
            // runs for a missing group.
            this.activity.finish();
            return;
        }
        this.handler = new Handler(Looper.getMainLooper());
        this.viewModel = new ViewModelProvider(this.activity, new PermissionAppsViewModel.PermissionAppsViewModelFactory(this.activity.getApplicationContext(), this.groupName, appsSize)).get(PermissionAppsViewModel.class);
        // Each create starts on the first chip, even though the view model itself may be reused.
        this.viewModel.status = 0;
        LiveData<PermissionsState> summaryLiveData = this.viewModel.getSummaryLiveData();
        this.stateLiveData = summaryLiveData;
        // Both observers are tied to the fragment's lifecycle, not the view's, so updates can
        // arrive after onDestroyView. isPaused makes refreshPermissionList ignore them.
        summaryLiveData.observe(this, state -> PermissionAppsFragment.this.onStateChanged(state));
        this.permissionsLiveData = this.viewModel.loadPermissionApps();
        this.permissionsLiveData.observe(this, map -> PermissionAppsFragment.this.refreshDelayed(map));
        this.privacyCategory = (COUIPreferenceCategory) findPreference("privacy_category");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        setHasOptionsMenu(true);
        return super.onCreateView(layoutInflater, viewGroup, bundle);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Later refreshes see null and return without building rows.
        this.activity = null;
    }

    @Override
    public void setupSearchMenu(Menu menu) {
        super.setupSearchMenu(menu);
        COUIPreferenceCategory coUIPreferenceCategory = this.privacyCategory;
        if (coUIPreferenceCategory != null) {
            MenuItem menuItem = this.searchMenuItem;
            if (menuItem != null) {
                // The search item is shown only while the main category is visible.
                menuItem.setVisible(coUIPreferenceCategory.isVisible());
            }
        }
        addAppPreferences();
    }

    @Override
    public void restoreSearchState(Bundle bundle) {
        // Restores the search list and the row map that onSaveInstanceState stored in the view model. An empty
        // thread-safe list is used when nothing was saved.
        List<AppEntry> savedItems = (List) this.viewModel.getAppListLiveData().getValue();
        this.allItems = savedItems;
        if (savedItems == null) {
            this.allItems = new CopyOnWriteArrayList();
        }
        // Stays null when nothing was saved. The next full refresh replaces it with a new map.
        this.preferenceMap = (Map) this.viewModel.getPreferenceLiveData().getValue();
        super.restoreSearchState(bundle);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The intercept service is bound only while the fragment is resumed.
        this.viewModel.unbindInterceptService();
    }

    @Override
    public String getPageTitle() {
        // Picks the title in this order: the argument title, then the satellite label when that
        // switch is on, then the group's title resource, and otherwise "".
        if (TextUtils.isEmpty(this.fragmentTitle)) {
            if (FeatureFlags.PermissionSwitchRegistry.getSwitch("satellite_sms").isEnabled(this.context) && SatellitePermissionUtils.isSatelliteSmsPermission(this.groupName)) {
                return String.valueOf(PermissionIntentUtils.getPermissionLabel(this.context, this.groupName));
            }
            Object titleRes = PermissionIntentUtils.permissionGroupResIds.get(this.groupName);
            return titleRes != null ? getString(((Integer) titleRes).intValue()) : "";
        }
        return this.fragmentTitle.toString();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.viewModel.bindInterceptService();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Kept in the activity-scoped view model rather than the bundle; restoreSearchState reads
        // them back.
        this.viewModel.setAppList(this.allItems);
        this.viewModel.setPreferences(this.preferenceMap);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        this.activity.getSupportActionBar().setTitle(getPageTitle());
        // The fragment is its own header, so chips and the loading state are set up before the
        // list and index bar.
        bindHeader(this);
        setupListView();
        this.appListController = new AppListController(getContext(), this.recyclerView, this.indexAnchorView);
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private void updateOffsets() {
                // Offset is the anchor's on-screen y plus perm_app_start_scroll. For example, an
                // anchor at 400 with a 24 px dimension gives 424.
                int offset = ScreenUtils.getWindowLocation(PermissionAppsFragment.this.indexAnchorView)[1] + PermissionAppsFragment.this.context.getResources().getDimensionPixelOffset(R.dimen.perm_app_start_scroll);
                PermissionAppsFragment.this.appListController.setTopOffset(offset);
                PermissionAppsFragment.this.appListController.update(4, PermissionAppsFragment.this.indexItems);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                PermissionAppsFragment permissionAppsFragment = PermissionAppsFragment.this;
                // The index bar updates only when it is enabled and no search is running;
                // otherwise each scroll hides it.
                if (permissionAppsFragment.indexBarEnabled && !permissionAppsFragment.searchActive) {
                    permissionAppsFragment.indexAnchorView.post(new Runnable() {
                        @Override
                        public void run() {
                            updateOffsets();
                        }
                    });
                } else {
                    permissionAppsFragment.appListController.setShown(false);
                }
            }
        });
    }

    /**
     * Asks the view model to refresh, arms a 10-second dismiss under token 2, and posts an
     * immediate redraw of the current chip. dismissDialog cancels the timeout.
     */
    public void startLoading() {
        this.viewModel.refreshPermissionState();
        this.handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                PermissionAppsFragment.this.dismissDialog();
            }
        }, 2, 10000L);
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                PermissionAppsFragment.this.reloadCurrentType();
            }
        });
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String str) {
        addPreferencesFromResource(R.xml.permission_apps);
    }

    public String getSummaryText() {
        // Returns "" until updateSummary has run on the first loaded map.
        return this.summaryText;
    }
}

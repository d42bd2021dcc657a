package com.valberen.securitypermission.common.provider;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.SearchIndexableResource;
import android.provider.SearchIndexablesContract;
import android.text.TextUtils;

import com.oplus.content.OplusFeatureConfigManager;
import com.oplus.securitypermission.R;
import com.oplus.settingslib.provider.OplusSearchIndexablesProvider;
import com.valberen.securitypermission.permission.singlepage.PermissionSinglePageActivity;

import feature.RegionFeatureUtils;
import permission3.AccelerationPermissionUtils;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import pritenix.FeatureFlags;
import app.log.Logger2;

import app.util.PackageUtils;

import utils.PackageChecker;

/**
 * Supplies settings-search entries for the permission screens: raw rows, one XML resource row set,
 * and keys to hide from search results.
 */
public class PermissionSearchIndexablesProvider extends OplusSearchIndexablesProvider {
    public static final List<String> permissionGroupKeys = Collections.unmodifiableList(Arrays.asList("android.permission-group.PHONE", "android.permission-group.CALL_LOG", "android.permission-group.CONTACTS", "android.permission-group.SMS", "android.permission-group.CALENDAR", "oplus.permission.PIN_SHORTCUT", "permission_others"));
    /**
     * Each inner array lines up by index with activityNames, activityClassNames and
     * indexableResources; queryXmlResources() reads all four with the same index, so they must keep equal lengths.
     */
    private static final int[][] keywordResIds = {{R.string.search_keyword_permissions, R.string.search_keyword_permission_manager, R.string.search_keyword_permission_usage}};
    private static final String[] activityNames = {"com.oplus.safe.permission.PermissionSinglePageActivity"};
    private static final String[] activityClassNames = {PermissionSinglePageActivity.class.getName()};
    private static final SearchIndexableResource[] indexableResources = {new SearchIndexableResource(1, R.xml.permission_search_index, null, R.drawable.ic_search_permission_manager)};
    private static final ArrayList<String> confirmKeys = new ArrayList<>();

    static {
        confirmKeys.add("permission_switch_to_gprs_state_confirm");
        confirmKeys.add("permission_open_wifi_in_airplane_mode_confirm");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Builds the raw search rows. Each row is added only when its feature check passes, so the
     * cursor can be empty.
     */
    @Override
    public Cursor queryRawData(String[] projection) {
        MatrixCursor cursor = new MatrixCursor(SearchIndexablesContract.INDEXABLES_RAW_COLUMNS);
        if (isInterceptLockScreenFeatureOn()) {
            addLockScreenRow(cursor);
        }
        if (permission.control.AppInfoUtils.isPlatformPermissionDefined(getContext())) {
            addReadAppListRow(cursor);
        }
        addClipboardRow(cursor);
        addRecommendRow(cursor);
        try {
            // The entry also needs the phone manager package at
            // version 4 or above. A missing package is caught and logged, and the row is left out.
            if (getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA).metaData.getBoolean("app_control_center_enabled") && PackageChecker.isVersionSupported(getContext(), 4, "com.coloros.phonemanager")) {
                addAppControlCenterRow(cursor);
            }
        } catch (PackageManager.NameNotFoundException ex) {
            Logger2.error("PermissionSearchIndexab", "Get application meta data error: " + ex.getMessage());
        }
        return cursor;
    }

    private void addLockScreenRow(MatrixCursor cursor) {
        Context context = getContext();
        // Slots not set stay null. Index 6 holds the keywords, joined with ";".
        Object[] ref = new Object[SearchIndexablesContract.INDEXABLES_RAW_COLUMNS.length];
        // The values 2 and 3 in slot 0 are row ranks, and they differ between rows. Keep each rank
        // as it is when editing a row.
        ref[0] = 2;
        ref[1] = context.getString(R.string.search_title_lock_screen);
        ref[6] = (context.getString(R.string.search_keyword_permissions) + ";" + context.getString(R.string.search_keyword_permission_manager)) + ";" + context.getString(R.string.search_title_lock_screen);
        ref[8] = R.drawable.ic_apps_empty;
        ref[9] = "android.settings.ACTION_SEARCH_TO_PERMISSIONAPPSACTIVITY";
        ref[5] = context.getString(R.string.search_title_lock_screen);
        ref[10] = "com.oplus.securitypermission";
        ref[12] = "android.permission-group.LOCK_SCREEN";
        ref[13] = -1;
        cursor.addRow(ref);
    }

    private void addReadAppListRow(MatrixCursor cursor) {
        Context context = getContext();
        Object[] ref = new Object[SearchIndexablesContract.INDEXABLES_RAW_COLUMNS.length];
        ref[0] = 3;
        ref[1] = context.getString(R.string.search_title_read_app_list);
        ref[6] = context.getString(R.string.search_keyword_permissions) + ";" + context.getString(R.string.search_keyword_permission_manager) + ";" + context.getString(R.string.search_title_read_app_list);
        ref[8] = R.drawable.ic_search_read_app_list;
        ref[9] = "android.settings.ACTION_SEARCH_TO_PERMISSIONAPPSACTIVITY";
        ref[5] = context.getString(R.string.search_title_read_app_list);
        ref[10] = "com.oplus.securitypermission";
        ref[12] = "android.permission-group.READ_APPLIST";
        ref[13] = -1;
        cursor.addRow(ref);
    }

    private void addClipboardRow(MatrixCursor cursor) {
        if (OplusFeatureConfigManager.getInstance().hasFeature("oplus.software.clipboard_notify_enabled")) {
            Context context = getContext();
            Object[] ref = new Object[SearchIndexablesContract.INDEXABLES_RAW_COLUMNS.length];
            ref[0] = 2;
            ref[1] = context.getString(R.string.search_title_clipboard);
            ref[6] = context.getString(R.string.search_keyword_permissions) + ";" + context.getString(R.string.search_title_clipboard);
            ref[8] = R.drawable.ic_search_clipboard;
            ref[9] = "oplus.intent.action.CLIPBOARD_MANAGEMENT";
            ref[5] = context.getString(R.string.search_title_clipboard);
            ref[10] = "com.oplus.securitypermission";
            ref[12] = "com.oplus.settings.clipboard_management";
            ref[13] = -1;
            cursor.addRow(ref);
        }
    }

    private void addRecommendRow(MatrixCursor cursor) {
        Context context = getContext();
        if (FeatureFlags.isRecommendEnabled(context)) {
            Object[] ref = new Object[SearchIndexablesContract.INDEXABLES_RAW_COLUMNS.length];
            ref[0] = 2;
            ref[1] = context.getString(R.string.search_title_recommend);
            ref[6] = context.getString(R.string.search_keyword_permissions) + ";" + context.getString(R.string.search_keyword_recommend) + ";" + context.getString(R.string.search_title_recommend);
            // Unlike the other rows, this one sets no icon in slot 8.
            ref[9] = "oplus.intent.action.PERMISSION_OPTIMIZATION";
            ref[5] = context.getString(R.string.search_title_recommend);
            ref[10] = "com.oplus.securitypermission";
            ref[12] = "recommend_key";
            ref[13] = -1;
            cursor.addRow(ref);
        }
    }

    private void addAppControlCenterRow(MatrixCursor cursor) {
        Context context = getContext();
        String appName = PackageUtils.getAppLabel(context, "com.coloros.phonemanager");
        // The row is skipped when the phone manager label cannot be read, since that label is one
        // of its keywords.
        if (!TextUtils.isEmpty(appName)) {
            Object[] ref = new Object[SearchIndexablesContract.INDEXABLES_RAW_COLUMNS.length];
            ref[0] = 2;
            ref[1] = context.getString(R.string.search_title_app_control_center);
            ref[6] = (context.getString(R.string.search_keyword_app_control) + ";" + appName) + ";" + context.getString(R.string.search_title_app_control_center);
            ref[8] = R.drawable.ic_search_app_control_center;
            ref[9] = "com.oplus.safe.permission.AppControlCenterHome";
            ref[5] = context.getString(R.string.search_title_app_control_center);
            ref[10] = "com.oplus.securitypermission";
            ref[12] = "app_control_center";
            ref[13] = -1;
            cursor.addRow(ref);
        }
    }

    /**
     * Returns the XML resource rows only when the read-app-list feature is supported; otherwise
     * the cursor is empty.
     */
    @Override
    public Cursor queryXmlResources(String[] projection) {
        MatrixCursor cursor = new MatrixCursor(SearchIndexablesContract.INDEXABLES_XML_RES_COLUMNS);
        if (permission.control.AppInfoUtils.isPlatformPermissionDefined(getContext())) {
            Context context = getContext();
            int resourceCount = indexableResources.length;
            for (int i = 0; i < resourceCount; i++) {
                Object[] ref = new Object[SearchIndexablesContract.INDEXABLES_XML_RES_COLUMNS.length];
                ref[0] = indexableResources[i].rank;
                ref[1] = indexableResources[i].xmlResId;
                ref[2] = joinStrings(context, keywordResIds[i]);
                ref[3] = indexableResources[i].iconResId;
                ref[4] = activityNames[i];
                ref[5] = "com.oplus.securitypermission";
                ref[6] = activityClassNames[i];
                cursor.addRow(ref);
            }
        }
        return cursor;
    }

    /**
     * Joins the strings with ";" and adds no trailing separator. For example, {a, b, c} gives
     * "a;b;c", and an empty array gives "".
     */
    private static String joinStrings(Context context, int[] resIds) {
        StringBuilder sb = new StringBuilder();
        int len = resIds.length;
        for (int i = 0; i < len; i++) {
            sb.append(context.getString(resIds[i]));
            if (i != len - 1) {
                sb.append(";");
            }
        }
        return sb.toString();
    }

    /**
     * Lists keys that search must hide. The confirm keys are hidden when network confirm is
     * unsupported, and the acceleration group when acceleration is unsupported.
     */
    @Override
    public Cursor queryNonIndexableKeys(String[] projection) {
        MatrixCursor cursor = new MatrixCursor(SearchIndexablesContract.NON_INDEXABLES_KEYS_COLUMNS);
        if (!FeatureFlags.gprsWifiSettingEnabled) {
            Iterator<String> it = confirmKeys.iterator();
            while (it.hasNext()) {
                cursor.addRow(new Object[]{it.next()});
            }
        }
        if (!AccelerationPermissionUtils.isEnabled(getContext())) {
            cursor.addRow(new Object[]{"com.oplus.permission-group.ACCELERATION"});
        }
        return cursor;
    }

    /**
     * Any failure to read the setting is logged and counts as off, so the lock screen row is
     * simply left out.
     */
    private boolean isInterceptLockScreenFeatureOn() {
        boolean isOn = false;
        try {
            return RegionFeatureUtils.getBoolean(getContext().getContentResolver(), "com.oplus.securitypermission.intercept_lockscreen_showsettingui", false);
        } catch (Exception ex) {
            StringBuilder sb = new StringBuilder();
            sb.append("isInterceptWindowFeatureOn: fail to get Region feature.");
            sb.append(ex.getMessage());
            Logger2.error("PermissionSearchIndexab", sb.toString());
            return isOn;
        }
    }
}

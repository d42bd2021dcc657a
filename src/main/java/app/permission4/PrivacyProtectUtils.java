/*
 * Keeps privacy protection state for each package: a row keyed by pkg_name with one nullable
 * column per permission short name, where "1" counts as protected and NULL as not. Writers upsert
 * through the content resolver at PRIVACY_URI, copy the bits into NotificationFlagCache, notify
 * per-column URIs and report analytics events. Readers query the same table either through
 * PermissionDatabaseHelper or through the provider at CONTENT_URI. Protection travels as int
 * bitmasks whose bit order depends on the method. A static exemption map, seeded with calendar
 * entries and replaceable by loadExemptions, keeps listed packages from being protected.
 */
package app.permission4;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.text.Annotation;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.ArraySet;
import android.util.Log;

import com.valberen.securitypermission.privacyprotect.PrivacySettings;

import app.privacy.settings.LifecycleCallbacks;
import app.privacy.settings.NotificationFlagCache;

import pritenix.FeatureFlags;

import permission2.PermissionContract;
import permission2.PermissionDatabaseHelper;

import analytics.Analytics;
import app.log.Logger2;

import ui.dialog.AlertDialogBuilder;

import span.LinkClickSpan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import com.oplus.securitypermission.R;

public class PrivacyProtectUtils {

    private static final String TAG = "PPUtils";
    private static final String PRIVACY_PACKAGE_NAME = "pkg_name";
    private static final String PRIVACY_PROTECT_TABLE = "privacy_protect";
    /**
     * 隐私保护建议设置
     */
    public static final String PRIVACY_PROTECT_SUGGEST_SWITCH_ITEM = "privacy_protect_suggest_switch";
    /**
     * 隐私保护警告弹窗显示标识
     */
    public static final String PRIVACY_PROTECT_TIP_DIALOG_SHOWN_ITEM = "privacy_protect_warning_dialog_set";
    //日历组白名单键
    public static final String PERMISSION_GROUP_CALENDAR_AUTO_START = "calendar";
    //日历权限
    public static final String PERMISSION_GROUP_CALENDAR = "calendar";

    public static final String PERMISSION_READ_CALENDAR = Manifest.permission.READ_CALENDAR;

    public static final String PERMISSION_READ_CALL_LOG =
            Manifest.permission.READ_CALL_LOG;

    public static final String PERMISSION_READ_CONTACTS =
            Manifest.permission.READ_CONTACTS;
    /**
     * Built-in calendar exemptions; loadExemptions merges them into whatever map it installs, so
     * they stay exempt after a reload.
     */
    private static final ArraySet<String> exemptPackages = new ArraySet<>();
    /**
     * Maps a permission short name to the packages that must not be protected for it; read by
     * isExemptPackage and isExemptPackageForGroup and replaced as a whole by loadExemptions.
     */
    private static ArrayMap<String, ArraySet<String>> exemptionMap = new ArrayMap<>();

    static {
        exemptPackages.add("com.potintest.systestp");
        exemptPackages.add("com.potintest.systestlow");
        exemptPackages.add("com.potin.systestlow");
        exemptPackages.add("com.potin.systest");
        exemptPackages.add("com.lu.calendar");//add calendar exemptPackages

        // The key has the same value as PERMISSION_GROUP_CALENDAR, so loadExemptions and the
        // exemption lookups use this same set.
        exemptionMap.put(PERMISSION_GROUP_CALENDAR_AUTO_START,exemptPackages);//add calendar exempt for map
    }

    /**
     * Removes the package's row and its cached flags, then deletes every row whose short-name
     * columns are all NULL, that is, rows that protect nothing. Null or empty input is ignored,
     * and provider errors are only logged.
     */
    public static void resetPackage(Context context, String pkgName) {
        if (context == null || pkgName == null || pkgName.isEmpty()) {
            return;
        }
        String[] args = new String[1];
        args[0] = pkgName;
        try {
            context.getContentResolver().delete(PermissionContract.PRIVACY_URI, PRIVACY_PACKAGE_NAME + "=?", args);
            NotificationFlagCache.clearFlags(pkgName);
            // With short names [a, b] the clause becomes "a IS NULL AND b IS NULL".
            StringBuilder args1 = new StringBuilder();
            int len = PermissionTables.getShortNames().size();
            for (int i = 0; i < len; i++) {
                args1.append(PermissionTables.getShortNames().get(i) + " IS NULL");
                if (i != len - 1) {
                    args1.append(" AND ");
                }
            }

            // The clause has no placeholders, so no argument array is needed; the number of
            // removed empty rows is only logged.
            int nullLineCount = context.getContentResolver().delete(PermissionContract.PRIVACY_URI, args1.toString(), null);
            if (nullLineCount != 0) {
                Logger2.d(TAG, "null lines " + nullLineCount);
            }
        } catch (Exception e) {
            Logger2.error(TAG, "remove error.");
        }

    }

    /**
     * Each key is passed as the column name, and the boolean as the on value, for every package in
     * the key's set. So false clears protection and true sets it. Keys that are not short names
     * are dropped by updatePermissionState.
     */
    public static void applyAllStates(Context context, ArrayMap<String, ArraySet<String>> permissionMap, boolean ignoreSystem) {
        permissionMap.forEach((permission, pkgSet) -> {
            applyPermissionStates(context, ignoreSystem, permission, pkgSet);
        });
    }

    /**
     * A key mapped to a null set is skipped instead of failing the whole forEach.
     */
    private static void applyPermissionStates(Context context, boolean ignoreSystem, String permission, ArraySet pkgSet) {
        if (pkgSet == null) {
            return;
        }
        pkgSet.forEach((pkg) -> {
            applyPermissionState(context, permission, ignoreSystem, (String) pkg);
        });
    }

    /**
     * The boolean parameter is forwarded unchanged as the on flag of updatePermissionState.
     */
    private static void applyPermissionState(Context context, String type, boolean state, String pkg) {
        updatePermissionState(context, type, pkg, state);
    }

    /**
     * Writes a whole row from a bitmask read most-significant bit first. With three short names
     * and bitMask 5 (binary 101), i=0 reads bit 2 (1), i=1 reads bit 1 (0) and i=2 reads bit 0
     * (1). The first and third columns become 1 and the second becomes NULL. This is the same
     * order getPermissionStates produces.
     */
    public static void savePackageBitmask(Context context, String pkgName, int bitMask) {
        String[] args = new String[1];
        args[0] = pkgName;
        ContentValues cv = new ContentValues();
        cv.put(PRIVACY_PACKAGE_NAME, pkgName);
        int shortNamesLen = PermissionTables.getShortNames().size();

        String protectList = "";
        for (int i = 0; i < shortNamesLen; i++) {
            String shortName = PermissionTables.getShortNames().get(i);
            int bit = (bitMask >> shortNamesLen - 1 - i) & 1;
            if (bit == 1) {
                cv.put(shortName, 1);
                // The short names of set bits are joined with no separator for the analytics
                // event.
                protectList += shortName;
            } else {
                // Clear bits are stored as NULL, not 0, because the readers select on the value
                // "1" and resetPackage removes rows whose columns are all NULL.
                cv.putNull(shortName);
            }
        }

        // The event is sent before the write, so it is reported even if the write below fails.
        reportProtectList(context, pkgName, protectList);

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(PermissionContract.PRIVACY_URI, null, PRIVACY_PACKAGE_NAME + "=?", args, null);
            // Upsert: a null or empty cursor means the package has no row yet, so one is inserted;
            // otherwise the existing row is overwritten column by column.
            if (cursor == null || cursor.getCount() == 0) {
                context.getContentResolver().insert(PermissionContract.PRIVACY_URI, cv);
            } else {
                context.getContentResolver().update(PermissionContract.PRIVACY_URI, cv, PRIVACY_PACKAGE_NAME + "=?", args);
            }

            // The cache is updated only after the provider write returned; an exception skips it
            // and the notifications.
            NotificationFlagCache.putFlags(pkgName, bitMask);

            // Any column may have changed, so the URI for each short name is notified for
            // observers registered on it.
            for (String shortName : PermissionTables.getShortNames()) {
                Uri uri = Uri.withAppendedPath(PermissionContract.PRIVACY_URI, shortName);
                context.getContentResolver().notifyChange(uri, null);
            }
        } catch (Exception e) {
            Log.e(TAG, "set PPS error.");
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    Logger2.error(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * Sets or clears one short-name column for one package and inserts the row if it is missing.
     * An unknown short name, a null context or a null or empty package name returns without
     * writing. Errors are logged and swallowed, so callers get no failure signal.
     */
    public static void updatePermissionState(Context context, String name, String pkgName, boolean on) {
        if (context == null || !PermissionTables.getShortNames().contains(name)) {
            return;
        }
        if (pkgName == null || pkgName.isEmpty()) {
            return;
        }
        String[] args = new String[1];
        args[0] = pkgName;
        ContentValues cv = new ContentValues();
        cv.put(PRIVACY_PACKAGE_NAME, pkgName);
        // Off is written as NULL, not 0, matching savePackageBitmask and the "=1" selections of
        // the readers.
        cv.put(name, on ? 1 : null);
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(PermissionContract.PRIVACY_URI, null, PRIVACY_PACKAGE_NAME + "=?",
                    args, null);
            //don't exist
            if (cursor == null || cursor.getCount() == 0) {
                context.getContentResolver().insert(PermissionContract.PRIVACY_URI, cv);
            } else {
                context.getContentResolver().update(PermissionContract.PRIVACY_URI, cv, PRIVACY_PACKAGE_NAME + "=?", args);
            }

            // The setting event is reported only after the insert or update returned without
            // throwing.
            reportPermissionSetting(context, pkgName, name, on);

            // Only the changed column's URI is notified, e.g. PRIVACY_URI/calendar for the
            // calendar column.
            Uri uri = Uri.withAppendedPath(PermissionContract.PRIVACY_URI, name);
            context.getContentResolver().notifyChange(uri, null);
        } catch (Exception e) {
            Log.e(TAG, "set PPS error.");
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    Logger2.error(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * The value goes to the system settings table, which isSuggestSwitchOn reads with a default of
     * 1.
     */
    public static void setSuggestSwitch(Context context, int state) {
        Settings.System.putInt(context.getContentResolver(), PRIVACY_PROTECT_SUGGEST_SWITCH_ITEM, state);
    }

    /**
     * The preferences file name must match the one in isWarningDialogShown for the flag to be read
     * back.
     */
    public static void setWarningDialogShown(Context context, boolean shown) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PRIVACY_PROTECT_TIP_DIALOG_SHOWN_ITEM, shown);
        editor.apply();
    }

    /**
     * The checks run in order and the first match decides. Null input, a package with no requested
     * permissions, a system or updated system app, or an exempt package all give false.
     * READ_CALL_LOG and READ_CONTACTS give true outright. The contacts and call-log groups need
     * the matching read permission in requestedPermissions. Calendar is considered only while the
     * write_calendar_only switch is off.
     */
    public static boolean shouldProtectPermission(Context context, PackageInfo pack, String permission) {
        if (context == null || permission == null || pack == null || pack.applicationInfo == null) {
            return false;
        }
        // 不能是系统App或更新的系统App
        if (pack.requestedPermissions == null
                || pack.applicationInfo.isSystemApp()
                || pack.applicationInfo.isUpdatedSystemApp()) {
            return false;
        }
        // 在白名单中则不保护
        if (isExemptPackage(pack.packageName,permission)) {
            return false;
        }
        // 通话记录，联系人权限直接保护
        if (PERMISSION_READ_CALL_LOG.equals(permission)
                || PERMISSION_READ_CONTACTS.equals(permission)) {
            return true;
        }
        List<String> permissions = Arrays.asList(pack.requestedPermissions);

        // 联系人权限组，需要申请联系人权限才能被保护
        if ("android.permission-group.CONTACTS".equals(permission)
                && permissions.contains(PERMISSION_READ_CONTACTS)) {
            return true;
        }
        // 通话记录权限组，需要申请通话记录权限才能被保护
        if ("android.permission-group.CALL_LOG".equals(permission)
                && permissions.contains(PERMISSION_READ_CALL_LOG)) {
            return true;
        }
        // With the switch on, READ_CALENDAR and the calendar group both fall through to false.
        if (!FeatureFlags.PermissionSwitchRegistry.getSwitch("write_calendar_only").isEnabled(context)) {
            // 日历权限直接保护
            if (PERMISSION_READ_CALENDAR.equals(permission)) {
                return  true;
            }
            // 日历权限组，需要申请日历权限才能被保护
            if ("android.permission-group.CALENDAR".equals(permission)
                    && permissions.contains(PERMISSION_READ_CALENDAR)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Confirming and cancelling both mark the dialog as shown, so isWarningDialogShown returns
     * true afterwards either way. Only the callback differs: onStart on confirm and onStop on
     * cancel.
     */
    public static void showWarningDialog(Context context, LifecycleCallbacks listener) {
        AlertDialogBuilder builder = new AlertDialogBuilder(context, R.style.PermissionDialog_Warning);
        builder.setCancelable(true);
        builder.setTitle(context.getString(R.string.privacy_warning_title));
        builder.setMessage(context.getString(R.string.privacy_warning_message));
        builder.setPositiveButton(R.string.privacy_warning_confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                setWarningDialogShown(context, true);
                if (listener != null) {
                    listener.onStart();
                }
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                setWarningDialogShown(context, true);
                if (listener != null) {
                    listener.onStop();
                }
            }
        });
        builder.show();
    }

    /**
     * Replaces the exemption map with the caller's map and merges the built-in calendar packages
     * into its calendar set, creating that set if it is absent. The field then refers to the
     * caller's map, so later changes the caller makes to it are seen here. When state is true,
     * every exempt package has its protection cleared through applyAllStates with false.
     */
    public static void loadExemptions(Context context, ArrayMap<String, ArraySet<String>> map, boolean state) {
        exemptionMap = map;
        ArraySet<String> stringArraySet = exemptionMap.get(PERMISSION_GROUP_CALENDAR);
        if(stringArraySet == null){
            stringArraySet = new ArraySet<>();
        }
        // If the caller's map already had a calendar set, the built-ins are added to that set in
        // place and putIfAbsent leaves the entry unchanged.
        stringArraySet.addAll(exemptPackages);
        exemptionMap.putIfAbsent(PERMISSION_GROUP_CALENDAR,stringArraySet);
        if(state){
            applyAllStates(context, exemptionMap, false);
        }
    }

    /**
     * The list is the concatenation built by savePackageBitmask, and is empty when no bit is set.
     */
    public static void reportProtectList(Context context, String pkgName, String list) {
        Map<String, String> param = new HashMap<>();
        param.put("name", pkgName);
        param.put("protectList", list);
        Analytics.trackEvent(context, "2009204", "QX_privacy_protect_perms", param);
    }

    /**
     * The state is sent as "on" or "off" under the same event id that reportProtectList uses.
     */
    public static void reportPermissionSetting(Context context, String pkgName, String type, boolean state) {
        Map<String, String> param = new HashMap<>();
        param.put("name", pkgName);
        param.put("type", type);
        param.put("state", state ? "on" : "off");
        Analytics.trackEvent(context, "2009204", "QX_set_privacy_protect", param);
    }

    public static void cancelNotification(Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(1001);
    }

    /**
     * Reads the table directly through PermissionDatabaseHelper and matches only rows where this
     * column equals "1" for this package; any row found means protected. Invalid input or a query
     * error returns false.
     */
    public static boolean hasPermissionState(Context context, String shortName, String pkgName) {
        if (context == null || !PermissionTables.getShortNames().contains(shortName)) {
            return false;
        }
        if (pkgName == null || pkgName.isEmpty()) {
            return false;
        }
        Cursor cursor = null;
        try {
            String[] projection = new String[1];
            projection[0] = shortName;

            // The short name is placed into the selection as a column name; only the value "1" and
            // the package name are bound.
            String selection = shortName + "=? AND " + PRIVACY_PACKAGE_NAME + "=?";
            String[] selectionArgs = new String[]{"1", pkgName};
            cursor = PermissionDatabaseHelper.getInstance(context.getApplicationContext())
                    .queryPermissions(PRIVACY_PROTECT_TABLE, projection, selection, selectionArgs, null, null, null);
            return cursor != null && cursor.getCount() > 0;
        } catch (Exception e) {
            Log.e(TAG, "check PPS error.");
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    Logger2.error(TAG, e.getMessage());
                }
            }
        }
        return false;
    }

    /**
     * Clears every protected entry one at a time through updatePermissionState, so each change is
     * reported and notified separately. The rows remain, with NULL columns.
     */
    public static void clearAllStates(Context context) {
        for (String shortName : PermissionTables.getShortNames()) {
            for (String pkgName : getProtectedPackages(context, shortName)) {
                updatePermissionState(context, shortName, pkgName, false);
            }
        }
    }

    /**
     * Finds an Annotation span with value "link" in the string resource and makes that range
     * clickable, opening PrivacySettings. Only the first such annotation is used. Null is returned
     * when the text has none, so callers must handle null.
     */
    public static SpannableString createPrivacyLinkText(Activity activity) {
        SpannableStringBuilder text = new SpannableStringBuilder(activity.getText(R.string.privacy_protect_link_text));
        final Annotation[] annotations = text.getSpans(0, text.length(), Annotation.class);
        for (Annotation annotation : annotations){
            if (annotation.getValue().equals("link")) {
                int start = text.getSpanStart(annotation);
                int end  = text.getSpanEnd(annotation);
                LinkClickSpan clickableSpan = new LinkClickSpan(activity);
                clickableSpan.setClickAction(() -> openPrivacySettings(activity));
                TextPaint textPaint = new TextPaint();
                textPaint.setColor(activity.getResources().getColor(R.color.group_link_message_os8_color));
                clickableSpan.updateDrawState(textPaint);
                // The builder's text and spans are copied into a new SpannableString before the
                // click span is added to it.
                SpannableString spannableString = new SpannableString(text);
                spannableString.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                return spannableString;
            }
        }
        return null;
    }

    private static void openPrivacySettings(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, PrivacySettings.class);
        activity.startActivity(intent);
    }

    /**
     * Returns package name mapped to a bitmask built most-significant bit first in short-name
     * order, the order savePackageBitmask reads. With short names [a, b, c] and a row a=1, b=NULL,
     * c=1, the stamp goes 0, 1, 2, 5. An empty filter reads every row. A null context gives an
     * empty map, and a query error gives whatever was read before it.
     */
    @SuppressLint("Range")
    public static Map<String, Integer> getPermissionStates(Context context, String filterPkgName) {
        Map<String, Integer> pkgNameToPermissions = new HashMap<>();

        if (context == null) {
            return pkgNameToPermissions;
        }
        String selection = TextUtils.isEmpty(filterPkgName) ? null : PRIVACY_PACKAGE_NAME + "=?";
        String[] selectionArgs = TextUtils.isEmpty(filterPkgName) ? null : new String[]{filterPkgName};
        Cursor cursor = null;
        try {
            cursor = PermissionDatabaseHelper.getInstance(context.getApplicationContext()).queryPermissions(
                    PRIVACY_PROTECT_TABLE, null, selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    int namColIndex = cursor.getColumnIndex(PRIVACY_PACKAGE_NAME);
                    if (namColIndex < 0) {
                        continue;
                    }
                    String pkgName = cursor.getString(namColIndex);
                    int stamp = 0;
                    for (String shortname : PermissionTables.getShortNames()) {
                        String permissionProtected = cursor.getString(cursor.getColumnIndex(shortname));
                        // Any value other than "1", including NULL, counts as 0 for that position.
                        stamp = stamp * 2 + (TextUtils.equals("1", permissionProtected) ? 1 : 0);
                    }
                    pkgNameToPermissions.put(pkgName, stamp);
                }
            }
        } catch (Exception e) {
            Logger2.error(TAG, "check getPrivacyProtectState error." + e.getMessage());
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    Logger2.error(TAG, e.getMessage());
                }
            }
        }

        return pkgNameToPermissions;
    }

    /**
     * An unset setting defaults to 1, so the switch counts as on until it is written.
     */
    public static boolean isSuggestSwitchOn(Context context) {
        return 1 == Settings.System.getInt(context.getContentResolver(), PRIVACY_PROTECT_SUGGEST_SWITCH_ITEM, 1);
    }

    public static boolean isWarningDialogShown(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (prefs == null) {
            return false;
        }
        // Returns false until setWarningDialogShown has stored a value.
        return prefs.getBoolean(PRIVACY_PROTECT_TIP_DIALOG_SHOWN_ITEM, false);
    }

    /**
     * Lists packages whose column for shortName equals "1", read through PermissionDatabaseHelper
     * with no installed or system filtering. An unknown short name gives an empty list, and an
     * error gives the packages collected before it.
     */
    public static List<String> getProtectedPackages(Context context, String shortName) {
        List<String> pkgNames = new ArrayList<>();
        if (context == null || !PermissionTables.getShortNames().contains(shortName)) {
            return pkgNames;
        }
        Cursor cursor = null;
        try {
            String[] projections = new String[]{PRIVACY_PACKAGE_NAME};
            String selection = shortName + "=?";
            String[] selectArgs = new String[]{"1"};
            cursor = PermissionDatabaseHelper.getInstance(context.getApplicationContext()).queryPermissions(
                    PRIVACY_PROTECT_TABLE, projections, selection, selectArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    int nameIndex = cursor.getColumnIndex(PRIVACY_PACKAGE_NAME);
                    if (nameIndex < 0) {
                        continue;
                    }
                    String pkgName = cursor.getString(nameIndex);
                    pkgNames.add(pkgName);
                }
            }
        } catch (Exception e) {
            Logger2.error(TAG, "getPrivacyProtectCount error:" + e.getMessage());
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    Logger2.error(TAG, e.getMessage());
                }
            }
        }

        return pkgNames;
    }

    /**
     * Builds package name mapped to protection bitmask for installed non-system apps, reading
     * through the provider at CONTENT_URI instead of the database helper. A row is fetched when
     * any READ_KEYS column equals "1". The row named all_app_count is skipped, as are packages
     * that are not installed non-system apps and packages with no protected column. Unlike the
     * readers above, this method does not catch exceptions from the query or the cursor.
     */
    public static Map<String, Integer> getProtectedPackageStates(Context context) {
        Map<String, Integer> pkgNameToPermissions = new ArrayMap<>();

        if (context == null) {
            return pkgNameToPermissions;
        }

        PackageManager pm = context.getPackageManager();

        // Installed non-system package names are collected once, then looked up in the list for
        // each row.
        List<String> installedNonSystemPackageNames =
                pm.getInstalledPackages(0).stream()
                        .filter(PrivacyProtectUtils::isNonSystemApp)
                        .map(PrivacyProtectUtils::getInstalledPackageName)
                        .collect(Collectors.toList());

        // READ_KEYS and getShortNames are indexed in parallel, so index i refers to the same
        // permission in both. The selection is "k1=? OR k2=? ..." and every argument is "1".
        int permissionCnt = PermissionTables.READ_KEYS.size();
        String[] columns = new String[permissionCnt];
        String selection = null;
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < permissionCnt; i++) {
            String partialSelection = PermissionTables.READ_KEYS.get(i) + "=?";
            builder.append(partialSelection);
            if (i != permissionCnt - 1) {
                builder.append(" OR ");
            }
            // Each placeholder is bound to "1"; the array is passed as the selection arguments,
            // not as a projection.
            columns[i] = "1";
        }

        selection = builder.toString();

        Cursor cursor = context.getContentResolver().query(PermissionContract.CONTENT_URI, null,
                selection, columns, null);

        try (Cursor c = cursor) {
            if (c != null && c.getCount() > 0) {
                while (c.moveToNext()) {
                    int namColumnIndex = c.getColumnIndex(PRIVACY_PACKAGE_NAME);
                    if (namColumnIndex < 0) {
                        continue;
                    }
                    String pkgName = c.getString(namColumnIndex);

                    if ("all_app_count".equals(pkgName) ||
                            !installedNonSystemPackageNames.contains(pkgName)) {
                        continue;
                    }
                    List<String> permissionsProtected = new ArrayList<>();
                    for (int i = 0; i < PermissionTables.READ_KEYS.size(); i++) {
                        String shortName = PermissionTables.getShortNames().get(i);
                        // While write_calendar_only is on, the calendar short name is left out of
                        // the mask even when its column is "1".
                        if (FeatureFlags.PermissionSwitchRegistry.getSwitch("write_calendar_only").isEnabled(context) &&
                                TextUtils.equals(shortName, PERMISSION_GROUP_CALENDAR_AUTO_START)) {
                            continue;
                        }

                        int privacyColumnIndex = c.getColumnIndex(PermissionTables.READ_KEYS.get(i));
                        if (privacyColumnIndex < 0) {
                            continue;
                        }
                        String protection = c.getString(privacyColumnIndex);
                        if (TextUtils.equals("1", protection)) {
                            permissionsProtected.add(shortName);
                        }
                    }
                    if (!permissionsProtected.isEmpty()) {
                        // Bits are placed by encodePermissionBitmask, low bit first by permission
                        // index, which is not the order getPermissionStates uses.
                        pkgNameToPermissions.put(pkgName, encodePermissionBitmask(permissionsProtected));
                    }
                }
            }
        }

        return pkgNameToPermissions;
    }

    private static boolean isNonSystemApp(PackageInfo packageInfo) {
        return !packageInfo.applicationInfo.isSystemApp();
    }

    private static String getInstalledPackageName(PackageInfo packageInfo) {
        return packageInfo.packageName;
    }

    /**
     * Maps each short name to its permission and sets bit 1 << index, so indices 0 and 2 give 5.
     * Names without a known index are skipped, and duplicates set the same bit. This is the layout
     * isPermissionBitSet and isPermissionGroupBitSet read.
     */
    public static int encodePermissionBitmask(List<String> permissions) {
        int bit = 0;
        for (String shortName : permissions) {
            int permIdx = PermissionTables.indexOfPermission(PermissionTables.getPermissionForShortName(shortName));
            if (permIdx > -1) {
                bit = bit | (1 << permIdx);
            }
        }
        return bit;
    }

    /**
     * Like getProtectedPackages, but it goes through the query provider and keeps only installed
     * non-system packages. It assumes READ_KEYS lines up with getShortNames by index.
     */
    public static List<String> getProtectedNonSystemPackages(Context context, String shortName) {
        // Returning early for an unknown short name also keeps the index used for READ_KEYS below
        // from being -1.
        if (context == null || !PermissionTables.getShortNames().contains(shortName)) {
            return new ArrayList<>();
        }

        List<String> installedNonSystemPackageNames = context.getPackageManager().getInstalledPackages(0).stream()
                .filter(PrivacyProtectUtils::isNonSystemPackage)
                .map(PrivacyProtectUtils::getPackageName)
                .collect(Collectors.toList());

        int idx = PermissionTables.getShortNames().indexOf(shortName);
        String[] columns = {"pkg_name"};
        String selection = PermissionTables.READ_KEYS.get(idx) + "=?";
        String[] selectArgs = {"1"};
        List<String> pkgNames = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(PermissionContract.CONTENT_URI, columns, selection,
                selectArgs, null);
        try (Cursor c = cursor) {
            if (c != null && c.getCount() > 0) {
                while (c.moveToNext()) {
                    int nameIndex = c.getColumnIndex("pkg_name");
                    if (nameIndex < 0) {
                        continue;
                    }
                    String pkgName = c.getString(nameIndex);
                    // The row named all_app_count is dropped, along with packages that are not
                    // installed non-system apps.
                    if ("all_app_count".equals(pkgName) ||
                            !installedNonSystemPackageNames.contains(pkgName)) {
                        continue;
                    }
                    pkgNames.add(pkgName);
                }
            }
        }
        return pkgNames;
    }

    private static boolean isNonSystemPackage(PackageInfo packageInfo) {
        return !packageInfo.applicationInfo.isSystemApp();
    }

    private static String getPackageName(PackageInfo packageInfo) {
        return packageInfo.packageName;
    }

    /**
     * 判断是否在白名单中
     */
    private static boolean isExemptPackage(String pkg,String permission) {
        if (pkg == null || permission == null) {
            return false;
        }
        // The exemption map is keyed by short name, so the full permission is mapped first; a
        // permission with no short name is never exempt.
        String shortName = PermissionTables.getShortNameForPermission(permission);
        if(shortName == null) return false;
        ArraySet<String> stringArraySet = exemptionMap.get(shortName);
        if(stringArraySet != null && stringArraySet.contains(pkg))
        {
            return true;
        }
        return  false;
    }

    /**
     * Does the same lookup as isExemptPackage but takes the short name directly, for callers that
     * already hold a group key.
     */
    public static boolean isExemptPackageForGroup(String pkg, String shortName) {
        if (pkg == null || shortName == null) {
            return false;
        }
        ArraySet<String> stringArraySet = exemptionMap.get(shortName);
        if(stringArraySet != null && stringArraySet.contains(pkg))
        {
            return true;
        }
        return  false;
    }

    /**
     * Reads the bit at the permission's index counted from the low bit, the layout
     * encodePermissionBitmask writes. Value 5 with index 2 gives (5 >> 2) & 1 = 1, so the result
     * is true.
     */
    public static boolean isPermissionBitSet(String permission, int value) {
        if(permission == null){
            return false;
        }
        int permIdx = PermissionTables.indexOfPermission(permission);
        if (permIdx == -1) {
            // 没有这个权限
            return false;
        }
        int stamp = (value >> permIdx) & 1;
        return stamp == 1;
    }

    public static boolean isPermissionGroupBitSet(String permissionGroup, int value) {
        if(permissionGroup == null){
            return false;
        }
        // A short name is mapped to its permission first, then the same low-bit-first position as
        // in isPermissionBitSet is tested.
        String permission = PermissionTables.getPermissionForShortName(permissionGroup);
        int permIdx = PermissionTables.indexOfPermission(permission);
        if (permIdx == -1) {
            // 没有这个权限
            return false;
        }
        int stamp = (value >> permIdx) & 1;
        return stamp == 1;
    }
}

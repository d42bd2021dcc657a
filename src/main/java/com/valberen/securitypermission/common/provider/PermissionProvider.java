/*
 * Backs six SQLite tables with a content provider and adds a call() entry point for permission,
 * privacy-protection, intercept and shortcut operations. query, insert, update and delete map the
 * URI to a table through the static matcher and run the SQL on the helper's database. The write
 * paths then keep side state in step: a per-package cache refresh for the main permission URI,
 * notification flags and record syncing for the privacy URI, and an auto-revoke callback keyed by
 * the package uid. Writes end by notifying observers. call() checks the caller's permission first,
 * then dispatches on the method string and always returns a Bundle.
 */
package com.valberen.securitypermission.common.provider;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.Log;

import com.oplus.content.OplusFeatureConfigManager;
import com.valberen.securitypermission.permission.PermissionService;

import permission.control.AppNameUtils;
import permission.control.EventRecorder;
import permission.control.PackageInfoUtils;
import permission.control.PermissionFlags;
import pritenix.FeatureFlags;
import permission2.PermissionContract;
import permission2.PermissionDatabaseHelper;
import permission2.SuggestRecordReader;
import intercept.InterceptDataStore;
import app.log.Logger2;
import permission.PermissionEntry;
import permission.PermissionGroup;
import permission.PermissionGroupRegistry;
import permissionrecord2.PermissionRecordUtils;
import permission.preset.PresetPermissionManager;
import app.permission4.PermissionTables;
import app.permission4.PrivacyProtectUtils;
import app.jaltalor.AutoRevokeManager;
import app.jaltalor.PermissionCacheHolder;
import app.privacy.settings.NotificationFlagCache;
import app.shortcut.ShortcutPermissionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PermissionProvider extends ContentProvider {
    private static final String TAG = "PermissionProvider";
    /**
     * The matcher returns -1 for any path not registered below, and getTable turns that into an
     * exception.
     */
    private static UriMatcher sMatcher = new UriMatcher(-1);
    /**
     * Created in onCreate. update and applyBatch check it for null; query, insert, delete and call
     * use it directly.
     */
    private PermissionDatabaseHelper mDbOpenHelper = null;
    private ContentResolver mResolver = null;
    /**
     * A pkg_name value that the write paths leave out of the per-package cache refresh, because it
     * names no package.
     */
    private static final String ALL_APP_COUNT_NAME = "all_app_count";
    /**
     * Lets update report a missing helper or database apart from a real count of 0 rows.
     */
    private static final int ERROR_NUMBER = -1;
    private static final boolean LOCAL_LOGV = true;
    private PackageManager mPackageManager;

    /**
     * Every CRUD method resolves its table here before touching the database, so an unregistered
     * URI fails with IllegalArgumentException and nothing is read or written. For example, the
     * path privacy_record matches code 505 and yields the table "privacy_record".
     */
    private String getTable(Uri uri) {
        int code = sMatcher.match(uri);
        switch (code) {
        case 202:
            return "pp_permission";
        case 204:
            return "pp_suggest_permission";
        case 501:
            return "privacy_protect";
        case 503:
            return "privacy_suggest";
        case 505:
            return "privacy_record";
        case 404:
            return "packageinstaller_whitelist";
        default:
            Log.e(TAG, "wrong table.");
            throw new IllegalArgumentException("Error Uri: " + uri);
        }
    }

    static {
        // Each path equals its table name. The codes only have to agree with the switch in
        // getTable, so a new table needs an entry in both places.
        sMatcher.addURI("com.valberen.provider.PermissionProvider", "pp_permission", 202);
        sMatcher.addURI("com.valberen.provider.PermissionProvider", "packageinstaller_whitelist", 404);
        sMatcher.addURI("com.valberen.provider.PermissionProvider", "pp_suggest_permission", 204);
        sMatcher.addURI("com.valberen.provider.PermissionProvider", "privacy_protect", 501);
        sMatcher.addURI("com.valberen.provider.PermissionProvider", "privacy_suggest", 503);
        sMatcher.addURI("com.valberen.provider.PermissionProvider", "privacy_record", 505);
    }

    private void log(String msg) {
        Logger2.info(TAG, "info:" + msg);
    }

    @Override
    public boolean onCreate() {
        // The database is not opened here; getWritableDatabase opens it on the first operation
        // that needs it.
        Context context = getContext();

        mDbOpenHelper = new PermissionDatabaseHelper(context);
        mResolver = context.getContentResolver();
        mPackageManager = context.getPackageManager();
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // The returned cursor is owned by the caller, who must close it; selection and sort order
        // pass straight through to SQLite.
        SQLiteDatabase db = mDbOpenHelper.getWritableDatabase();
        String table = getTable(uri);

        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String where,
            String[] whereArgs) {
        // Both guards return ERROR_NUMBER before getTable runs, so an unknown URI is only rejected
        // once a database exists.
        if (mDbOpenHelper == null) {
            log("create DatabaseHelper is null pointer!");

            return ERROR_NUMBER;
        }

        SQLiteDatabase db = mDbOpenHelper.getWritableDatabase();

        if (db == null) {
            log("create SQLiteDatabase is null pointer!");

            return ERROR_NUMBER;
        }

        String table = getTable(uri);
        int count = db.update(table, values, where, whereArgs);

        // The cache refresh needs a real package in whereArgs[0] and a where clause exactly equal
        // to "pkg_name=?". Any other spelling, such as extra spaces, updates the rows but skips
        // the refresh. The false flag here differs from the true flag that delete passes.
        if (uri.equals(PermissionContract.CONTENT_URI) && count > 0
                && whereArgs != null && !whereArgs[0].equals(ALL_APP_COUNT_NAME) && where.equals("pkg_name=?")) {
            PermissionCacheHolder.getInstance().refreshPackage(whereArgs[0],
                    UserHandle.myUserId(), false);
        } else if (count > 0 && uri.equals(PermissionContract.PRIVACY_URI)) {
            // The privacy branch takes the package from the values, not from whereArgs, so the
            // flag cache learns the package only if the update carries pkg_name.
            String packageName = values.getAsString("pkg_name");
            NotificationFlagCache.updateFlags(getContext(), packageName, values);
            PermissionRecordUtils.syncPermRecord();
        }
        if (mResolver != null) {
            // Observers are notified on the table URI as a whole, not per row.
            mResolver.notifyChange(uri, null);
        }

        // 刷新自动重置服务
        if (PermissionContract.PROTECT_URIS.contains(uri) && whereArgs != null) {
            String packageName = whereArgs[0];
            // 待监听应用更新时通知到auto revoke服务
            AutoRevokeManager service
                    = AutoRevokeManager.getInstance(getContext().getApplicationContext());
            try {
                // An unknown package throws NameNotFoundException; it is logged and the
                // auto-revoke callback is skipped, while the update result still stands.
                int uid = mPackageManager.getPackageUid(packageName, 0);
                service.onPermissionChanged(uid);
            } catch (PackageManager.NameNotFoundException exception) {
                Log.w(TAG, "error: " + exception);
            }
        }

        return count;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mDbOpenHelper.getWritableDatabase();
        String table = getTable(uri);
        // db.insert returns the new row id, or -1 on failure. A negative id throws before any
        // cache refresh or notification happens.
        long count = db.insert(table, null, values);

        if (count < 0) {
            throw new SQLiteException("Unable to insert " + values
                    + " for " + uri);
        }
        String packageName;
        if (values != null) {
            packageName = values.getAsString("pkg_name");
        } else {
            // With null values the package is empty, so the cache refresh below never runs and the
            // privacy branch is skipped.
            packageName = "";
        }
        // Here count is the new row id, not a number of rows.
        if (uri.equals(PermissionContract.CONTENT_URI) && count > 0
                && (packageName != null && !packageName.equals(ALL_APP_COUNT_NAME))) {
            PermissionCacheHolder.getInstance().refreshPackage(packageName,
                    UserHandle.myUserId(), false);
        }

        // Appends the row id to the table URI; row id 7 gives ".../pp_permission/7" when inserting
        // into that table.
        Uri url = ContentUris.withAppendedId(uri, count);

        if (url != null) {
            mResolver.notifyChange(url, null);
        }
        // A privacy row insert updates the notification flag cache from the values, tells the
        // auto-revoke manager the package's uid changed, and then syncs permission records.
        if (uri.equals(PermissionContract.PRIVACY_URI) && values != null) {
            // 缓存
            NotificationFlagCache.setFlagsFromValues(packageName, values);
            // 通知上述规则更新,自动重置未使用权限
            AutoRevokeManager service
                    = AutoRevokeManager.getInstance(getContext().getApplicationContext());
            try {
                // A package that is not installed skips only the auto-revoke callback; record
                // syncing still runs.
                int uid = mPackageManager.getPackageUid(packageName, 0);
                service.onPermissionChanged(uid);
            } catch (PackageManager.NameNotFoundException exception) {
                Log.w(TAG, "error: " + exception);
            }
            PermissionRecordUtils.syncPermRecord();
        }
        return url;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = mDbOpenHelper.getWritableDatabase();
        String table = getTable(uri);
        int count = 0;

        try {
            // An SQLException is logged and reported as 0, the same result as a where clause that
            // matched nothing.
            count = db.delete(table, where, whereArgs);
        } catch (SQLException e) {
            log("delete entry error!");

            return count;
        }

        if (uri.equals(PermissionContract.CONTENT_URI) && count > 0
                && whereArgs != null && !whereArgs[0].equals(ALL_APP_COUNT_NAME) && where.equals("pkg_name=?")) {
            // The true flag marks a removal, while update and insert pass false.
            PermissionCacheHolder.getInstance().refreshPackage(whereArgs[0],
                    UserHandle.myUserId(), true);
        }
        if (mResolver != null) {
            mResolver.notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME types are declared for any URI.
        return null;
    }

    /**
     * Returns true only when the FLAG_SYSTEM bit is set. Empty or unknown package names give false
     * because getAppInfo returns null for them.
     */
    public boolean isSystemApp(String packageName) {
        int flags;
        ApplicationInfo appInfo = null;

        appInfo = getAppInfo(packageName);

        if ((appInfo != null) && ((flags = appInfo.flags) != 0)
                && ((flags & ApplicationInfo.FLAG_SYSTEM) != 0))
            return true;
        else
            return false;
    }

    /**
     * Returns null for an empty name or a null context, and also when the lookup throws, so
     * callers only ever see an ApplicationInfo or null.
     */
    public ApplicationInfo getAppInfo(String packageName) {
        ApplicationInfo appInfo = null;

        if (android.text.TextUtils.isEmpty(packageName)) {
            return null;
        }

        try {
            if (getContext() != null)
                appInfo = getContext().getPackageManager()
                          .getApplicationInfo(packageName, 0);
        } catch (Exception e) {
            Logger2.logError(TAG, "getAppInfo fail!", e);

            return null;
        }

        return appInfo;
    }

    /**
     * The base applyBatch calls this provider's insert, update and delete for each operation. They
     * fetch the database from the same helper, so all of them run inside this transaction. If any
     * operation throws, setTransactionSuccessful is skipped and endTransaction rolls the whole
     * batch back.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        if (mDbOpenHelper == null) {
            // Returns null, not an empty array, when onCreate has not run yet.
            return null;
        }
        SQLiteDatabase db = mDbOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    @SuppressLint({"Range", "WrongConstant"})
    @Override
    public Bundle call(String method, String name, Bundle extras) {
        // Every branch fills this bundle, and a method name that matches no branch returns it
        // empty.
        Bundle bundle = new Bundle();
        //增加校验权限
        if (getContext().checkCallingPermission("com.oplus.permission.safe.SECURITY")
                != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "uid: " + Binder.getCallingUid()
                    + " has no permission to call permission provider");
            //添加默认值，返回给调用者
            bundle.putBoolean("setShortcutSuccess",
                    false);
            return bundle;
        }
        // 通过方法查询数据
        if ("getOplusPermission".equals(method)) {
            // Only the first row for the package is copied. A missing package, missing extras or
            // an exception leaves the bundle empty or partly filled.
            if (null != extras && extras.containsKey("packageName")) {
                String packageName = extras.getString("packageName");
                Cursor cursor = null;
                try {
                    SQLiteDatabase db = mDbOpenHelper.getWritableDatabase();
                    // Reads whichever table getTable maps CONTENT_URI to. getColumnIndex returns
                    // -1 for an absent column, which is why the Range lint check is suppressed.
                    cursor = db.query(getTable(PermissionContract.CONTENT_URI),
                            null, "pkg_name= ?",new String[] { packageName }, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        bundle.putInt("_id", cursor.getInt(cursor.getColumnIndex("_id")));
                        bundle.putString("pkg_name", cursor.getString(cursor.getColumnIndex("pkg_name")));
                        bundle.putLong("accept", cursor.getLong(cursor.getColumnIndex("accept")));
                        bundle.putLong("reject", cursor.getLong(cursor.getColumnIndex("reject")));
                        bundle.putLong("prompt", cursor.getLong(cursor.getColumnIndex("prompt")));
                        bundle.putInt("trust", cursor.getInt(cursor.getColumnIndex("trust")));
                    }
                } catch (Exception e) {
                    Logger2.error(TAG, e.getMessage());
                } finally {
                    try {
                        if (null != cursor) cursor.close();
                    } catch (Exception e) {
                        Logger2.error(TAG, e.getMessage());
                    }
                }
            }
        } else if ("getSuggestPermission".equals(method)) {
            try {
                // The helper's bundle replaces the empty one. If it throws, the caller still gets
                // the empty bundle.
                bundle = SuggestRecordReader.loadSuggestRecord(mDbOpenHelper, getContext(), name);
            } catch (Exception e) {
                Logger2.error(TAG, e.getMessage());
            }
        } else if ("getOptPermissionNum".equals(method)) {
            // A null, empty or "all" name returns the summed count; any other name returns that
            // one permission's state. Each call builds and inits a fresh manager, so nothing is
            // cached between calls.
            if (name == null || name.equals("") || name.equals("all")) {
                PresetPermissionManager manger = new PresetPermissionManager(getContext());
                manger.init();
                bundle.putInt("result", manger.sumOptPermissions());
            } else {
                PresetPermissionManager manger = new PresetPermissionManager(getContext());
                manger.init();
                bundle.putInt("result", manger.getPermissionState(name));
            }
        } else if ("getOptAppNum".equals(method)) {
            PresetPermissionManager manger = new PresetPermissionManager(getContext());
            manger.init();
            bundle.putInt("result", manger.countUnsetPermissions());
        } else if ("optPermissions".equals(method)) {
            // Only the "all" form does anything. Any other name returns a bundle without a result
            // key.
            if (name == null || name.equals("") || name.equals("all")) {
                PresetPermissionManager manger = new PresetPermissionManager(getContext());
                manger.init();
                manger.refreshAll();
                bundle.putBoolean("result", true);
            }
        } else if ("checkOplusPermission".equals(method)) {
            // Stays -1 when either extras key is missing or the package cannot be found.
            int state = -1;
            if (null != extras && extras.containsKey("packageName")
                    && extras.containsKey("permission")) {
                String packageName = extras.getString("packageName");
                String permission = extras.getString("permission");
                PackageInfo packageInfo = PackageInfoUtils.getPackageInfo(getContext(), packageName);
                if (packageInfo != null)
                    state = EventRecorder.getPermissionState(getContext(), packageInfo, permission);
            }
            bundle.putInt("state", state);
        } else if ("setOplusPermission".equals(method)
                || "setAffectPermission".equals(method)) {
            // Both method names follow this path. A missing state reads as -1, and then nothing
            // changes.
            if (extras == null) {
                return bundle;
            }
            String packageName = extras.getString("packageName");
            String permissionName = extras.getString("permission");
            // State 0 grants the whole group. Any other state revokes through setPermissionState,
            // with its fourth argument true only for 2, so state 2 calls
            // setPermissionState(context, pkg, false, true, false, group).
            int state = extras.getInt("state", -1);
            boolean fixed = extras.getBoolean("fixed", false);

            if (!TextUtils.isEmpty(packageName)
                    && !TextUtils.isEmpty(permissionName) && state != -1) {
                Log.d(TAG, "setAffectPermission: packageName=" + packageName
                        + ", permissionName=" + permissionName
                        + ", state=" + state + ", fixed=" + fixed);

                Context context = getContext();

                // A permission with no group mapping gets no group change, but it can still be
                // recorded below if it is a grouped permission.
                String name1 = AppNameUtils.getGroupForPermission(permissionName);
                PackageInfo pi = PackageInfoUtils.getPackageInfo(context, packageName);
                if (pi != null && name1 != null) {
                    List<String> groupNames = PackageInfoUtils.getGroupPermissions(context, pi, name1);
                    PermissionGroup group = PermissionGroup.create(context, name1, pi, groupNames);

                    if (group != null) {
                        if (0 == state) {
                            PackageInfoUtils.grantPermissions(context,
                                    group.getPackageInfo().packageName, true, group);
                        } else {
                            PackageInfoUtils.setPermissionState(context,
                                    packageName, false, 2 == state, false, group);
                        }
                    }
                }
                if (pi != null && PermissionFlags.isGroupedPermission(permissionName)) {
                    EventRecorder.setPermissionState(context, pi, permissionName, state);
                }
            }
            // Logs and returns result=true even when the inputs were invalid or nothing changed,
            // so true only means the request was handled.
            Logger2.info(TAG, "set OP from " + getCallingPackage() + " to "
                    + packageName + " , " + state);

            bundle.putBoolean("result", true);

        } else if ("getAffectPermissions".equals(method)) {
            // Unknown packages and missing extras return an empty bundle.
            if (extras == null) {
                return bundle;
            }
            String packageName = extras.getString("packageName");
            PackageInfo pi = PackageInfoUtils.getPackageInfo(getContext(), packageName);
            if (pi != null) {
                Log.d(TAG, "getAffectPermissions: " + packageName);
                Context context = getContext();

                // The full name list goes under "affectPermissions", and each name may also get
                // its own int[2] entry.
                ArrayList<String> filterPermissions = PackageInfoUtils.getPermissionNames(context, pi);

                bundle.putStringArrayList(
                        "affectPermissions",
                        filterPermissions);

                // Permission group records.
                PermissionGroupRegistry registry =
                        new PermissionGroupRegistry(context, filterPermissions);
                registry.loadGroups(filterPermissions, pi);
                for (String fname : filterPermissions) {
                    PermissionGroup g = registry.getGroupByPermission(fname);
                    if (g == null)
                        continue;
                    PermissionEntry center = g.getPermission(fname);
                    if (center == null) {
                        continue;
                    }
                    int[] result = new int[2];
                    // Slot 0 is 0 if granted, else 2 if system-fixed, else 1. Slot 1 is 1 for
                    // install-time or user-fixed permissions. A denied, user-fixed runtime
                    // permission gives [1, 1].
                    result[0] = center.isGranted() ? 0 : center.isSystemFixed() ? 2 : 1;
                    result[1] = center.isInstallTime() || center.isUserFixed() ? 1 : 0;

                    bundle.putIntArray(fname, result);
                }
            }
        } else if ("setPolicyFixedPermission".equals(method) ||
                "setSystemFixedPermission".equals(method)) {
            // All three keys must be present. A state outside 0 to 2 changes nothing but still
            // returns result=true. The policy form passes the flags (true, false) and the system
            // form passes (false, true).
            if (extras != null && extras.containsKey("packageName")
                    && extras.containsKey("permission")
                    && extras.containsKey("state")) {
                try {
                    String packageName =
                            extras.getString("packageName");
                    String permissionName =
                            extras.getString("permission");
                    int state = extras.getInt("state");
                    if (state == 0 || state == 1 || state == 2) {
                        if ("setPolicyFixedPermission".equals(method)) {
                            EventRecorder.setFixedPermission(getContext(), packageName, permissionName,
                                    state, true, false);
                        } else if ("setSystemFixedPermission".equals(method)) {
                            EventRecorder.setFixedPermission(getContext(), packageName, permissionName,
                                    state, false, true);
                        }
                        final Context context = getContext();
                        // 通知service,
                        Intent intent = new Intent(context, PermissionService.class);
                        intent.setAction("action.PACKAGE_REMOVED");
                        intent.putExtra("extra.PACKAGE_NAME", packageName);
                        context.startService(intent);
                    }
                    bundle.putBoolean("result", true);
                    Logger2.info(TAG, "set FP from " + getCallingPackage() + " to "
                            + packageName + " , " + permissionName + " , " + method);
                } catch (Exception e) {
                    Log.e(TAG, "set FP error.");
                }
            }
        } else if ("checkProtectedState".equals(method)) {
            try {
                // With personal info protection off, every form of this query returns false.
                if (!FeatureFlags.isPersonalInfoProtectionEnabled(getContext())) {
                    Logger2.debug(TAG, "disable personal info protection");
                    bundle.putBoolean("result", false);
                    return bundle;
                }

                // The result type depends on the query. A known short name plus packageName gives
                // a boolean, "all" gives the total protected-package count as an int, and a known
                // name alone gives its own count as an int. If two names have 3 and 2 protected
                // packages, "all" returns 5.
                if (name != null
                        && PermissionTables.getShortNames().contains(name)
                        && extras != null
                        && extras.containsKey("packageName")) {
                    String packageName =
                            extras.getString("packageName");
                    bundle.putBoolean("result", PrivacyProtectUtils
                            .hasPermissionState(getContext(), name, packageName));
                } else if (name != null
                        && "all".equals(name)) {
                    List<String> set = PermissionTables.getShortNames();
                    int t = 0;
                    for (String string : set) {
                        List<String> list = PrivacyProtectUtils
                                .getProtectedPackages(getContext(), string);
                        t += list.size();
                    }

                    bundle.putInt("result", t);
                } else if (name != null
                        && PermissionTables.getShortNames().contains(name)) {
                    List<String> list = PrivacyProtectUtils
                            .getProtectedPackages(getContext(), name);

                    bundle.putInt("result", list.size());
                } else {
                    bundle.putBoolean("result", false);
                }
            } catch (Exception e) {
                Log.e(TAG, "set CPS error.");
            }
        } else if ("setProtectedState".equals(method)) {
            if (name != null && PermissionTables.getShortNames().contains(name)
                    && extras != null
                    && extras.containsKey("packageName")
                    && extras.containsKey("state")) {
                try {
                    String appPackageName =
                            extras.getString("packageName");
                    boolean state = extras.getBoolean("state");

                    // The state only changes for a package in the name's protected non-system
                    // list; others are logged but left alone. No result key is ever set.
                    if (PrivacyProtectUtils.getProtectedNonSystemPackages(getContext(), name)
                            .contains(appPackageName)) {
                        PrivacyProtectUtils.updatePermissionState(getContext(), name, appPackageName, state);
                    }
                    Logger2.info(TAG, "set PS from " + getCallingPackage() + " to "
                            + appPackageName + " , " + state);
                } catch (Exception e) {
                    Log.e(TAG, "set SPS error.");
                }
            }
        } else if ("getInterceptData".equals(method)) {
            // Only the "permission" and "float_window" names are served; any other name returns an
            // empty bundle.
            if ("permission".equals(name)
                    || "float_window".equals(name)) {
                int ansData = InterceptDataStore.getInterceptResult(getContext(), name);
                bundle.putInt("result", ansData);
                Logger2.debug(TAG, "MGID " + name + " , " + ansData);
            }
        } else if ("clearInterceptData".equals(method)) {
            if ("permission".equals(name)
                    || "float_window".equals(name)) {
                InterceptDataStore.clearInterceptData(getContext(), name);
                Logger2.debug(TAG, "MCID " + name);
            }
        } else if ("getPrivacyProtectState".equals(method)) {
            // Adds up the protected packages over all short names, leaving out "calendar" when the
            // write_calendar_only switch is on. Counts of 4 and 1 give 5.
            int t = 0;
            for (String string : PermissionTables.getShortNames()) {

                //是否是去掉读取日程
                if (TextUtils.equals(string, "calendar") &&
                        FeatureFlags.PermissionSwitchRegistry.getSwitch("write_calendar_only").isEnabled(getContext())) {
                    continue;
                }
                List<String> list = PrivacyProtectUtils
                        .getProtectedPackages(getContext(), string);
                t += list.size();
            }
            // Either check below overrides the count with -1, even after it has been computed.
            if (!FeatureFlags.isPersonalInfoProtectionEnabled(getContext())) {
                Logger2.debug(TAG, "disable personal info protection");
                t = -1;
            }
            if (FeatureFlags.hasMissingDefaultApps(getContext())) {
                Logger2.debug(TAG, "isGoogleRsaTelecomModule");
                t = -1;
            }
            bundle.putInt("result", t);
            Logger2.debug(TAG, "MGPPS " + t);
        } else if ("skipPkgForOngoingUsage".equals(method)) {
            // skipAllSystem defaults to true when extras or the key is missing. The && binds
            // before ?:, so both must be present for the extra to be read.
            final boolean skipAllSys = extras != null && extras.containsKey("skipAllSystem")
                    ? extras.getBoolean("skipAllSystem") : true;
            boolean shouldSkip = false;
            if (!TextUtils.isEmpty(name)) {
                PackageInfo info = null;
                try {
                    info = getContext().getPackageManager()
                            .getPackageInfo(name, 4198400);
                } catch (PackageManager.NameNotFoundException e) {
                    Logger2.warn(TAG, "getPackageInfo error: " + e);
                }
                // A system app is skipped only when skipAllSys is true. Otherwise EventRecorder
                // decides, and an empty or unknown name gives false.
                shouldSkip = info != null && info.applicationInfo != null
                        && info.applicationInfo.isSystemApp() && skipAllSys;
                if (!shouldSkip && info != null && info.applicationInfo != null)
                    shouldSkip = EventRecorder.isSkippedPackage(getContext(), name, info);
            }
            Logger2.debug(TAG, "should pkg: " + name + " skipped for ongoing usage: " + shouldSkip);
            bundle.putBoolean("result", shouldSkip);
        } else if ("getVisibilityAttr".equals(method)) {
            if (!OplusFeatureConfigManager.getInstance().hasFeature("oplus.software.clipboard_notify_enabled")) {
                // Reports 1 when the feature is absent and 0 when it is present.
                bundle.putInt("com.oplus.settings.item_visible", 1);
            } else {
                bundle.putInt("com.oplus.settings.item_visible", 0);
            }
        } else if ("getDangerousPermission".equals(method)) {
            // Missing extras or an empty permission return a bundle without a result key.
            if (extras == null) return bundle;
            final String dangerousPermission = extras.getString("permission");
            if (TextUtils.isEmpty(dangerousPermission)) return bundle;
            bundle.putBoolean("result", EventRecorder.checkDangerous(getContext(), dangerousPermission));
        } else if ("getOplusShortcutState".equals(method)) {
            UserHandle user = null;
            if (null != extras) {
                user = extras.getParcelable("shortcutUserHandle", UserHandle.class);
            }
            // With no UserHandle in the extras, the provider's own context user is used.
            if (user == null) {
                user = UserHandle.of(getContext().getUserId());
            }
            int state = ShortcutPermissionManager.getInstance(getContext()).getPermission(name, user);
            Logger2.info(TAG, "get package: " + name + " and its shortcut state is: " + state);
            bundle.putInt("shortcutState", state);
        } else if ("setOplusShortcutState".equals(method)) {
            UserHandle user = null;
            // Starts at -1 so that an empty name fails the range check below; that branch writes
            // setShortcutSuccess=false again.
            int state = -1;
            //先校验参数
            if (TextUtils.isEmpty(name)) {
                bundle.putBoolean("setShortcutSuccess", false);
            } else {
                if (null != extras) {
                    user = extras.getParcelable("shortcutUserHandle", UserHandle.class);
                    // A missing shortcutState key reads as 0, which passes the range check.
                    state = extras.getInt("shortcutState");
                }
            }
            //如果user为null,使用当前用户
            if (user == null) {
                user = UserHandle.of(getContext().getUserId());
            }
            // Only states 0, 1 and 2 are applied; anything else reports failure without touching
            // ShortcutPermissionManager.
            if (state == -1 || !(state == 0 || state == 2 || state == 1)) {
                bundle.putBoolean("setShortcutSuccess", false);
            } else {
                // Writes the state of the PIN_SHORTCUT permission for this package and user.
                ShortcutPermissionManager.getInstance(getContext()).updatePermission("oplus.permission.PIN_SHORTCUT"
                        , name, user, state);
                bundle.putBoolean("setShortcutSuccess", true);
            }
            Logger2.info(TAG, "set package: " + name + " to state: " + state);
        }

        return bundle;
    }

}

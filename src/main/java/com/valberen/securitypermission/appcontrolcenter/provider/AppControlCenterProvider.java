/*
 * ContentProvider that does its work only through call(); the standard query, insert, update and
 * delete methods return null or 0. A caller is served only if its package or uid is in
 * TrustedPackages and it holds the SECURITY permission, and the method name then selects a
 * handler. Controlled apps are stored in the "controlled_app_info" preferences, with one string
 * set of permissions per package key. makeRiskAppControlled revokes permissions through
 * ControlledAppInfoManager and saves the map it returns. The list, lookup and delete handlers read
 * or edit those entries, while liftControls hands clearing over to ControlledAppInfoManager.
 */
package com.valberen.securitypermission.appcontrolcenter.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

import com.valberen.securitypermission.statistics.StatisticJobUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import app.log.Logger2;

import app.util.PackageUtils;

import app.blockrecord.ControlledAppInfoManager;

import security.whitelist.TrustedPackages;

public class AppControlCenterProvider extends ContentProvider {

    /**
     * Returned under the "version" key by getAppControlCenterVersion.
     */
    private static final int CONTROL_CENTER_VERSION = 2;


    private static final String TAG = "AppControlCenterProvider";
    /**
     * Bundle key for the incoming map in makeRiskAppControlled and for the outgoing package list
     * in getAppControlledAppList.
     */
    public static final String CONTROLLED_APP_LIST_KEY = "applist";
    /**
     * Holds a single package name for lookup and delete, but an ArrayList of names in
     * liftControls.
     */
    public static final String CONTROLLED_INFO_KEY_NAME = "pkg_name";
    public static final String CONTROLLED_INFO_VALUE_NAME = "target_permissions";
    public static final String CONTROLLED_APP_INFO_FILE_NAME = "controlled_app_info";
    public static final String METHOD_MAKE_APP_CONTROLLED = "makeRiskAppControlled";//管控应用的权限
    public static final String METHOD_GET_CONTROLLED_APP_LIST = "getAppControlledAppList";//获取应用列表
    public static final String METHOD_GET_CONTROLLED_PERMISSION_LIST = "getControlledPermissionList";//获取应用管控的权限
    public static final String METHOD_DELETE_CONTROLLED_INFO = "deleteControlledInfo";//清除已管控应用及权限记录
    private static final String METHOD_GET_CONTROL_CENTER_VERSION = "getAppControlCenterVersion";//获取管控中心版本
    public static final String METHOD_LIFT_APP_CONTROLS = "liftControls";
    private static final String COMPONENT_SECURITY_PERMISSION = "com.oplus.permission.safe.SECURITY";
    private static final String RESULT_KEY = "result"; //结果key名称定义

    @Override
    public boolean onCreate() {
        // No setup happens here; each handler opens its preferences through getContext() when
        // called.
        return false;
    }

    @Override
    public Cursor query(Uri url, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No data is served through queries; callers must use call().
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri url, String where, String[] whereArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    private Bundle getAppControlCenterVersion() {
        Bundle bundle = new Bundle();
        bundle.putInt("version", CONTROL_CENTER_VERSION);
        return bundle;
    }

    private Bundle getAppControlledAppList() {
        Context context = getContext();
        String line1;
        SharedPreferences sharedPreferences = context.getSharedPreferences(CONTROLLED_APP_INFO_FILE_NAME, Context.MODE_PRIVATE);
        // The file also holds a "last_report_time" entry, which is not a package; it is deleted
        // here and also removed from the key list below.
        sharedPreferences.edit().remove("last_report_time").apply();
        // After that removal, every key left in the file is a package name.
        Set<String> keySet = sharedPreferences.getAll().keySet();
        ArrayList<String> result = new ArrayList<>(keySet);
        result.remove("last_report_time");

        line1 = "getAppControlledAppList: result=" + result;
        Logger2.info(TAG, line1);


        //只保留能获取到应用标签的包名
        ArrayList<String> collected = (ArrayList<String>) result.stream().filter((pkg) ->
                PackageUtils.getAppLabel(context, pkg) != null).collect(Collectors.toList());

        //获取结果已管控的应用包名写入applist
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(CONTROLLED_APP_LIST_KEY, collected);
        return bundle;
    }

    private Bundle getControlledPermissionList(Bundle bundle) {
        Context context = getContext();
        String pkgName = bundle.getString(CONTROLLED_INFO_KEY_NAME);
        if (pkgName == null) {
            // A missing name returns a null bundle rather than an empty list.
            return null;
        }
        //根据包名查询获取已管控的权限列表
        SharedPreferences sharedPreferences = context.getSharedPreferences(CONTROLLED_APP_INFO_FILE_NAME, Context.MODE_PRIVATE);
        // An unknown package gives an empty list, not null.
        Set<String> result = sharedPreferences.getStringSet(pkgName, new HashSet<>());
        ArrayList<String> arrayList = new ArrayList<>(result);


        //获取结果对应包名的已管控权限列表写入bundle的target_permissions
        Bundle bundle1 = new Bundle();
        bundle1.putStringArrayList(CONTROLLED_INFO_VALUE_NAME, arrayList);
        return bundle1;
    }

    private Bundle deleteControlledInfo(Bundle bundle) {
        Context context = getContext();
        String pkgName = bundle.getString(CONTROLLED_INFO_KEY_NAME);
        if (pkgName == null) {
            return null;
        }
        Object object = context.getSharedPreferences(CONTROLLED_APP_INFO_FILE_NAME, Context.MODE_PRIVATE);
        ((SharedPreferences) object).edit().remove(pkgName).apply();
        // Returns null whether or not an entry was removed.
        return null;
    }

    private Bundle makeRiskAppControlled(Bundle bundle) {
        // The caller is logged and reported as operation 1 before its input is checked, so
        // rejected requests are counted too.
        String pkgName = getCallingPackage();
        Logger2.debug(TAG, "package " + Binder.getCallingUid() + " : " + pkgName + " call makeRiskAppControlled");
        Bundle bundle1 = new Bundle();
        Context context = getContext();
        StatisticJobUtils.reportControlCenterOperation(context, 1, pkgName);
        // Null extras or a missing "applist" key give result false without any revoking.
        if (bundle == null || !bundle.containsKey(CONTROLLED_APP_LIST_KEY)) {
            bundle1.putBoolean(RESULT_KEY, false);
            return bundle1;
        }
        try {
            // The value is cast to HashMap without type checks; a wrong type throws, which the
            // catch below turns into false.
            HashMap map = bundle.getSerializable(CONTROLLED_APP_LIST_KEY, HashMap.class);
            Map<String, List<String>> map1 = ControlledAppInfoManager.revokePermissions(getContext(), map);
            // The result is true exactly when ControlledAppInfoManager returns a non-null map.
            bundle1.putBoolean(RESULT_KEY, map1 != null);
            if (map1 != null) {
                SharedPreferences.Editor edit = getContext().getSharedPreferences(CONTROLLED_APP_INFO_FILE_NAME, Context.MODE_PRIVATE).edit();
                for (Map.Entry<String, List<String>> entry : map1.entrySet()) {
                    // Each returned package's set replaces any stored one, and duplicates
                    // collapse; for example ["X","X","Y"] is stored as {X,Y}.
                    edit.putStringSet(entry.getKey(), new HashSet<>(entry.getValue()));
                }
                edit.apply();
            }
        } catch (Exception e) {
            // Any exception, including one from revoking, gives false; edits made before apply()
            // are not saved.
            Logger2.debug(TAG, "get info which waiting for making controlled error : " + e.getMessage());
            bundle1.putBoolean(RESULT_KEY, false);
        }
        return bundle1;
    }

    private Bundle liftControls(Bundle control) {
        String pkgName = getCallingPackage();
        Logger2.debug(TAG, "package " + Binder.getCallingUid() + " : " + pkgName + " call makeRiskAppControlled");
        // Reported as operation 2, unlike the 1 used for making apps controlled.
        StatisticJobUtils.reportControlCenterOperation(getContext(), 2, pkgName);
        Bundle result = new Bundle();
        ArrayList<String> packageNames = control.getStringArrayList(CONTROLLED_INFO_KEY_NAME);
        // A missing list gives false and leaves all stored controls in place.
        if (packageNames == null) {
            result.putBoolean(RESULT_KEY, false);
            return result;
        } else {
            ControlledAppInfoManager.clearControlledInfo(this.getContext(), packageNames);
            result.putBoolean(RESULT_KEY, true);
            return result;
        }
    }


    /**
     * 实现call方法，该方法需检查调用者权限，通过判断调用包名和方法名，实现业务分支
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        String pkgName = getCallingPackage();
        int callingUid = Binder.getCallingUid();
        // A caller is rejected only if both its package name and its uid are untrusted, so a match
        // on either one passes this check.
        if (!TrustedPackages.packageNames.contains(pkgName) && !TrustedPackages.uids.contains(callingUid)) {
            Logger2.warn(TAG, "pkg: " + pkgName + " can not use this provider");
            return null;
        }
        //检查调用者权限：com.oplus.permission.safe.SECURITY
        if (getContext().checkCallingPermission(COMPONENT_SECURITY_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
            Logger2.warn(TAG, "pkg: " + pkgName + " has no permission to call control-center provider");
            return null;
        }
        Bundle bundle = null;
        switch (method) {
            case METHOD_MAKE_APP_CONTROLLED:
                bundle = makeRiskAppControlled(extras);
                break;
            case METHOD_GET_CONTROLLED_APP_LIST:
                bundle = getAppControlledAppList();
                break;
            case METHOD_GET_CONTROLLED_PERMISSION_LIST:
                bundle = getControlledPermissionList(extras);
                break;
            case METHOD_DELETE_CONTROLLED_INFO:
                bundle = deleteControlledInfo(extras);
                break;
            case METHOD_LIFT_APP_CONTROLS:
                bundle = liftControls(extras);
                break;
            case METHOD_GET_CONTROL_CENTER_VERSION:
                bundle = getAppControlCenterVersion();
                break;
            // Unknown method names fall through and return null, the same as a rejected caller.
            default:
                break;
        }

        return bundle;
    }
}

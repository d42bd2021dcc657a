/*
 * Holds, for one package, its package info, its permission names and a PermissionGroupRegistry
 * over them. runtimeSupported is cleared when the app targets below API 23 (M). All the work
 * happens in the constructor, and nothing in this class reads the fields afterwards.
 */
package app.permission5;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import permission.PermissionGroupRegistry;

import java.util.ArrayList;

import permission.control.PackageInfoUtils;

public class PermissionRecordUiModel extends PermissionBaseModel {
    private final String tag = "PermissionRecordUiModel";
    private Context appContext;
    private PackageInfo packageInfo;
    private boolean runtimeSupported = true;
    private PermissionGroupRegistry permissionGroups;
    private ArrayList<String> permissions;

    public PermissionRecordUiModel(Context context, String packageName) {
        // The passed context is kept as given, not swapped for the application context.
        appContext = context;
        packageInfo = PackageInfoUtils.getPackageInfo(context, packageName);
        permissions = PackageInfoUtils.getPermissionNames(appContext, packageInfo);
        permissionGroups = new PermissionGroupRegistry(appContext, permissions);
        if (packageInfo != null && packageInfo.applicationInfo.targetSdkVersion < Build.VERSION_CODES.M){
            runtimeSupported = false;
        }
    }
}

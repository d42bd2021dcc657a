/*
 * Static helpers for permission dialogs: one finds a package's display label, falling back to the
 * package name. Another maps a permission name to impact text by its position in
 * PermissionConstants.permissionList. The class also holds two fixed lists of permission names.
 */
package com.valberen.securitypermission.permission.dialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.List;

import com.oplus.securitypermission.R;

import app.jaltalor.PermissionConstants;

import app.log.Logger2;

public class PermissionDialogUtils {

    static final List<String> readPermissions = Arrays.asList(
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_SMS,
            "android.permission.READ_MMS",
            Manifest.permission.ACCESS_FINE_LOCATION
    );

    static final List<String> sendPermissions = Arrays.asList(
            Manifest.permission.CALL_PHONE,
            Manifest.permission.SEND_SMS,
            "android.permission.SEND_MMS"
    );

    @SuppressLint("WrongConstant")
    static String getAppLabel(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        String appLabel = null;
        try {
            // When the package is not found, the error is logged, appLabel stays null and the
            // package name is returned.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 4194432);
            appLabel = packageManager.getApplicationLabel(applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException notFoundException) {
            Logger2.errorWithTag("PermissionDialogUtils", notFoundException.getMessage());
        }
        if (appLabel != null) {
            return appLabel;
        } else {
            appLabel = packageName;
        }
        return appLabel;
    }

    static String getPermissionDescription(Context context, String permName) {
        // Relies on the string array using the order of permissionList. An index past the array's
        // end falls through, e.g. index 5 with 5 entries.
        String[] permValues = context.getResources().getStringArray(R.array.oshare_permission_global_impact);
        List<String> permissionImpact = Arrays.asList(permValues);
        // indexOf gives -1 when the name is not in the list, so only an index inside both lists
        // picks array text.
        int index = PermissionConstants.permissionList.indexOf(permName);
        if (index > -1 && index < permissionImpact.size()) {
            return permissionImpact.get(index);
        } else if ("com.android.permission.GET_INSTALLED_APPS".equals(permName)) {
            return context.getString(R.string.permission_install_packages_impact);
        } else {
            return "";
        }
    }
}

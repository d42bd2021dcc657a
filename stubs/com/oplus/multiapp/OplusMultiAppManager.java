// Stand-in for the vendor framework's com.oplus.multiapp.OplusMultiAppManager (cloned apps live in user 999), answered from this host's PackageManager.
package com.oplus.multiapp;

import android.app.ActivityThread;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.UserManager;

import java.util.ArrayList;
import java.util.List;

public class OplusMultiAppManager {
    private static final int MULTI_APP_USER_ID = 999;
    private static final OplusMultiAppManager INSTANCE = new OplusMultiAppManager();

    public static OplusMultiAppManager getInstance() {
        return INSTANCE;
    }

    /** Packages (not system apps) installed in the multi-app user; type is the vendor's list kind. */
    public List<String> getMultiAppList(int type) {
        List<String> result = new ArrayList<>();
        Application app = ActivityThread.currentApplication();
        if (app == null || app.getSystemService(UserManager.class).getUserInfo(MULTI_APP_USER_ID) == null) {
            return result;
        }
        for (PackageInfo info : app.getPackageManager().getInstalledPackagesAsUser(0, MULTI_APP_USER_ID)) {
            if (info.applicationInfo != null && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                result.add(info.packageName);
            }
        }
        return result;
    }

    /** The label of the package's clone, or null when there is none. */
    public String getMultiAppAlias(String packageName) {
        Application app = ActivityThread.currentApplication();
        if (app == null) {
            return null;
        }
        PackageManager pm = app.getPackageManager();
        try {
            return pm.getApplicationInfoAsUser(packageName, 0, MULTI_APP_USER_ID).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}

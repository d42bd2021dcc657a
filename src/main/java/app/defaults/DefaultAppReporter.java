/*
 * Sends an analytics event once a week at most, for each default-app type whose chosen package
 * changed since the last report. It runs only for the owner user, with default apps enabled and
 * device setup complete. State is kept in a private shared-preferences file: "time_millis" holds
 * the last run, and one entry per app type holds the last reported package. report() does all
 * checks and writes in one pass.
 */
package app.defaults;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;


import permission.control.PackageNameFilter;

import analytics.Analytics;

import app.defaults3.DefaultAppManager;
import app.defaults3.DefaultAppProvider;
import app.defaults3.DefaultAppUtils;

public class DefaultAppReporter {

    public static void report(Context context) {
        if (context.getUserId() != UserHandle.USER_OWNER) {
            return;
        }
        if (!DefaultAppUtils.isDefaultAppsEnabled()) {
            return;
        }
        if (!DefaultAppUtils.isSetupComplete(context)) {
            Log.e("DefaultAppDCS", "Device setup incomplete");
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("default_app_dcs",
                Context.MODE_PRIVATE);
        long timeMillis = sp.getLong("time_millis", 0);
        long now = System.currentTimeMillis();
        // 7*24*60*60*1000L is 604,800,000 ms, one week; the L suffix keeps the product in long. A
        // missing timestamp reads as 0, so a first run goes on.
        if (now - timeMillis < 7 * 24 * 60 * 60 * 1000L) {
            Log.d("DefaultAppDCS", "DCS has been sent.");
            return;
        }
        List<DefaultAppProvider> defaultApps = DefaultAppManager.getInstance(context).getDefaultApps();
        SharedPreferences.Editor editor = sp.edit();
        for (DefaultAppProvider defaultApp : defaultApps) {
            if (defaultApp.getDefaultPackages().isEmpty()) {
                continue;
            }
            String type = defaultApp.getAppType();
            String packageName = defaultApp.getDefaultPackage();
            // A type whose package equals the stored value is skipped, so each change is reported
            // once. A null stored value never equals a non-null package.
            if (TextUtils.equals(packageName, sp.getString(type, null))) {
                continue;
            }
            Map<String, String> params = new HashMap<>();
            params.put("type", type);
            params.put("default", PackageNameFilter.filter(packageName));
            Analytics.logEvent(context, "KVEvent", "QX_default_app", params);
            Log.i("DefaultAppDCS", "report default app: " + "type=" + defaultApp.getCategory()
                    + ", package=" + packageName);
            editor.putString(type, packageName);
        }
        // The timestamp is saved even when no type was reported, so the next attempt waits another
        // week; apply() writes asynchronously.
        editor.putLong("time_millis", now).apply();
    }

}

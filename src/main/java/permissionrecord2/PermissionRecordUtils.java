/*
 * Reads and writes the permission-record settings kept in Settings.Secure: an on/off switch and
 * three count thresholds, each with a fixed default that is used when the context is null. Setters
 * log their value and write it, logging instead of throwing when the write fails. The class also
 * clears the record table through a content provider call, asks the system activity manager to
 * sync records through reflection, opens a behavior-detail screen for a package, and gives
 * day-boundary helpers built on the default Calendar.
 */
package permissionrecord2;

import android.app.Activity;
import android.app.OplusActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;

import com.valberen.securitypermission.permissionrecord.page.AppBehaviorDetailActivity;

import pritenix.FeatureFlags;

import app.log.Logger2;

import java.lang.reflect.Method;
import java.util.Calendar;

public class PermissionRecordUtils {
    private static final String TAG = "PermissionRecordUtils";
    // Last value written by setDbCountThresh; -1 until then.
    private static int cachedDbCountThresh = -1;

    /**
     * Asks the record provider to run its clear_table method with no argument and no extras; a
     * null context or any thrown exception is only logged.
     */
    public static void clearPermRecord(Context context) {
        if (context != null) {
            try {
                context.getContentResolver().call(RecordProviderContract.RECORD_URI, "clear_table", (String) null, (Bundle) null);
            } catch (Exception e) {
                Logger2.error(TAG, "Exception happens when clearing perm record: " + e.getMessage());
            }
        } else {
            Logger2.error(TAG, "fail to clear permission record since context is null");
        }
    }

    /**
     * Returns the secure setting bad_app_thresh, or 5000 when the context is null, the setting is
     * absent, or the read throws.
     */
    public static int getBadAppThresh(Context context) {
        if (context == null) {
            return 5000;
        }
        try {
            return Settings.Secure.getInt(context.getContentResolver(), "bad_app_thresh", 5000);
        } catch (Exception e) {
            Logger2.error(TAG, "fail to read bad app thresh");
            return 5000;
        }
    }

    /**
     * A cached value is used only when it is positive, so after setDbCountThresh(ctx, 0) every
     * call reads the setting again; without a cache the setting is read with default 700000, and a
     * null context gives 700000 directly.
     */
    public static int getDbCountThresh(Context context) {
        int i = cachedDbCountThresh;
        if (i > 0) {
            return i;
        }
        if (context != null) {
            return Settings.Secure.getInt(context.getContentResolver(), "db_count_thresh", 700000);
        }
        return 700000;
    }

    public static long getTodayStartMillis() {
        Calendar calendar = Calendar.getInstance();
        // Zeroing these gives local midnight of the current day in the default time zone.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static int getDayOfYear(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // 1 to 366, so values from different years can compare equal.
        return calendar.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Same pattern as getBadAppThresh, with key perm_record_count_thresh and default 500000.
     */
    public static int getPermRecordCountThresh(Context context) {
        if (context == null) {
            return 500000;
        }
        try {
            return Settings.Secure.getInt(context.getContentResolver(), "perm_record_count_thresh", 500000);
        } catch (Exception e) {
            Logger2.error(TAG, "fail to read perm record count thresh");
            return 500000;
        }
    }

    /**
     * Recording is off whenever the permission-intercept flag is off; otherwise the stored switch
     * decides, where only the value 1 counts as on and a missing setting reads as 1. A null
     * context, or a read that throws, falls through to true.
     */
    public static boolean isPermRecordEnabled(Context context) {
        try {
            if (!FeatureFlags.isPermissionInterceptEnabled()) {
                return false;
            }
            if (context != null) {
                if (1 != Settings.Secure.getInt(context.getContentResolver(), "perm_record_switch_state", 1)) {
                    return false;
                }
                return true;
            }
        } catch (Exception e) {
            Logger2.error(TAG, "fail to read perm record switch");
        }
        return true;
    }

    /**
     * The Activity both supplies the package manager and starts the detail screen, so it must be
     * non-null; getPackageManager runs before the try.
     */
    public static void openAppBehaviorDetail(Activity context, String pkg) {
        PackageManager pm = context.getPackageManager();
        try {
            // The label is looked up for the caller's user, and a missing package is only
            // logged, so nothing is opened.
            String label = pm.getApplicationInfoAsUser(pkg, PackageManager.GET_META_DATA, context.getUserId()).loadLabel(pm).toString().trim();
            Intent intent = new Intent(context, AppBehaviorDetailActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("packageName", pkg);
            bundle.putString("packageLabel", label);
            intent.addCategory("android.intent.category.DEFAULT");
            // The extras carry the package name and its trimmed label for the detail screen, plus
            // the caller's own package under navigate_parent_package.
            intent.putExtra("navigate_parent_package", context.getPackageName());
            intent.putExtras(bundle);
            context.startActivity(intent);
        } catch (PackageManager.NameNotFoundException ex) {
            Logger2.error(TAG, ex.getMessage());
        } catch (Exception ex2) {
            Logger2.error(TAG, ex2.getMessage());
        }
    }

    /**
     * Looks up the no-argument syncPermissionRecord on a new activity manager instance and invokes
     * it by reflection; if the method is absent or the call throws, the failure is logged and
     * nothing else happens.
     */
    public static void syncPermRecord() {
        OplusActivityManager oplusAm = new OplusActivityManager();
        try {
            Method method = OplusActivityManager.class.getDeclaredMethod("syncPermissionRecord", new Class[0]);
            method.invoke(oplusAm, new Object[0]);
            Logger2.info(TAG, "syncPermissionRecord success");
        } catch (Exception e) {
            Logger2.error(TAG, "syncPermissionRecord fail: " + e);
        }
    }

    /**
     * Writes the threshold as given, with no range check; a null context skips the write without
     * logging.
     */
    public static void setBadAppThresh(Context context, int threshold) {
        if (context != null) {
            try {
                Logger2.debug(TAG, "updateBadAppThresh: " + threshold);
                Settings.Secure.putInt(context.getContentResolver(), "bad_app_thresh", threshold);
            } catch (Exception e) {
                Logger2.error(TAG, "fail to write bad app thresh");
            }
        }
    }

    /**
     * The setting is written before the cache, so if the write throws, the cache keeps its old
     * value and getDbCountThresh keeps returning it.
     */
    public static void setDbCountThresh(Context context, int count) {
        if (context != null) {
            try {
                Logger2.debug(TAG, "updateDBCountThresh: " + count);
                Settings.Secure.putInt(context.getContentResolver(), "db_count_thresh", count);
                cachedDbCountThresh = count;
            } catch (Exception e) {
                Logger2.error(TAG, "fail to write db count thresh");
            }
        }
    }

    public static void setPermRecordSwitch(Context context, boolean enabled) {
        try {
            boolean z = false;
            // The stored state is on only when both the feature flag and enabled are true, so
            // enabled=true with the flag off writes 0.
            if (FeatureFlags.isPermissionInterceptEnabled() && enabled) {
                z = true;
            }
            boolean enabled2 = z;
            if (context != null) {
                Logger2.debug(TAG, "updatePermRecordSwitchState: " + enabled2);
                Settings.Secure.putInt(context.getContentResolver(), "perm_record_switch_state", enabled2 ? 1 : 0);
            }
        } catch (Exception e) {
            Logger2.error(TAG, "fail to write perm record switch");
        }
    }

    /**
     * Like setBadAppThresh, but for perm_record_count_thresh, which getPermRecordCountThresh reads
     * back.
     */
    public static void setPermRecordCountThresh(Context context, int thresh) {
        if (context != null) {
            try {
                Logger2.debug(TAG, "updateRecordCountThresh: " + thresh);
                Settings.Secure.putInt(context.getContentResolver(), "perm_record_count_thresh", thresh);
            } catch (Exception e) {
                Logger2.error(TAG, "fail to write perm record count thresh");
            }
        }
    }
}

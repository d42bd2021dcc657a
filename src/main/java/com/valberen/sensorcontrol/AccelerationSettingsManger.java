/*
 * Keeps an in-memory, per-user table of sensor acceleration settings for packages, shared through
 * one static instance. Entries are keyed as package name + "#" + user ID in a ConcurrentHashMap; a
 * missing entry reads as 0, and setting 0 removes it. Each set looks up the package's uid and
 * passes it to every registered OnPermissionsChangedListener. init has to run before any set: it
 * stores the context that notifyPackageChanged uses, reads the enabled flag, and registers a
 * receiver that drops a package's entry when the package is uninstalled rather than replaced.
 */
package com.valberen.sensorcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.UserHandle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import app.log.Logger2;

import permission3.AccelerationPermissionUtils;

public class AccelerationSettingsManger {

    private static final AccelerationSettingsManger instance = new AccelerationSettingsManger();

    /**
     * Read once in init; later changes to the underlying state are not seen here until init runs
     * again.
     */
    private boolean enabled;

    private final ConcurrentHashMap<String, SensorSetting> settings = new ConcurrentHashMap<>();

    /**
     * Guarded by the instance lock: add, remove and notify are all synchronized, so iteration
     * never overlaps a change to the list.
     */
    private ArrayList<PackageManager.OnPermissionsChangedListener> listeners = new ArrayList<>();

    /**
     * Set by init and needed by notifyPackageChanged, which every setSettingForUser call past its
     * guard reaches.
     */
    private Context context;

    private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final Uri data = intent.getData();
            if (data == null) {
                return;
            }
            // For package broadcasts, the scheme-specific part is the package name:
            // package:com.example gives com.example.
            final String pkgList = data.getSchemeSpecificPart();
            if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                // An app update sends PACKAGE_REMOVED with EXTRA_REPLACING true, so the entry is
                // kept then and dropped only on a real uninstall.
                if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    // Only the key for the receiving context's user is removed; entries for the
                    // same package under other users stay.
                    settings.remove(buildKey(pkgList, context.getUserId()));
                }
            }
        }
    };

    private AccelerationSettingsManger() {
    }

    public static AccelerationSettingsManger getInstance() {
        return instance;
    }

    /**
     * Joins the package and user with "#", so com.example for user 10 becomes com.example#10.
     */
    private String buildKey(String pkgName, int userId) {
        StringBuilder builder = new StringBuilder();
        builder.append(pkgName);
        builder.append("#");
        builder.append(userId);

        return builder.toString();
    }

    private String buildKeyForUser(String pkgName, UserHandle user) {
        return buildKey(pkgName, user.getIdentifier());
    }

    /**
     * Listeners run while the instance lock is held, so another thread calling add or remove waits
     * until every callback returns.
     */
    private synchronized void notifyPermissionsChanged(int uid) {
        for (PackageManager.OnPermissionsChangedListener listener : listeners) {
            listener.onPermissionsChanged(uid);
        }
    }

    public synchronized void addPermissionsChangedListener(PackageManager.OnPermissionsChangedListener listener) {
        // Duplicates are skipped so that each listener is called once per change.
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
    }

    /**
     * Returns the live map itself, so changes made through it skip the listener calls that
     * setSettingForUser makes.
     */
    public ConcurrentHashMap<String, SensorSetting> getSettingsMap(Context context) {
        return settings;
    }

    public int getSettingForCurrentUser(String pkgName) {
        return getSettingForUser(pkgName, UserHandle.of(UserHandle.myUserId()));
    }

    public int getSettingForUser(String pkgName, UserHandle user) {
        String key = buildKeyForUser(pkgName, user);
        SensorSetting sensorSetting = settings.get(key);
        if (sensorSetting == null) {
            return 0;
        }
        return sensorSetting.value;
    }

    public void init(Context context) {
        this.context = context;
        enabled = AccelerationPermissionUtils.isEnabled(context);
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addDataScheme("package");
        // RECEIVER_EXPORTED lets the system's package broadcasts reach this receiver.
        this.context.registerReceiver(packageReceiver, packageFilter, Context.RECEIVER_EXPORTED);

        getSettingsMap(context);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void notifyPackageChanged(String pkgName) {
        try {
            // Looks up the package's uid through the stored context; if the package is not
            // installed, the exception is logged and no listener is called.
            ApplicationInfo applicationInfo = context.getPackageManager().getPackageInfo(pkgName, 0).applicationInfo;
            if (applicationInfo != null) {
                notifyPermissionsChanged(applicationInfo.uid);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger2.error("AccelerationSettingsManger", "notifyPermissionsChanged NameNotFoundException = " + e.getMessage());
        }
    }

    public void onSettingsUpdated(String pkg, int userId, boolean overwriteTimeStamps, boolean fromBackup) {
    }

    public synchronized void removePermissionsChangedListener(PackageManager.OnPermissionsChangedListener listener) {
        listeners.remove(listener);
    }

    public void setSetting(String pkgName, int value) {
        setSettingForUser(pkgName, value, UserHandle.of(UserHandle.myUserId()));
    }

    /**
     * Listeners are notified after the map changes, so one reading the value in the callback sees
     * the new value. Setting value 0 removes the entry rather than storing 0, since a
     * missing entry already reads as 0.
     */
    public void setSettingForUser(String pkgName, int value, UserHandle user) {
        // An empty package name or a null user returns here without notifying anyone.
        if (TextUtils.isEmpty(pkgName) || user == null) {
            return;
        }

        String key = buildKeyForUser(pkgName, user);
        SensorSetting currentSetting = settings.get(key);
        if (value == 0) {
            if (currentSetting != null) {
                settings.remove(key);
            }
        } else {
            if (currentSetting == null) {
                SensorSetting newSetting = new SensorSetting();
                newSetting.value = value;
                newSetting.packageKey = key;
                newSetting.packageName = pkgName;
                newSetting.userId = user.getIdentifier();
                settings.put(key, newSetting);
            } else {
                // The existing entry is updated in place, so its key, package and user fields keep
                // their values.
                currentSetting.value = value;
            }
        }
        // Notification happens on every call past the guard, even when the value is unchanged or a
        // 0 removed nothing.
        notifyPackageChanged(pkgName);
    }

    /**
     * One setting for one package and user; packageKey holds the same string as the map key.
     */
    public static class SensorSetting implements Parcelable {

        public static final Creator<SensorSetting> CREATOR = new Creator<SensorSetting>() {
            @Override
            public SensorSetting createFromParcel(Parcel in) {
                return new SensorSetting(in);
            }

            @Override
            public SensorSetting[] newArray(int size) {
                return new SensorSetting[size];
            }
        };
        String packageKey;
        int userId;
        String packageName;
        int value;

        protected SensorSetting() {
        }

        /**
         * Reads the fields in the order writeToParcel writes them (key, user ID, package name,
         * value), so the two methods must change together.
         */
        protected SensorSetting(Parcel in) {
            packageKey = in.readString16NoHelper();
            userId = in.readInt();
            packageName = in.readString16NoHelper();
            value = in.readInt();
        }

        @Override
        public int describeContents() {
            // Holds no file descriptors, so no content flags are set.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString16NoHelper(packageKey);
            dest.writeInt(userId);
            dest.writeString16NoHelper(packageName);
            dest.writeInt(value);
        }
    }
}

package app.jaltalor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One per process. Watches package installs, updates and removals and runtime permission changes
 * of the user, and tells its listeners on the main thread. Changes this app makes outside the
 * platform's permission state (lock screen, installed-apps list, protect tables) are passed in
 * through onPermissionChanged and reach the same permission listeners.
 */
public final class AutoRevokeManager {

    /**
     * Told when the set of packages changed.
     */
    public interface ItemListener {
        default void onDataChanged() {
        }

        default void onPackagesLoaded(List<PackageInfo> packages) {
        }
    }

    private static AutoRevokeManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<ItemListener> itemListeners = new CopyOnWriteArrayList<>();
    private final List<PackageManager.OnPermissionsChangedListener> permissionListeners = new CopyOnWriteArrayList<>();

    private AutoRevokeManager(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                for (ItemListener listener : itemListeners) {
                    listener.onDataChanged();
                }
            }
        }, filter);
        context.getPackageManager().addOnPermissionsChangeListener(this::onPermissionChanged);
    }

    public static synchronized AutoRevokeManager getInstance(Context context) {
        if (instance == null) {
            instance = new AutoRevokeManager(context.getApplicationContext());
        }
        return instance;
    }

    public void addItemListener(ItemListener listener) {
        itemListeners.add(listener);
    }

    public void removeItemListener(ItemListener listener) {
        itemListeners.remove(listener);
    }

    public void addPermissionsChangedListener(PackageManager.OnPermissionsChangedListener listener) {
        permissionListeners.add(listener);
    }

    public void removePermissionsChangedListener(PackageManager.OnPermissionsChangedListener listener) {
        permissionListeners.remove(listener);
    }

    /**
     * Tells the permission listeners that permissions of the uid changed; callable from any
     * thread.
     */
    public void onPermissionChanged(int uid) {
        handler.post(() -> {
            for (PackageManager.OnPermissionsChangedListener listener : permissionListeners) {
                listener.onPermissionsChanged(uid);
            }
        });
    }
}

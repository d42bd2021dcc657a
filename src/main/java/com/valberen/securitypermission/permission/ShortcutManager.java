/*
 * Keeps one process-wide connection to the cache service and forwards calls to it over the
 * PermissionCache interface. The singleton is created lazily with double-checked locking on a
 * volatile field, and the context from the first call is used for every later bind. Nothing binds
 * at construction: the connection starts only when rebind is called or when a call finds no
 * service, and such a call returns a fallback instead of waiting. When the service disconnects,
 * the reference is cleared and a new bind starts at once.
 */
package com.valberen.securitypermission.permission;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.UserHandle;
import android.util.Log;

import java.util.Map;

import app.log.Logger2;

public class ShortcutManager {
    private static volatile ShortcutManager instance = null;
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger2.debug("ShortcutManager", "onServiceConnected");
            // asInterface yields the local object if the service runs in this process, and
            // otherwise a Proxy over the binder.
            ShortcutManager.this.service = PermissionCache.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger2.debug("ShortcutManager", "onServiceDisconnected");
            // Because the reference is cleared first, calls made before the new bind completes
            // return their fallback values.
            ShortcutManager.this.service = null;
            ShortcutManager.this.bindService();
        }
    };
    private Context context;
    private PermissionCache service;

    public static ShortcutManager getInstance(Context context) {
        // The second null check inside the lock stops two threads that both saw null from creating
        // two instances; a context passed after the first creation is ignored.
        if (instance == null) {
            synchronized (ShortcutManager.class) {
                if (instance == null) {
                    instance = new ShortcutManager(context);
                }
            }
        }
        return instance;
    }

    private ShortcutManager(Context context) {
        this.context = context;
    }

    public void rebind() {
        bindService();
    }

    private void bindService() {
        Intent intent = new Intent(this.context, PermissionCacheService.class);
        try {
            // Binds as user 0; a failure is only logged, and the service stays null.
            this.context.bindServiceAsUser(intent, this.connection, 1, UserHandle.of(0));
        } catch (Exception e) {
            Log.e("ShortcutManager", "bind callback service failed: " + e);
        }
    }

    /**
     * Returns false and starts a bind when no service is held, so the current call gives up and
     * only later calls can succeed.
     */
    private boolean ensureServiceConnected() {
        if (this.service == null) {
            Logger2.debug("ShortcutManager", "service was not connected, retry it.");
            bindService();
            return false;
        }
        return true;
    }

    public int getABAppsValue(String packageName, String abPackageName) {
        if (!ensureServiceConnected()) {
            // -1 is returned both when no service is connected and when the remote call fails.
            return -1;
        }
        try {
            int abApps = this.service.getABAppsValue(packageName, abPackageName);
            return abApps;
        } catch (RemoteException e) {
            Log.e("ShortcutManager", "getABAppsValue error: " + e.getMessage());
            return -1;
        }
    }

    public int getDefaultAppsValue() {
        if (!ensureServiceConnected()) {
            // Here the fallback is 1, for both the unconnected case and the failed case.
            return 1;
        }
        try {
            int value = this.service.getDefaultAppsValue();
            return value;
        } catch (RemoteException e) {
            Log.e("ShortcutManager", "getDefaultAppsValue error: " + e.getMessage());
            return 1;
        }
    }

    public void setDefaultAppsValue(int defValue) {
        if (!ensureServiceConnected()) {
            // With no connected service the new value is dropped, not queued.
            return;
        }
        try {
            this.service.setDefaultAppsValue(defValue);
        } catch (RemoteException e) {
            Log.e("ShortcutManager", "setDefaultAppsValue error: " + e.getMessage());
        }
    }

    public void updateShortcutABMap(Map<String, String> abMap, boolean isClear) {
        if (!ensureServiceConnected()) {
            return;
        }
        try {
            this.service.updateShortcutABMap(abMap, isClear);
        } catch (RemoteException e) {
            Log.e("ShortcutManager", "updateShortcutABMap error: " + e.getMessage());
        }
    }
}

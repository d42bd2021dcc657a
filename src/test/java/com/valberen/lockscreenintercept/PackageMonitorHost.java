package com.valberen.lockscreenintercept;

import android.app.ApplicationPackageManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.IRemoteCallback;
import android.os.RemoteException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The package manager's side of PackageMonitor registration, which Robolectric lacks: it keeps the monitors'
 * callbacks and sends them package events as the system does on a device.
 */
@Implements(ApplicationPackageManager.class)
public class PackageMonitorHost extends ShadowApplicationPackageManager {
    private static final List<IRemoteCallback> callbacks = new CopyOnWriteArrayList<>();

    @Implementation
    protected void registerPackageMonitorCallback(IRemoteCallback callback, int userId) {
        callbacks.add(callback);
    }

    @Implementation
    protected void unregisterPackageMonitorCallback(IRemoteCallback callback) {
        callbacks.remove(callback);
    }

    public static void send(Intent event) throws RemoteException {
        Bundle result = new Bundle();
        result.putParcelable("android.content.pm.extra.EXTRA_PACKAGE_MONITOR_CALLBACK_RESULT", event);
        for (IRemoteCallback callback : callbacks) {
            callback.sendResult(result);
        }
    }

    @Resetter
    public static void clear() {
        callbacks.clear();
    }
}

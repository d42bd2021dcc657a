// Stand-in for the vendor framework's com.oplus.lockscreen.OplusLockScreenManager; the lock screen intercept service doesn't exist here, so states and callbacks are only held.
package com.oplus.lockscreen;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class OplusLockScreenManager {
    private static final OplusLockScreenManager INSTANCE = new OplusLockScreenManager();

    private final Map<String, Integer> packagesState = new HashMap<>();
    private final List<IOplusLockScreenCallback> callbacks = new CopyOnWriteArrayList<>();

    public static OplusLockScreenManager getInstance() {
        return INSTANCE;
    }

    public void setPackagesState(Map<String, Integer> states) {
        synchronized (packagesState) {
            packagesState.putAll(states);
        }
    }

    public void registerLockScreenCallback(IOplusLockScreenCallback callback) {
        callbacks.add(callback);
    }

    public void unregisterLockScreenCallback(IOplusLockScreenCallback callback) {
        callbacks.remove(callback);
    }
}

/*
 * A process-wide singleton that caches app icons by package name in one concurrent map, and icons
 * for user 999 in a second map. getIcon and getMultiAppIcon load an icon through AppIconUtils on a
 * miss and return the cached one afterwards. After register, a broadcast receiver clears both maps
 * when a skin-change broadcast with extras arrives, then calls every listener so it can fetch
 * icons again.
 */
package app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.log.Logger2;

public final class IconCache {
    /**
     * volatile so that, with the double-checked lock in getInstance, other threads see a fully
     * built instance.
     */
    private static volatile IconCache instance;
    private final ArrayList<OnChangeListener> listeners = new ArrayList<>();
    private Map<String, Drawable> iconCache = new ConcurrentHashMap();
    private Map<String, Drawable> multiAppIconCache = new ConcurrentHashMap();
    private BroadcastReceiver receiver;

    private IconCache() {
    }

    public static IconCache getInstance() {
        if (instance == null) {
            synchronized (IconCache.class) {
                if (instance == null) {
                    instance = new IconCache();
                }
            }
        }

        return instance;
    }

    /**
     * Synchronized like addListener and removeListener, so the list cannot change while it is
     * being iterated.
     */
    private synchronized void notifyListeners() {
        for (OnChangeListener l : listeners) {
            l.onChanged();
        }
    }

    private void registerReceiver(Context context) {
        // Only the first registration takes effect. Later calls, even with another context, keep
        // the first receiver. Not exported, so other apps cannot send this broadcast to it.
        if (receiver == null) {
            IntentFilter filter = new IntentFilter("oplus.intent.action.SKIN_CHANGED");
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A broadcast with no extras is ignored and the caches are kept.
                    if (intent.getExtras() != null) {
                        Logger2.info("OplusIconManager", "ux changed");
                        clearCache();
                        notifyListeners();
                    }
                }
            };
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
    }

    public synchronized void addListener(OnChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void clearCache() {
        iconCache.clear();
        multiAppIconCache.clear();
    }

    public Drawable getIcon(Context context, String packageName) {
        // The check and the put are separate steps, so two threads that miss together may each
        // load the icon; the later put wins.
        if (!iconCache.containsKey(packageName)) {
            iconCache.put(packageName, AppIconUtils.getAppIcon(context, packageName));
        }
        return iconCache.get(packageName);
    }

    public Drawable getMultiAppIcon(Context context, String userIdSuffix) {
        if (!multiAppIconCache.containsKey(userIdSuffix)) {
            // The key is passed to AppIconUtils as the package name, and the icon is looked up for
            // user 999.
            multiAppIconCache.put(userIdSuffix, AppIconUtils.getAppIconForUser(context, userIdSuffix, 999));
        }
        return multiAppIconCache.get(userIdSuffix);
    }

    public void register(Context context) {
        registerReceiver(context);
    }

    public synchronized void removeListener(OnChangeListener listener) {
        listeners.remove(listener);
    }

    public interface OnChangeListener {
        void onChanged();
    }
}

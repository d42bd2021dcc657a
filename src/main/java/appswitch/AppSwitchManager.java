package appswitch;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches which app is in the foreground, from the usage events of the system, and tells the
 * registered listeners each time it changes. Polls once a second while a listener is registered.
 */
public class AppSwitchManager {
    private static final long POLL_MS = 1000;

    private final UsageStatsManager usageStatsManager;
    private final List<AppSwitchListener> listeners = new CopyOnWriteArrayList<>();
    private HandlerThread thread;
    private Handler handler;
    private String foregroundPackage;
    private long lastQueryTime;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            checkForeground();
            handler.postDelayed(this, POLL_MS);
        }
    };

    public AppSwitchManager(Context context) {
        this.usageStatsManager = context.getSystemService(UsageStatsManager.class);
    }

    /** Returns false when the system gives no usage events. */
    public synchronized boolean registerListener(AppSwitchListener listener) {
        if (usageStatsManager == null) {
            return false;
        }
        listeners.add(listener);
        if (thread == null) {
            thread = new HandlerThread("AppSwitchManager");
            thread.start();
            handler = new Handler(thread.getLooper());
            lastQueryTime = System.currentTimeMillis();
            handler.post(poll);
        }
        return true;
    }

    public synchronized void unregisterListener(AppSwitchListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty() && thread != null) {
            handler.removeCallbacks(poll);
            thread.quitSafely();
            thread = null;
            handler = null;
        }
    }

    private void checkForeground() {
        long now = System.currentTimeMillis();
        UsageEvents events = usageStatsManager.queryEvents(lastQueryTime, now);
        lastQueryTime = now;
        if (events == null) {
            return;
        }
        UsageEvents.Event event = new UsageEvents.Event();
        while (events.getNextEvent(event)) {
            if (event.getEventType() != UsageEvents.Event.ACTIVITY_RESUMED) {
                continue;
            }
            String to = event.getPackageName();
            if (TextUtils.equals(to, foregroundPackage)) {
                continue;
            }
            String from = foregroundPackage;
            foregroundPackage = to;
            for (AppSwitchListener listener : listeners) {
                listener.onAppSwitch(to, from);
            }
        }
    }
}

/*
 * Runs tasks on one background HandlerThread shared through a lazily created singleton. The
 * Handler exists only once the thread's looper is prepared. Tasks posted before that are kept in
 * delayMap with their delays and flushed in onLooperPrepared. The post paths, the flush and
 * quitSafely all lock WorkHandler.class, so a task is either posted directly or stored before the
 * flush reads the map. After quitSafely, the next getInstance builds a fresh thread.
 */
package com.oplus.channel.client.utils;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * this class is a handler running on its own background thread
 *
 */
public final class WorkHandler {
    private static volatile WorkHandler instance;
    private static final String NAME = "ClientChannel";
    private static final String TAG = "WorkHandler";
    /**
     * companion
     */
    public static final Companion Companion = new Companion();
    /**
     * companion
     */
    public static final class Companion {
        private Companion() {
        }
        /**
         * get instance
         *
         * @return the work handler instance
         */
        public final WorkHandler getInstance() {
            // Double-checked locking: the volatile field is read once without the lock, then
            // re-read under the Companion's monitor. This is a different lock from the
            // WorkHandler.class lock used elsewhere.
            WorkHandler workHandler = instance;
            if (workHandler == null) {
                synchronized (this) {
                    workHandler = instance;
                    if (workHandler == null) {
                        workHandler = new WorkHandler();
                        instance = workHandler;
                        LogUtil.i(TAG, "getInstance, instance " + instance);
                    }
                }
            }
            return workHandler;
        }
    }
    private final HandlerThread handlerThread;
    private volatile Handler handler;
    /**
     * Keyed by Runnable, so storing the same task twice before the looper is ready keeps one entry
     * with the last delay. The map also holds no post order.
     */
    private ConcurrentHashMap<Runnable, Long> delayMap = new ConcurrentHashMap<>();

    /**
     * constructor
     */
    private WorkHandler() {
        handlerThread = new HandlerThread(NAME) {
            @Override
            protected void onLooperPrepared() {
                super.onLooperPrepared();
                try {
                    synchronized (WorkHandler.class) {
                        LogUtil.d(TAG, "onLooperPrepared.");
                        // The handler is assigned inside the lock, so a concurrent post either
                        // sees it or has already stored its task for the loop below.
                        handler = new Handler(getLooper());
                        // flush the tasks queued before the looper was ready
                        for (Map.Entry entry : delayMap.entrySet()) {
                            Handler handlerLocal = handler;
                            if (handlerLocal == null) {
                                continue;
                            }
                            // Each delay counts from this flush, not from the original post. For
                            // example, a task queued with 500 ms runs about 500 ms after the
                            // looper starts.
                            handlerLocal.postDelayed((Runnable) entry.getKey(), ((Number) entry.getValue()).longValue());
                        }
                        delayMap.clear();
                    }
                } catch (Throwable th) {
                    // Failures are only logged, and any entries not yet posted stay in the map.
                    LogUtil.e(TAG, "onLooperPrepared, error: " + th.getMessage());
                }
            }
        };
        handlerThread.start();
    }

    /**
     * get handler
     *
     * @return the handler
     */
    public final Handler getHandler() {
        // This is null until the looper is prepared, and again after quitSafely.
        LogUtil.d(TAG, "getHandler, handler: " + handler);
        return handler;
    }

    /**
     * post runnable
     *
     * @param r the task
     */
    public final void post(Runnable r) {
        // The handler is read once for a lock-free fast path, then re-checked under the lock
        // before the task is stored.
        Handler handler2 = this.handler;
        if (handler2 == null) {
            synchronized (WorkHandler.class) {
                Handler handler = this.handler;
                if (handler == null) {
                    LogUtil.d(TAG, "post handler is null, add to map.");
                    // A delay of 0 makes the task run as soon as the flush posts it.
                    this.delayMap.put(r, Long.valueOf(0L));
                } else {
                    handler.post(r);
                }
            }
        } else {
            handler2.post(r);
        }
    }

    /**
     * post delay
     *
     * @param r the task
     * @param delay the delay time
     */
    public final void postDelayed(Runnable r, long delay) {
        Handler handler2 = this.handler;
        if (handler2 == null) {
            synchronized (WorkHandler.class) {
                Handler handler = this.handler;
                if (handler == null) {
                    LogUtil.d(TAG, "postDelayed handler is null, add to map.");
                    this.delayMap.put(r, Long.valueOf(delay));
                } else {
                    handler.postDelayed(r, delay);
                }
            }
        } else {
            handler2.postDelayed(r, delay);
        }
    }

    /**
     * quit thread
     */
    public final void quitSafely() {
        synchronized (WorkHandler.class) {
            LogUtil.d(TAG, "quitSafely.");
            instance = null;
            // Messages already due still run, but delayed ones not yet due are dropped.
            handlerThread.quitSafely();
            this.handler = null;
            this.delayMap.clear();
        }
    }
}

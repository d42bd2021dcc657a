package com.oplus.securitypermission;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.valberen.securitypermission.permission.ShortcutManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.systemalert.SystemAlertManager;
import app.util.TaskExecutor;

/** The application of the main process, once its deferred start has bound ShortcutManager and the overlay manager has loaded. */
public final class AppStart {
    public static Application mainProcess() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Object connection = ReflectionHelpers.getField(ShortcutManager.getInstance(app), "connection");
        long end = System.currentTimeMillis() + 20000;
        while (!shadowOf(app).getBoundServiceConnections().contains(connection)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the deferred start did not bind ShortcutManager");
            Thread.sleep(10);
        }
        CountDownLatch loaded = new CountDownLatch(1);
        SystemAlertManager.getInstance().getHandler().post(loaded::countDown);
        if (!loaded.await(20, TimeUnit.SECONDS)) throw new AssertionError("the overlay manager did not load");
        return app;
    }

    /**
     * Once the app's task executor has run every task that the start gave it, and the threads of their own that those
     * tasks start (unnamed: JaltaLorXMLUtil's config updates and PrivacyUpdateManager's, which use the permission
     * provider) have ended. They run beside the test otherwise; one that outlives its test makes the provider anew on
     * its own test's application, and the next test's calls reach that one.
     */
    public static void settled() throws InterruptedException {
        StartTasks pool = ReflectionHelpers.getField(TaskExecutor.INSTANCE, "pool");
        long end = System.currentTimeMillis() + 20000;
        while (pool.done.get() < pool.given.get()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the start's tasks did not end");
            Thread.sleep(10);
        }
        for (boolean waited = true; waited; ) {
            waited = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (!thread.isDaemon() && thread.getName().startsWith("Thread-")) {
                    thread.join(Math.max(1, end - System.currentTimeMillis()));
                    if (thread.isAlive()) throw new AssertionError("the start's threads did not end");
                    waited = true;
                }
            }
        }
    }

    /** The task executor's pool as the app makes it (cached), counting the tasks it is given and those it has run. */
    static final class StartTasks extends ThreadPoolExecutor {
        final AtomicInteger given = new AtomicInteger();
        final AtomicInteger done = new AtomicInteger();

        StartTasks() {
            super(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<>());
        }

        @Override
        public void execute(Runnable task) {
            given.incrementAndGet();
            super.execute(task);
        }

        @Override
        protected void afterExecute(Runnable task, Throwable thrown) {
            done.incrementAndGet();
        }
    }
}

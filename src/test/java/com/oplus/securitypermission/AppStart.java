package com.oplus.securitypermission;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.valberen.securitypermission.permission.ShortcutManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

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

    /** Once the app's task executor has run every task that the start gave it (they run beside the test otherwise). */
    public static void settled() throws InterruptedException {
        ThreadPoolExecutor pool = ReflectionHelpers.getField(TaskExecutor.INSTANCE, "pool");
        long end = System.currentTimeMillis() + 20000;
        while (pool.getCompletedTaskCount() < pool.getTaskCount()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the start's tasks did not end");
            Thread.sleep(10);
        }
    }
}

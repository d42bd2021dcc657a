package com.oplus.securitypermission;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

import app.systemalert.SystemAlertManager;
import app.util.ScreenUtils;
import app.util.TaskExecutor;

import com.valberen.securitypermission.permission.ShortcutManager;

/**
 * Before each test's application is created: the tap guard forgets the last tap, so no test depends on when an
 * earlier test tapped, and the overlay manager and the shortcut service's client, which the application's start makes
 * once in a process, are made anew for the test's application, and so is the task executor's pool (one that counts
 * the start's tasks, for AppStart.settled()). Each test class runs in a JVM of its own (surefire's
 * reuseForks=false), so the app's process-wide caches start empty for each class.
 */
public class FreshAppState implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        ReflectionHelpers.setStaticField(ScreenUtils.class, "lastClickTime", 0L);
        ReflectionHelpers.setStaticField(SystemAlertManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ShortcutManager.class, "instance", null);
        ReflectionHelpers.setField(TaskExecutor.INSTANCE, "pool", new AppStart.StartTasks());
    }
}

package com.oplus.securitypermission;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

import app.util.ScreenUtils;

/**
 * Before each test's application is created: the tap guard forgets the last tap, so no test depends on when an
 * earlier test tapped. Each test class runs in a JVM of its own (surefire's reuseForks=false), so the app's
 * process-wide caches start empty for each class.
 */
public class FreshAppState implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        ReflectionHelpers.setStaticField(ScreenUtils.class, "lastClickTime", 0L);
    }
}

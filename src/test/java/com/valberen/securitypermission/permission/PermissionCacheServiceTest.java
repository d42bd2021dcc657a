package com.valberen.securitypermission.permission;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

/** ShortcutManager binds PermissionCacheService and keeps the shortcut A/B signature lists and the default value there. */
@RunWith(RobolectricTestRunner.class)
public class PermissionCacheServiceTest {

    @Test
    public void listsAndDefaultValueAreKeptByTheBoundService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, PermissionCacheService.class);
        // The system's part: the bind reaches the service the manifest names.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, PermissionCacheService.class),
                Robolectric.buildService(PermissionCacheService.class, intent).create().get().onBind(intent));
        ShortcutManager manager = ShortcutManager.getInstance(app);
        manager.rebind();
        ShadowLooper.idleMainLooper();

        manager.updateShortcutABMap(Map.of("com.example.allowed", "a1"), true);
        manager.updateShortcutABMap(Map.of("com.example.asked", "b2"), false);
        assertEquals(0, manager.getABAppsValue("com.example.allowed", "a1"));
        assertEquals(1, manager.getABAppsValue("com.example.allowed", "forged"));
        assertEquals(2, manager.getABAppsValue("com.example.asked", "b2"));
        assertEquals(1, manager.getABAppsValue("com.example.asked", "forged"));
        assertEquals(-1, manager.getABAppsValue("com.example.other", "a1"));

        assertEquals(1, manager.getDefaultAppsValue());
        manager.setDefaultAppsValue(2);
        assertEquals(2, manager.getDefaultAppsValue());
        manager.setDefaultAppsValue(7);
        assertEquals(1, manager.getDefaultAppsValue());
    }
}

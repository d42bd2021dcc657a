package com.valberen.securitypermission.screenshareprotect.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.oplus.securitypermission.AppStart;
import com.valberen.securitypermission.permission.InstalledApps;
import com.valberen.securitypermission.screenshareprotect.InstalledPackagesHost;
import com.valberen.securitypermission.screenshareprotect.ProjectionHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowNotificationManager;

import pritenix.FeatureFlags;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ProjectionHost.class, InstalledPackagesHost.class})
public class ScreenProtectActionServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void shareNoticeAndSensitiveTipArePostedAndStopEndsTheSharersProjectionAndBothNotices() throws Exception {
        AppStart.settled();  // with the feature off, the start's screen-share step deletes the page's settings
        shadowOf(app.getPackageManager()).setSystemFeature("oplus.software.screen_sharing_protection", true);
        // The app's start has read the feature before it was set.
        ReflectionHelpers.setStaticField(FeatureFlags.class, "screenSharingProtection", null);
        InstalledApps.app("com.example.meet", "Meet", 0, 0, 0, null);
        InstalledApps.app("com.example.bank", "Bank", 0, 0, 0, null);
        ShadowNotificationManager notices = shadowOf(app.getSystemService(NotificationManager.class));

        handle(new Intent("oplus.intent.action.SCREEN_SHARE_NOTIFICATION").putExtra("pkgName", "com.example.meet").putExtra("uid", 10200));
        Notification share = notices.getNotification(102);
        assertTrue(share.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Meet"));
        handle(new Intent("oplus.intent.action.SENSITIVE_APP_TIPS").putExtra("pkgName", "com.example.bank")
                .putExtra("uid", 10201).putExtra("shouldShow", true));
        assertTrue(notices.getNotification(101).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Bank"));

        ProjectionHost.start("com.example.other");
        handle(new Intent("oplus.intent.action.STOP_SCREEN_SHARE").putExtra("pkgName", "com.example.meet"));
        assertNotNull(ProjectionHost.active());
        ProjectionHost.start("com.example.meet");
        handle(new Intent("oplus.intent.action.STOP_SCREEN_SHARE").putExtra("pkgName", "com.example.meet"));
        assertNull(ProjectionHost.active());
        assertNull(notices.getNotification(102));
        assertNull(notices.getNotification(101));
        assertEquals(0, notices.size());
    }

    /** Starts the intent service with the intent, as the notification's actions do, and waits for it to stop itself. */
    private void handle(Intent intent) throws InterruptedException {
        intent.setClass(app, ScreenProtectActionService.class);
        ScreenProtectActionService service = Robolectric.buildService(ScreenProtectActionService.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        InstalledApps.waitFor(() -> shadowOf(service).isStoppedBySelf());
    }
}

package com.valberen.securitypermission.permission;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import com.valberen.securitypermission.permission.service.PermissionCheckService;

import app.jaltalor.JaltaLorXMLUtil;
import pritenix.FeatureFlags;

/**
 * The system's part for the receivers and services: it delivers a broadcast to the manifest receivers whose filters
 * match it (Robolectric's own delivery drops the filters' data schemes) and hands a start the app asked for to the
 * service.
 */
public final class SystemHost {
    /**
     * Turns on the device feature the permission database jobs run under. The app's start runs its config updates on
     * a thread of their own (JaltaLorXMLUtil.runAllUpdatesAsync) that ends by loading the ROM's preset records when
     * the feature is on: the feature turns on once that thread is done, so it never races a test's data.
     */
    public static void enableIntercept() throws InterruptedException {
        awaitUpdates();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature("oplus.software.permission_intercept_enabled", true);
        FeatureFlags.init(app);
    }

    /** Waits until the config-update thread of the app's latest start has ended. */
    public static void awaitUpdates() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        boolean marked = false;  // the thread's mark: it starts the clone-app check
        for (int i = 0; i < 100 && !marked; i++) {
            Intent next;
            while (!marked && (next = shadowOf(app).getNextStartedService()) != null) {
                marked = next.getComponent() != null
                        && PermissionCheckService.class.getName().equals(next.getComponent().getClassName());
            }
            if (!marked) {
                Thread.sleep(50);
            }
        }
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith(JaltaLorXMLUtil.class.getName() + "$")) {
                    thread.getKey().join(10000);
                    break;
                }
            }
        }
    }

    /** Delivers the broadcast, as the system does, to each receiver the manifest's filters give it to; there must be one. */
    public static void deliver(Intent intent) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertTrue("no receiver for " + intent, !receivers.isEmpty());
        for (ResolveInfo info : receivers) {
            BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(info.activityInfo.name)
                    .getDeclaredConstructor().newInstance();
            receiver.onReceive(context, new Intent(intent));
        }
        ShadowLooper.idleMainLooper();
    }

    /** The next start the app asked for with this action (waiting up to 10 s for threads that ask later); earlier others are dropped. */
    public static Intent nextStarted(String action) throws InterruptedException {
        return nextStarted(intent -> action.equals(intent.getAction()), action);
    }

    /** The next start the app asked for of this service class, as nextStarted(action). */
    public static Intent nextStarted(Class<?> service) throws InterruptedException {
        return nextStarted(intent -> intent.getComponent() != null
                && service.getName().equals(intent.getComponent().getClassName()), service.getName());
    }

    private static Intent nextStarted(Predicate<Intent> wanted, String name) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (wanted.test(intent)) {
                    return intent;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no service start for " + name);
    }

    /** Creates the service, starts it with the intent and waits (10 s at most) until it has handled it and stopped itself. */
    public static <T extends IntentService> T handle(Class<T> type, Intent intent) throws InterruptedException {
        assertNotNull(intent);
        T service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        return service;
    }

    private SystemHost() {
    }
}

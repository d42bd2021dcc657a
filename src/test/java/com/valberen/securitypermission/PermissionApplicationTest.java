package com.valberen.securitypermission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;

import com.oplus.securitypermission.AppStart;
import com.valberen.securitypermission.permission.singlepage.PermissionTabActivity;
import com.valberen.sensorcontrol.AccelerationSettingsManger;
import com.valberen.systemalert.SystemAlertRecevier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowProcess;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.util.TaskDispatcher;

@RunWith(RobolectricTestRunner.class)
public class PermissionApplicationTest {

    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void uiProcessRunsItsBranch() throws Exception {
        ShadowProcess.setProcessName("com.oplus.securitypermission:ui");
        Application app = RuntimeEnvironment.getApplication();
        // the process the manifest gives the main screen
        assertEquals(Process.myProcessName(), app.getPackageManager()
                .getActivityInfo(new ComponentName(app, PermissionTabActivity.class), 0).processName);
        CountDownLatch done = new CountDownLatch(1);
        TaskDispatcher.INSTANCE.dispatch(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));

        // IconCache's skin receiver and AccelerationSettingsManger's package receiver
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent("oplus.intent.action.SKIN_CHANGED")));
        assertTrue(receivers(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, PACKAGE)).stream()
                .anyMatch(r -> r.getClass().getEnclosingClass() == AccelerationSettingsManger.class));
    }

    @Test
    public void mainProcessStartRunsToItsEnd() throws Exception {
        Application app = AppStart.mainProcess();   // ShortcutManager bound: the deferred start's later step ran

        assertTrue(receivers(app, new Intent(Intent.ACTION_PACKAGE_ADDED, PACKAGE)).stream().anyMatch(r -> r instanceof SystemAlertRecevier));
        assertTrue(receivers(app, new Intent("oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS")).stream()
                .anyMatch(r -> r instanceof SystemAlertRecevier));
    }

    private static final Uri PACKAGE = Uri.parse("package:com.example.notes");

    private static List<BroadcastReceiver> receivers(Application app, Intent intent) {
        return shadowOf(app).getReceiversForIntent(intent);
    }
}

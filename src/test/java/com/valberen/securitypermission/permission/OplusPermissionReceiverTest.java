package com.valberen.securitypermission.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.valberen.securitypermission.permission.ui.handheld.AppAllPermissionsActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.jaltalor.PermissionConstants;
import intercept.InterceptDataStore;
import permission2.PermissionContract;
import pritenix.FeatureFlags;

/**
 * The system's broadcasts reach OplusPermissionReceiver: package events have PermissionService keep the permission
 * database; the other events set the notify mode, revoke or restore permissions, open pages, show tips and ask
 * about background recording.
 */
@RunWith(RobolectricTestRunner.class)
public class OplusPermissionReceiverTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SystemHost.enableIntercept();
        InstalledApps.install();
    }

    @Test
    public void addedPackageGetsItsRowUpdatedKeepsItAndRemovedLosesIt() throws Exception {
        SystemHost.deliver(new Intent("oplus.intent.action.PACKAGE_ADDED", Uri.parse("package:" + InstalledApps.DIARY)));
        Intent added = SystemHost.nextStarted("action.PACKAGE_ADDED");
        assertEquals(PermissionService.class.getName(), added.getComponent().getClassName());
        assertEquals(InstalledApps.DIARY, added.getStringExtra("extra.PACKAGE_NAME"));
        SystemHost.handle(PermissionService.class, added);
        // An old app's calendar access is asked for by default.
        long[] masks = masks(InstalledApps.DIARY);
        long calendar = PermissionConstants.getPermissionMask("android.permission.READ_CALENDAR");
        assertEquals(calendar, masks[2] & calendar);
        assertEquals(0, (masks[0] | masks[1]) & calendar);

        // An update keeps the user's choice.
        ContentValues rejected = new ContentValues();
        rejected.put("reject", calendar);
        rejected.put("prompt", masks[2] & ~calendar);
        app.getContentResolver().update(PermissionContract.CONTENT_URI, rejected, "pkg_name=?", new String[]{InstalledApps.DIARY});
        SystemHost.deliver(new Intent("oplus.intent.action.PACKAGE_ADDED", Uri.parse("package:" + InstalledApps.DIARY))
                .putExtra(Intent.EXTRA_REPLACING, true));
        SystemHost.handle(PermissionService.class, SystemHost.nextStarted("action.PACKAGE_REPLACED"));
        assertEquals(calendar, masks(InstalledApps.DIARY)[1] & calendar);
        assertEquals(0, masks(InstalledApps.DIARY)[2] & calendar);

        SystemHost.deliver(new Intent("oplus.intent.action.PACKAGE_REMOVED", Uri.parse("package:" + InstalledApps.DIARY)));
        SystemHost.handle(PermissionService.class, SystemHost.nextStarted("action.PACKAGE_REMOVED"));
        assertEquals(null, masks(InstalledApps.DIARY));
    }

    @Test
    public void rejectNoticesFollowTheNotifyMode() throws Exception {
        Intent notice = new Intent("com.oplus.permissionprotect.notify").putExtra("PackageName", InstalledApps.MAPS)
                .putExtra("Permission", "android.permission.SYSTEM_ALERT_WINDOW");
        SystemHost.deliver(new Intent("oplus.intent.action.PERMISSION_NOTIFY_MODE_CHANGE").putExtra("PERMISSION_NOTIFY_MODE", false));
        InstalledApps.waitFor(() -> !app.getSharedPreferences("permisson_notify", 0).getBoolean("notify_state", true));
        SystemHost.deliver(notice);
        Thread.sleep(500);
        assertEquals(0, InterceptDataStore.getInterceptResult(app, "float_window"));

        SystemHost.deliver(new Intent("oplus.intent.action.PERMISSION_NOTIFY_MODE_CHANGE").putExtra("PERMISSION_NOTIFY_MODE", true));
        InstalledApps.waitFor(() -> app.getSharedPreferences("permisson_notify", 0).getBoolean("notify_state", false));
        SystemHost.deliver(notice);
        InstalledApps.waitFor(() -> InterceptDataStore.getInterceptResult(app, "float_window") == 1);
        assertEquals(0, InterceptDataStore.getInterceptResult(app, "permission"));
    }

    @Test
    public void virusAppLosesItsPermissionsAndTheSosAppGetsItsBack() throws Exception {
        PackageManager pm = app.getPackageManager();
        SystemHost.deliver(new Intent("oplus.intent.action.VIRUS_APK_INSTALLED").putExtra("package_name", InstalledApps.MAPS)
                .putExtra("close_permission", true));
        assertEquals(PackageManager.PERMISSION_GRANTED, pm.checkPermission(InstalledApps.CAMERA, InstalledApps.MAPS));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(PackageManager.PERMISSION_DENIED, pm.checkPermission(InstalledApps.CAMERA, InstalledApps.MAPS));
        assertEquals(PackageManager.PERMISSION_DENIED, pm.checkPermission(InstalledApps.FINE, InstalledApps.MAPS));

        InstalledApps.app("com.oplus.sos", null, 10150, ApplicationInfo.FLAG_SYSTEM, 33,
                new String[]{InstalledApps.CAMERA, InstalledApps.FINE});
        // A permission outside the permission groups is passed over.
        SystemHost.deliver(new Intent("oplus.intent.action.RESTORE_DEFAULT_SETTINGS")
                .putStringArrayListExtra("permissions", new ArrayList<>(List.of("android.permission.INTERNET", InstalledApps.CAMERA))));
        assertEquals(PackageManager.PERMISSION_GRANTED, pm.checkPermission(InstalledApps.CAMERA, "com.oplus.sos"));
        assertEquals(PackageManager.PERMISSION_DENIED, pm.checkPermission(InstalledApps.FINE, "com.oplus.sos"));
    }

    @Test
    public void noticeTapOpensTheAppsPermissionsAndSafetyEventsShowTheirTips() throws Exception {
        SystemHost.deliver(new Intent("com.oplus.permissionprotect.notifyaction").putExtra("PackageName", InstalledApps.MAPS));
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(AppAllPermissionsActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(InstalledApps.MAPS, page.getStringExtra("packageName"));
        assertTrue(page.getStringArrayListExtra("permissionList").contains(InstalledApps.CAMERA));

        SystemHost.deliver(new Intent("oplus.intent.action.STEALTH_SECURITY_MODE_SYSTEM_NOT_SAFE").putExtra("SAFE_TYPE", 0));
        assertEquals("The system may not be safe", ShadowToast.getTextOfLatestToast());
        // The sensor tip shows only where permission intercept is off.
        shadowOf(app.getPackageManager()).setSystemFeature("oplus.software.permission_intercept_enabled", false);
        FeatureFlags.init(app);
        SystemHost.deliver(new Intent("oplus.intent.action.STEALTH_SECURITY_MODE_RESTRICTION").putExtra("SENSOR_TYPE", 2));
        assertEquals("Proximity sensor access was denied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backgroundRecordingNoticeLetsTheUserDenyTheMicrophone() throws Exception {
        long microphone = PermissionConstants.getPermissionMask("android.permission.RECORD_AUDIO");
        ContentValues row = new ContentValues();
        row.put("pkg_name", InstalledApps.DIARY);
        row.put("accept", microphone);
        app.getContentResolver().insert(PermissionContract.CONTENT_URI, row);
        SystemHost.deliver(new Intent("com.systemui.ACTION_THIRDPART_BGRECORD_STATUSBAR_CLICK").putExtra("name", "Diary")
                .putExtra("packagename", InstalledApps.DIARY).putExtra("uid", 10124));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getListView().performItemClick(null, 1, 1);  // "deny"
        ShadowLooper.idleMainLooper();

        assertEquals(microphone, masks(InstalledApps.DIARY)[1] & microphone);
        Intent stop = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("android.media.ACTION_AUDIO_RECORD_STOP", stop.getAction());
        assertEquals("com.android.systemui", stop.getPackage());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void marketFilterWritesTheNewListAndAddsAnAddNewListToIt() throws Exception {
        File known = new File(Environment.getDataDirectory(), "oplus/os/security/known_markets.xml");
        SystemHost.deliver(new Intent("oplus.intent.action.SafeCenter.FILTER_MARKET")
                .putStringArrayListExtra("new_list", new ArrayList<>(List.of("com.example.store"))));
        InstalledApps.waitFor(() -> read(known).contains("packagename=\"com.example.store\""));
        SystemHost.deliver(new Intent("oplus.intent.action.SafeCenter.FILTER_MARKET").putExtra("is_addnew", true)
                .putStringArrayListExtra("new_list", new ArrayList<>(List.of("com.example.shop"))));
        InstalledApps.waitFor(() -> read(known).contains("packagename=\"com.example.shop\"") && read(known).contains("packagename=\"com.example.store\""));
    }

    @Test
    public void permissionDialogStatisticsReportTheChoiceAsItsEventCount() throws Exception {
        SystemHost.deliver(new Intent("valberen.safecenter.permission.STATISTIC_FRAMEWORK").putExtra("type", 0)
                .putExtra("reject", 1).putExtra("checked", true).putExtra("data", new String[]{InstalledApps.MAPS, InstalledApps.CAMERA}));
        SystemHost.deliver(new Intent("valberen.safecenter.permission.STATISTIC_FRAMEWORK").putExtra("type", 0)
                .putExtra("reject", 0).putExtra("data", new String[]{InstalledApps.DIARY, InstalledApps.FINE}));
        List<String> events = ShadowLog.getLogsForTag("AgentManager").stream().map(log -> log.msg)
                .filter(msg -> msg.contains("eventId=QX_permission_dialog")).toList();
        assertEquals(2, events.size());
        assertTrue(events.get(0), events.get(0).contains("pkgName=" + InstalledApps.MAPS) && events.get(0).contains("eventCount=4")
                && events.get(0).contains("permission=" + InstalledApps.CAMERA));
        assertTrue(events.get(1), events.get(1).contains("pkgName=" + InstalledApps.DIARY) && events.get(1).contains("eventCount=1"));
    }

    @Test
    public void cloneAppsEventsGoToTheCloneUsersRows() throws Exception {
        Uri clone = ContentProvider.maybeAddUserId(PermissionContract.CONTENT_URI, 999);
        SystemHost.deliver(new Intent("oplus.intent.action.MULTI_APP_PACKAGE_ADDED", Uri.parse("package:" + InstalledApps.DIARY)));
        Intent added = SystemHost.nextStarted("oplus.intent.action.MULTI_APP_PACKAGE_ADDED");
        assertEquals(999, added.getIntExtra("extra.PACKAGE_USER_ID", 0));
        SystemHost.handle(PermissionService.class, added);
        // The clone user's provider (none here) holds its rows; the main user gets none.
        assertEquals(null, masks(InstalledApps.DIARY));

        SystemHost.deliver(new Intent("oplus.intent.action.MULTI_APP_PACKAGE_REMOVED", Uri.parse("package:" + InstalledApps.DIARY)));
        SystemHost.handle(PermissionService.class, SystemHost.nextStarted("oplus.intent.action.MULTI_APP_PACKAGE_REMOVED"));
        assertTrue(shadowOf(app.getContentResolver()).getDeleteStatements().stream().anyMatch(delete -> clone.equals(delete.getUri())
                && "pkg_name=?".equals(delete.getWhere()) && InstalledApps.DIARY.equals(delete.getSelectionArgs()[0])));
    }

    private static String read(File file) {
        try {
            return Files.readString(file.toPath());
        } catch (IOException e) {
            return "";
        }
    }

    /** accept, reject, prompt of the package's row; null without one. */
    private long[] masks(String packageName) {
        try (Cursor cursor = app.getContentResolver().query(PermissionContract.CONTENT_URI,
                new String[]{"accept", "reject", "prompt"}, "pkg_name=?", new String[]{packageName}, null)) {
            return cursor.moveToFirst() ? new long[]{cursor.getLong(0), cursor.getLong(1), cursor.getLong(2)} : null;
        }
    }
}

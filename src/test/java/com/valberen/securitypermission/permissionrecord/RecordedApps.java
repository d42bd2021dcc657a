package com.valberen.securitypermission.permissionrecord;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.oplus.app.IOplusPermissionRecordController;
import com.oplus.securitypermission.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Two apps with uses of their permissions recorded as the system records them: through the binder of
 * PermissionRecordService. "Maps" used the camera and the microphone, "Diary" (earlier) the calendar.
 */
public final class RecordedApps {
    public static final String MAPS = "com.example.maps";
    public static final String DIARY = "com.example.diary";
    public static final String CAMERA = "android.permission.CAMERA";
    public static final String AUDIO = "android.permission.RECORD_AUDIO";
    public static final String CALENDAR = "android.permission.READ_CALENDAR";

    public static void install(Context context) {
        permission(context, CAMERA, "Take pictures");
        permission(context, AUDIO, "Record audio");
        permission(context, CALENDAR, "Read calendar");
        app(context, MAPS, "Maps", 10130, CAMERA, AUDIO);
        app(context, DIARY, "Diary", 10131, CALENDAR);
    }

    /** The service, created and bound as the system binds it; records() sends it the uses. */
    public static ServiceController<PermissionRecordService> startService(Context context) {
        return Robolectric.buildService(PermissionRecordService.class,
                new Intent().setClassName(context, PermissionRecordService.class.getName())).create();
    }

    /** Diary's calendar use 30 minutes ago, then Maps' camera and microphone uses, all granted. */
    public static void recordUses(ServiceController<PermissionRecordService> service) {
        long now = System.currentTimeMillis();
        send(service, new String[]{DIARY, MAPS, MAPS}, new String[]{CALENDAR, CAMERA, AUDIO},
                new long[]{now - 1_800_000, now - 120_000, now - 60_000});
    }

    /** Sends the uses over the service's binder and waits until its update thread has stored them. */
    public static void send(ServiceController<PermissionRecordService> service, String[] packages, String[] permissions,
            long[] times) {
        IOplusPermissionRecordController controller = (IOplusPermissionRecordController) service.get()
                .onBind(service.getIntent()).queryLocalInterface("com.oplus.app.IOplusPermissionRecordController");
        controller.notifyPermissionRecordInfo(packages, permissions, times, new int[packages.length]);
        Handler updates = ReflectionHelpers.getField(service.get(), "updateHandler");
        shadowOf(updates.getLooper()).idle();
    }

    /** Runs the main looper (and its clock) until done holds, for the pages' background loads (10 s at most). */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertTrue("page did not settle", done.getAsBoolean());
    }

    /** The titles of the record rows, in the order the list shows them. */
    public static List<String> recordTitles(ListAdapter adapter, ViewGroup parent) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ViewGroup rows = adapter.getView(i, null, parent).findViewById(R.id.record_list);
            for (int j = 0; rows != null && j < rows.getChildCount(); j++) {
                titles.add(((TextView) rows.getChildAt(j).findViewById(R.id.title)).getText().toString());
            }
        }
        return titles;
    }

    private static void permission(Context context, String name, String label) {
        PermissionInfo info = new PermissionInfo();
        info.name = name;
        info.packageName = "android";
        info.nonLocalizedLabel = label;
        info.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        shadowOf(context.getPackageManager()).addPermissionInfo(info);
    }

    private static void app(Context context, String name, String label, int uid, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.targetSdkVersion = 33;
        info.requestedPermissions = permissions;
        info.requestedPermissionsFlags = new int[permissions.length];
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private RecordedApps() {
    }
}

package com.valberen.securitypermission.permission;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.oplus.app.IOplusPermissionRecordController;
import com.oplus.securitypermission.OtherAppProvider;
import com.oplus.securitypermission.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.valberen.securitypermission.appcontrolcenter.provider.AppControlCenterProvider;
import com.valberen.securitypermission.permissionrecord.PermissionRecordService;

import app.blockrecord.BlockRecordingDataPump;

/** The made-up apps the tests install, the platform permissions their pages need, and the wait for background work. */
public final class InstalledApps {
    /** Targets 33, has a launcher entry: camera and location granted, contacts not, background location not. */
    public static final String MAPS = "com.example.maps";
    /** Targets 22 (old app): calendar and microphone granted. */
    public static final String DIARY = "com.example.diary";
    /** installCameraApps(): "Cam" asks for the camera (granted) and contacts, "Two" for the camera. */
    public static final String CAM = "com.example.cam";
    public static final String TWO = "com.example.two";
    public static final String CAMERA = "android.permission.CAMERA";
    public static final String CONTACTS = "android.permission.READ_CONTACTS";
    public static final String FINE = "android.permission.ACCESS_FINE_LOCATION";
    public static final String BACKGROUND = "android.permission.ACCESS_BACKGROUND_LOCATION";
    public static final String AUDIO = "android.permission.RECORD_AUDIO";
    public static final String CALENDAR = "android.permission.READ_CALENDAR";
    public static final int GRANTED = PackageInfo.REQUESTED_PERMISSION_GRANTED;
    /** Local midnight of today, the "date" of today's block records. */
    public static final long TODAY = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond() * 1000;
    /** Start time of MAPS's latest block today and of its earlier one, whole seconds before now. */
    public static final long LATEST = TODAY + (System.currentTimeMillis() - TODAY) / 2000 * 1000;
    public static final long EARLIER = TODAY + (System.currentTimeMillis() - TODAY) / 4000 * 1000;

    public static void install() {
        permission(CAMERA, "CAMERA", null);
        permission(CONTACTS, "CONTACTS", null);
        permission(FINE, "LOCATION", null);
        permission("android.permission.ACCESS_COARSE_LOCATION", "LOCATION", null);
        permission(BACKGROUND, "LOCATION", null);
        permission(CALENDAR, "CALENDAR", null);
        permission(AUDIO, "MICROPHONE", null);
        app(MAPS, null, 10123, 0, 33, new String[]{CAMERA, CONTACTS, FINE,
                "android.permission.ACCESS_COARSE_LOCATION", BACKGROUND}, GRANTED, 0, GRANTED, GRANTED, 0);
        app(DIARY, null, 10124, 0, 22, new String[]{CALENDAR, AUDIO}, GRANTED, GRANTED);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = MAPS;
        launcher.activityInfo.name = MAPS + ".Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
    }

    /** For the main pages: CAM, TWO and a system app asking for the camera, which the pages leave out. */
    public static void installCameraApps() {
        permission(CAMERA, "CAMERA", null);
        permission(CONTACTS, "CONTACTS", null);
        app(CAM, "Cam", 10123, 0, 33, new String[]{CAMERA, CONTACTS}, GRANTED);
        app(TWO, "Two", 10124, 0, 33, new String[]{CAMERA}, GRANTED);
        app("com.example.system", "System", 10125, ApplicationInfo.FLAG_SYSTEM, 33, new String[]{CAMERA}, GRANTED);
    }

    /** For the records: labelled permissions, "Maps" asking for the camera and microphone, "Diary" for the calendar. */
    public static void installRecorded() {
        permission(CAMERA, null, "Take pictures");
        permission(AUDIO, null, "Record audio");
        permission(CALENDAR, null, "Read calendar");
        app(MAPS, "Maps", 10130, 0, 33, new String[]{CAMERA, AUDIO});
        app(DIARY, "Diary", 10131, 0, 33, new String[]{CALENDAR});
    }

    /**
     * Installs both apps of install(), controlled through AppControlCenterProvider.call("makeRiskAppControlled") by
     * the phone manager (a trusted caller holding the security permission): MAPS loses camera and location, DIARY
     * microphone. Later calls to the provider come from this app itself.
     */
    public static void makeControlled() {
        install();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("com.oplus.permission.safe.SECURITY");
        ContentProvider provider = Robolectric.setupContentProvider(AppControlCenterProvider.class,
                "com.oplus.securitypermission.AppControlCenterProvider");
        shadowOf(provider).setCallingPackage("com.oplus.phonemanager");
        HashMap<String, ArrayList<String>> apps = new HashMap<>();
        apps.put(MAPS, new ArrayList<>(Arrays.asList("android.permission-group.CAMERA", "android.permission-group.LOCATION")));
        apps.put(DIARY, new ArrayList<>(Arrays.asList("android.permission-group.MICROPHONE")));
        Bundle extras = new Bundle();
        extras.putSerializable("applist", apps);
        Bundle result = app.getContentResolver().call(
                Uri.parse("content://com.oplus.securitypermission.AppControlCenterProvider"),
                "makeRiskAppControlled", null, extras);
        assertTrue(result.getBoolean("result"));
        shadowOf(provider).setCallingPackage(app.getPackageName());
    }

    /** MAPS's block records: two today (its latest first, as the provider sorts by time desc), one two days ago. */
    public static void blockRecords() {
        BlockRecordingDataPump.release();
        Robolectric.setupContentProvider(StartupRecords.class, "com.oplus.startup.provider");
    }

    /** The startup manager's record provider (another app): called_pkg, time, date, type, newest first. */
    public static class StartupRecords extends OtherAppProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"called_pkg", "time", "date", "type"});
            cursor.addRow(new Object[]{MAPS, LATEST, TODAY, "Activity"});
            cursor.addRow(new Object[]{MAPS, EARLIER, TODAY, "Forcestop"});
            cursor.addRow(new Object[]{MAPS, TODAY - 2 * 86400000L + 3600000L, TODAY - 2 * 86400000L, "Disable"});
            return cursor;
        }
    }

    /** PermissionRecordService, created and bound as the system binds it; recordUses() sends it the uses. */
    public static ServiceController<PermissionRecordService> startRecordService() {
        return Robolectric.buildService(PermissionRecordService.class, new Intent()
                .setClassName(RuntimeEnvironment.getApplication(), PermissionRecordService.class.getName())).create();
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

    /** The app's permission page, started as the app list starts it. */
    public static ActivityController<PermissionGroupsActivity> openPage(String packageName, String label) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PermissionGroupsActivity.class)
                .putExtra("packageName", packageName).putExtra("packageLabel", label);
        ActivityController<PermissionGroupsActivity> controller =
                Robolectric.buildActivity(PermissionGroupsActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    public static PreferenceFragmentCompat page(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PreferenceFragmentCompat) return (PreferenceFragmentCompat) fragment;
        }
        throw new AssertionError("no preference page in " + activity);
    }

    /** A dangerous platform permission, of "android.permission-group." + group when group is not null. */
    public static void permission(String name, String group, String label) {
        PermissionInfo info = new PermissionInfo();
        info.name = name;
        info.packageName = "android";
        info.group = group == null ? null : "android.permission-group." + group;
        info.nonLocalizedLabel = label;
        info.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        if (name.equals(FINE) || name.endsWith("COARSE_LOCATION")) {
            ReflectionHelpers.setField(info, "backgroundPermission", BACKGROUND);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionInfo(info);
    }

    /** Installs an app asking for the permissions (or none when null); grants[i] is GRANTED or 0 (0 where left out). */
    public static void app(String name, String label, int uid, int flags, int targetSdk, String[] permissions, int... grants) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.uid = uid;
        info.applicationInfo.flags = flags;
        info.applicationInfo.targetSdkVersion = targetSdk;
        info.requestedPermissions = permissions;
        info.requestedPermissionsFlags = permissions == null ? null : Arrays.copyOf(grants, permissions.length);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Runs the main looper (and its clock) until the condition holds, for work on other threads (10 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private InstalledApps() {
    }
}

package com.valberen.securitypermission.appcontrolcenter.view;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import com.valberen.securitypermission.appcontrolcenter.provider.AppControlCenterProvider;

import app.blockrecord.BlockRecordingDataPump;

/**
 * Two apps installed for a run and made controlled through AppControlCenterProvider.call("makeRiskAppControlled"),
 * and the block records the startup manager's provider (another app) keeps for SHOP.
 */
final class ControlCenterApps {
    static final String SHOP = "com.example.shop";
    static final String GAMES = "com.example.games";
    static final String CAMERA = "android.permission.CAMERA";
    static final String FINE = "android.permission.ACCESS_FINE_LOCATION";
    /** Local midnight of today, the "date" of today's block records. */
    static final long TODAY = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond() * 1000;
    /** Start time of SHOP's latest block today (08:15) and of its earlier one (07:05). */
    static final long LATEST = TODAY + (8 * 60 + 15) * 60000L;
    static final long EARLIER = TODAY + (7 * 60 + 5) * 60000L;

    static void install() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        permission(pm, CAMERA, "CAMERA");
        permission(pm, FINE, "LOCATION");
        int g = PackageInfo.REQUESTED_PERMISSION_GRANTED;
        app(pm, SHOP, "Shop", 10201, new String[]{CAMERA, FINE}, new int[]{g, g});
        app(pm, GAMES, "Games", 10202, new String[]{CAMERA}, new int[]{g});
    }

    /**
     * Both apps controlled by the phone manager (a trusted caller holding the security permission): SHOP loses camera
     * and location, GAMES camera. Later calls to the provider come from this app itself.
     */
    static void makeControlled() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("com.oplus.permission.safe.SECURITY");
        ContentProvider provider = Robolectric.setupContentProvider(AppControlCenterProvider.class,
                "com.oplus.securitypermission.AppControlCenterProvider");
        shadowOf(provider).setCallingPackage("com.oplus.phonemanager");
        HashMap<String, ArrayList<String>> apps = new HashMap<>();
        apps.put(SHOP, new ArrayList<>(Arrays.asList("android.permission-group.CAMERA", "android.permission-group.LOCATION")));
        apps.put(GAMES, new ArrayList<>(Arrays.asList("android.permission-group.CAMERA")));
        Bundle extras = new Bundle();
        extras.putSerializable("applist", apps);
        Bundle result = app.getContentResolver().call(
                Uri.parse("content://com.oplus.securitypermission.AppControlCenterProvider"),
                "makeRiskAppControlled", null, extras);
        assertTrue(result.getBoolean("result"));
        shadowOf(provider).setCallingPackage(app.getPackageName());
    }

    /** SHOP's block records: two today (its latest first, as the provider sorts by time desc), one two days ago. */
    static void blockRecords() {
        BlockRecordingDataPump.release();
        Robolectric.setupContentProvider(StartupRecords.class, "com.oplus.startup.provider");
    }

    /** The startup manager's record provider (another app): called_pkg, time, date, type, newest first. */
    public static class StartupRecords extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"called_pkg", "time", "date", "type"});
            cursor.addRow(new Object[]{SHOP, LATEST, TODAY, "Activity"});
            cursor.addRow(new Object[]{SHOP, EARLIER, TODAY, "Forcestop"});
            cursor.addRow(new Object[]{SHOP, TODAY - 2 * 86400000L + 3600000L, TODAY - 2 * 86400000L, "Disable"});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    static PreferenceFragmentCompat page(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PreferenceFragmentCompat) return (PreferenceFragmentCompat) fragment;
        }
        throw new AssertionError("no preference page in " + activity);
    }

    private static void permission(ShadowPackageManager pm, String name, String group) {
        PermissionInfo info = new PermissionInfo();
        info.name = name;
        info.packageName = "android";
        info.group = "android.permission-group." + group;
        info.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        pm.addPermissionInfo(info);
    }

    private static void app(ShadowPackageManager pm, String name, String label, int uid, String[] permissions, int[] flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.targetSdkVersion = 33;
        info.requestedPermissions = permissions;
        info.requestedPermissionsFlags = flags;
        pm.installPackage(info);
    }

    private ControlCenterApps() {
    }
}

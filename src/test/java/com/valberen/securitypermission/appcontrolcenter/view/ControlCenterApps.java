package com.valberen.securitypermission.appcontrolcenter.view;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import com.oplus.securitypermission.OtherAppProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import com.valberen.securitypermission.appcontrolcenter.provider.AppControlCenterProvider;
import com.valberen.securitypermission.permission.InstalledApps;

import app.blockrecord.BlockRecordingDataPump;

/**
 * The two apps of InstalledApps made controlled through AppControlCenterProvider.call("makeRiskAppControlled"), and
 * the block records the startup manager's provider (another app) keeps for MAPS.
 */
final class ControlCenterApps {
    /** Local midnight of today, the "date" of today's block records. */
    static final long TODAY = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond() * 1000;
    /** Start time of MAPS's latest block today (08:15) and of its earlier one (07:05). */
    static final long LATEST = TODAY + (8 * 60 + 15) * 60000L;
    static final long EARLIER = TODAY + (7 * 60 + 5) * 60000L;

    /**
     * Installs both apps, controlled by the phone manager (a trusted caller holding the security permission): MAPS
     * loses camera and location, DIARY microphone. Later calls to the provider come from this app itself.
     */
    static void makeControlled() {
        InstalledApps.install();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("com.oplus.permission.safe.SECURITY");
        ContentProvider provider = Robolectric.setupContentProvider(AppControlCenterProvider.class,
                "com.oplus.securitypermission.AppControlCenterProvider");
        shadowOf(provider).setCallingPackage("com.oplus.phonemanager");
        HashMap<String, ArrayList<String>> apps = new HashMap<>();
        apps.put(InstalledApps.MAPS, new ArrayList<>(Arrays.asList("android.permission-group.CAMERA", "android.permission-group.LOCATION")));
        apps.put(InstalledApps.DIARY, new ArrayList<>(Arrays.asList("android.permission-group.MICROPHONE")));
        Bundle extras = new Bundle();
        extras.putSerializable("applist", apps);
        Bundle result = app.getContentResolver().call(
                Uri.parse("content://com.oplus.securitypermission.AppControlCenterProvider"),
                "makeRiskAppControlled", null, extras);
        assertTrue(result.getBoolean("result"));
        shadowOf(provider).setCallingPackage(app.getPackageName());
    }

    /** MAPS's block records: two today (its latest first, as the provider sorts by time desc), one two days ago. */
    static void blockRecords() {
        BlockRecordingDataPump.release();
        Robolectric.setupContentProvider(StartupRecords.class, "com.oplus.startup.provider");
    }

    /** The startup manager's record provider (another app): called_pkg, time, date, type, newest first. */
    public static class StartupRecords extends OtherAppProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"called_pkg", "time", "date", "type"});
            cursor.addRow(new Object[]{InstalledApps.MAPS, LATEST, TODAY, "Activity"});
            cursor.addRow(new Object[]{InstalledApps.MAPS, EARLIER, TODAY, "Forcestop"});
            cursor.addRow(new Object[]{InstalledApps.MAPS, TODAY - 2 * 86400000L + 3600000L, TODAY - 2 * 86400000L, "Disable"});
            return cursor;
        }
    }

    private ControlCenterApps() {
    }
}

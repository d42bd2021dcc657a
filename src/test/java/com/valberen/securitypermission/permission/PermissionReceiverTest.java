package com.valberen.securitypermission.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.oplus.securitypermission.AppStart;
import com.valberen.securitypermission.common.provider.PermissionProvider;

import app.jaltalor.JaltaLorXMLUtil;
import app.jaltalor.PermissionConstants;
import permission2.PermissionContract;
import permission2.PermissionDatabaseHelper;

/** Boot and cleared app data reach PermissionReceiver; an upgraded database file has PermissionService fill its new column. */
@RunWith(RobolectricTestRunner.class)
public class PermissionReceiverTest {
    private static final long CALENDAR = PermissionConstants.getPermissionMask("android.permission.READ_CALENDAR");
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SystemHost.enableIntercept();
        InstalledApps.install();
    }

    @Test
    public void firstBootFillsTheDatabaseForTheInstalledApps() throws Exception {
        // Before the first boot the permission config files are not there yet.
        new File(JaltaLorXMLUtil.permissionDir, "alert_permission_apps.xml").delete();
        new File(JaltaLorXMLUtil.permissionDir, "safe_marketfilter_list.xml").delete();
        firstBoot();
        assertTrue(new File(PermissionConstants.getFilterDir(), "known_markets.xml").exists());
        assertEquals(CALENDAR, masks(InstalledApps.DIARY)[2] & CALENDAR);
        assertEquals(16384, masks(InstalledApps.MAPS)[0]);  // the bundled suggestion record's choice for Maps
        assertFalse(app.getSharedPreferences("first_boot_completed_app_list", 0).getBoolean("isFirstBootCompleted", true));
    }

    @Test
    public void restartOfTheAppKeepsTheUsersChoice() throws Exception {
        firstBoot();
        long location = PermissionConstants.getPermissionMask(InstalledApps.FINE);
        assertEquals(location, masks(InstalledApps.MAPS)[0]);  // the bundled suggestion record's choice
        ContentValues denied = new ContentValues();
        denied.put("accept", 0L);
        denied.put("reject", location);
        app.getContentResolver().update(PermissionContract.CONTENT_URI, denied, "pkg_name=?", new String[]{InstalledApps.MAPS});

        app.onCreate();  // the main process starts again
        SystemHost.awaitUpdates();
        assertEquals(location, masks(InstalledApps.MAPS)[1] & location);
    }

    @Test
    public void clearedDataResetsTheAppsChoicesToTheDefaults() throws Exception {
        ContentValues row = new ContentValues();
        row.put("pkg_name", InstalledApps.DIARY);
        row.put("accept", 0L);
        row.put("reject", CALENDAR);
        row.put("prompt", 0L);
        app.getContentResolver().insert(PermissionContract.CONTENT_URI, row);

        SystemHost.deliver(new Intent(Intent.ACTION_PACKAGE_DATA_CLEARED, Uri.parse("package:" + InstalledApps.DIARY)));
        SystemHost.handle(PermissionService.class, SystemHost.nextStarted("action.PACKAGE_ADDED"));
        long[] masks = masks(InstalledApps.DIARY);
        assertEquals(0, masks[1] & CALENDAR);
        assertEquals(CALENDAR, masks[2] & CALENDAR);
    }

    @Test
    public void upgradedDatabaseHasTheServiceFillTheNewColumn() throws Exception {
        AppStart.settled();  // the start's privacy step opens the database too
        String shop = "com.example.shop";
        InstalledApps.app(shop, null, 10125, 0, 33, new String[]{"com.android.permission.GET_INSTALLED_APPS"});
        // A version 27 file, before the installed-apps column: the shop has a row, the diary none.
        PermissionDatabaseHelper old = new PermissionDatabaseHelper(app);
        SQLiteDatabase db = old.getWritableDatabase();
        db.execSQL("ALTER TABLE pp_permission DROP COLUMN read_applist");
        db.execSQL("ALTER TABLE pp_permission DROP COLUMN shortcut");
        db.execSQL("INSERT INTO pp_permission (pkg_name, accept, reject, prompt) VALUES (?, 0, 0, 0)",
                new Object[]{shop});
        db.setVersion(27);
        old.close();
        // The provider as the system starts it in a new process: its first query opens the file.
        Robolectric.setupContentProvider(PermissionProvider.class, PermissionContract.CONTENT_URI.getAuthority());

        assertNull(masks(InstalledApps.DIARY));
        Intent update = SystemHost.nextStarted("oplus.intent.action.UPDATE_PERMISSION_DATABASE");
        assertEquals("read_applist", update.getStringExtra("update_type"));
        SystemHost.handle(PermissionService.class, update);
        assertEquals(CALENDAR, masks(InstalledApps.DIARY)[2] & CALENDAR);
        try (Cursor cursor = app.getContentResolver().query(PermissionContract.CONTENT_URI, new String[]{"read_applist"},
                "pkg_name=?", new String[]{shop}, null)) {
            cursor.moveToFirst();
            assertEquals(1, cursor.getInt(0));
        }
    }

    private void firstBoot() throws Exception {
        SystemHost.deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent init;
        do {  // the database's own first-open request names its user; the boot's does not
            init = SystemHost.nextStarted("oplus.intent.action.INIT_PERMISSION_DATABASE");
        } while (init.hasExtra("extra.PACKAGE_USER_ID"));
        SystemHost.handle(PermissionService.class, init);
    }

    /** accept, reject, prompt of the package's row; null without one. */
    private long[] masks(String packageName) {
        try (Cursor cursor = app.getContentResolver().query(PermissionContract.CONTENT_URI,
                new String[]{"accept", "reject", "prompt"}, "pkg_name=?", new String[]{packageName}, null)) {
            return cursor.moveToFirst() ? new long[]{cursor.getLong(0), cursor.getLong(1), cursor.getLong(2)} : null;
        }
    }
}

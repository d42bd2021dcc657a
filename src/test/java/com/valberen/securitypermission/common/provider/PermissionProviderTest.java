package com.valberen.securitypermission.common.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.oplus.securitypermission.AppStart;
import com.valberen.securitypermission.permission.InstalledApps;
import com.valberen.securitypermission.permission.SystemHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import app.jaltalor.PermissionConstants;
import permission2.PermissionContract;

/** PermissionProvider as other apps reach it: its tables through a ContentResolver and its call() methods. */
@RunWith(RobolectricTestRunner.class)
public class PermissionProviderTest {
    private static final String AUTHORITY = "com.valberen.provider.PermissionProvider";
    private static final String MAPS = InstalledApps.MAPS;
    private static final String CONTACTS = "android.permission.READ_CONTACTS";

    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() throws InterruptedException {
        AppStart.settled();
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        InstalledApps.install();
    }

    @Test
    public void tablesStoreRowsAndTellObservers() {
        boolean[] changed = {false};
        resolver.registerContentObserver(PermissionContract.CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed[0] = true;
            }
        });
        Uri row = resolver.insert(PermissionContract.CONTENT_URI, row(MAPS, 8, 0, 0));
        assertTrue(ContentUris.parseId(row) > 0);
        ShadowLooper.idleMainLooper();
        assertTrue(changed[0]);

        ContentValues reject = new ContentValues();
        reject.put("accept", 0);
        reject.put("reject", 8);
        assertEquals(1, resolver.update(PermissionContract.CONTENT_URI, reject, "pkg_name=?", new String[]{MAPS}));
        try (Cursor cursor = resolver.query(PermissionContract.CONTENT_URI, new String[]{"accept", "reject"},
                "pkg_name=?", new String[]{MAPS}, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(0, cursor.getLong(0));
            assertEquals(8, cursor.getLong(1));
        }
        ContentValues protect = new ContentValues();
        protect.put("pkg_name", MAPS);
        protect.put("contact", 1);
        resolver.insert(PermissionContract.PRIVACY_URI, protect);
        try (Cursor cursor = resolver.query(PermissionContract.PRIVACY_URI, null, "contact=1", null, null)) {
            assertEquals(1, cursor.getCount());
        }

        assertEquals(1, resolver.delete(PermissionContract.CONTENT_URI, "pkg_name=?", new String[]{MAPS}));
        try (Cursor cursor = resolver.query(PermissionContract.CONTENT_URI, null, "pkg_name=?", new String[]{MAPS}, null)) {
            assertEquals(0, cursor.getCount());
        }
        // A row without its package name is refused, and a path that names no table is an error.
        assertThrows(SQLiteException.class, () -> resolver.insert(PermissionContract.CONTENT_URI, new ContentValues()));
        assertThrows(IllegalArgumentException.class,
                () -> resolver.query(Uri.parse("content://" + AUTHORITY + "/nothing"), null, null, null, null));
    }

    @Test
    public void callReadsAndSetsPermissionStatesForHoldersOfTheSecurityPermission() {
        long contactsBit = PermissionConstants.getPermissionMask(CONTACTS);
        resolver.insert(PermissionContract.CONTENT_URI, row(MAPS, 0, contactsBit, 0));
        Bundle denied = call("getOplusPermission", null, packageExtras(MAPS));
        assertFalse(denied.containsKey("accept"));
        assertFalse(denied.getBoolean("setShortcutSuccess", true));

        shadowOf(app).grantPermissions("com.oplus.permission.safe.SECURITY");
        Bundle stored = call("getOplusPermission", null, packageExtras(MAPS));
        assertEquals(MAPS, stored.getString("pkg_name"));
        assertEquals(contactsBit, stored.getLong("reject"));
        Bundle check = packageExtras(MAPS);
        check.putString("permission", CONTACTS);
        assertEquals(1, call("checkOplusPermission", null, check).getInt("state"));

        // Allowing grants the platform permission and records the choice in the package's row.
        Bundle set = packageExtras(MAPS);
        set.putString("permission", CONTACTS);
        set.putInt("state", 0);
        assertTrue(call("setOplusPermission", null, set).getBoolean("result"));
        assertEquals(PackageManager.PERMISSION_GRANTED, app.getPackageManager().checkPermission(CONTACTS, MAPS));
        assertEquals(0, call("checkOplusPermission", null, check).getInt("state"));

        Bundle affect = call("getAffectPermissions", null, packageExtras(MAPS));
        ArrayList<String> permissions = affect.getStringArrayList("affectPermissions");
        assertTrue(permissions.contains(CONTACTS));
        assertEquals(0, affect.getIntArray(CONTACTS)[0]);
        assertEquals(1, affect.getIntArray(InstalledApps.BACKGROUND)[0]);

        // A permission the system fixes as denied shows as fixed.
        Bundle fixed = packageExtras(MAPS);
        fixed.putString("permission", InstalledApps.CAMERA);
        fixed.putInt("state", 1);
        assertTrue(call("setSystemFixedPermission", null, fixed).getBoolean("result"));
        assertEquals(PackageManager.PERMISSION_DENIED, app.getPackageManager().checkPermission(InstalledApps.CAMERA, MAPS));
        assertEquals(2, call("getAffectPermissions", null, packageExtras(MAPS)).getIntArray(InstalledApps.CAMERA)[0]);
    }

    @Test
    public void callKeepsPrivacyProtectionInterceptMarksAndShortcutStates() {
        shadowOf(app).grantPermissions("com.oplus.permission.safe.SECURITY");
        Settings.Global.putString(resolver, "com.oplus.securitypermission.enable_personal_info_protection", "1");
        ContentValues values = row(MAPS, 0, 0, 0);
        values.put("read_contacts", 1);
        resolver.insert(PermissionContract.CONTENT_URI, values);

        Bundle protect = packageExtras(MAPS);
        protect.putBoolean("state", true);
        call("setProtectedState", "contact", protect);
        assertTrue(call("checkProtectedState", "contact", packageExtras(MAPS)).getBoolean("result"));
        assertEquals(1, call("checkProtectedState", "all", null).getInt("result"));
        assertEquals(0, call("checkProtectedState", "sms", null).getInt("result"));
        Settings.Global.putString(resolver, "com.oplus.securitypermission.enable_personal_info_protection", "0");
        assertFalse(call("checkProtectedState", "contact", packageExtras(MAPS)).getBoolean("result"));

        intercept.InterceptDataStore.setIntercept(app, "float_window", 1);
        assertEquals(1, call("getInterceptData", "float_window", null).getInt("result"));
        call("clearInterceptData", "float_window", null);
        assertEquals(0, call("getInterceptData", "float_window", null).getInt("result"));

        Settings.Global.putString(resolver, "com.oplus.securitypermission.shortcut_enable", "1");
        Bundle shortcut = new Bundle();
        shortcut.putInt("shortcutState", 2);
        assertTrue(call("setOplusShortcutState", MAPS, shortcut).getBoolean("setShortcutSuccess"));
        assertEquals(2, call("getOplusShortcutState", MAPS, null).getInt("shortcutState"));
        // A package with no row gets one holding its choice.
        assertTrue(call("setOplusShortcutState", InstalledApps.DIARY, shortcut).getBoolean("setShortcutSuccess"));
        assertEquals(2, call("getOplusShortcutState", InstalledApps.DIARY, null).getInt("shortcutState"));
        shortcut.putInt("shortcutState", 5);
        assertFalse(call("setOplusShortcutState", MAPS, shortcut).getBoolean("setShortcutSuccess"));
    }

    @Test
    public void callCountsAndAppliesTheSuggestedChoices() throws Exception {
        shadowOf(app).grantPermissions("com.oplus.permission.safe.SECURITY");
        SystemHost.enableIntercept();
        long contacts = PermissionConstants.getPermissionMask(CONTACTS);
        long camera = PermissionConstants.getPermissionMask(InstalledApps.CAMERA);
        // The app rejects contacts and camera; the suggestion allows contacts and rejects camera.
        resolver.insert(PermissionContract.CONTENT_URI, row(MAPS, 0, contacts | camera, 0));
        ContentValues suggest = new ContentValues();
        suggest.put("pkg_name", MAPS);
        suggest.put("suggest_accept", contacts);
        suggest.put("suggest_reject", camera);
        suggest.put("suggest_prompt", 0L);
        resolver.insert(PermissionContract.SUGGEST_PERMISSION_URI, suggest);

        assertEquals(1, call("getOptPermissionNum", "all", null).getInt("result"));
        assertEquals(1, call("getOptPermissionNum", MAPS, null).getInt("result"));
        assertEquals(0, call("getOptPermissionNum", InstalledApps.DIARY, null).getInt("result"));
        assertEquals(1, call("getOptAppNum", null, null).getInt("result"));
        assertTrue(call("optPermissions", "all", null).getBoolean("result"));
        try (Cursor cursor = resolver.query(PermissionContract.CONTENT_URI, new String[]{"accept", "reject"},
                "pkg_name=?", new String[]{MAPS}, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(contacts, cursor.getLong(0));
            assertEquals(camera, cursor.getLong(1));
        }
        assertEquals(0, call("getOptAppNum", null, null).getInt("result"));
    }

    @Test
    public void callTellsWhichAppsToSkipAndWhetherTheClipboardItemShows() {
        shadowOf(app).grantPermissions("com.oplus.permission.safe.SECURITY");
        assertFalse(call("skipPkgForOngoingUsage", MAPS, null).getBoolean("result"));
        assertTrue(call("skipPkgForOngoingUsage", app.getPackageName(), null).getBoolean("result"));
        assertEquals(1, call("getVisibilityAttr", null, null).getInt("com.oplus.settings.item_visible"));
        shadowOf(app.getPackageManager()).setSystemFeature("oplus.software.clipboard_notify_enabled", true);
        assertEquals(0, call("getVisibilityAttr", null, null).getInt("com.oplus.settings.item_visible"));
    }

    @Test
    public void callTellsWhetherAPermissionIsDangerousAndTheBundledSuggestionOfAPackage() {
        shadowOf(app).grantPermissions("com.oplus.permission.safe.SECURITY");
        PermissionInfo internet = new PermissionInfo();
        internet.name = "android.permission.INTERNET";
        internet.packageName = "android";
        internet.protectionLevel = PermissionInfo.PROTECTION_NORMAL;
        shadowOf(app.getPackageManager()).addPermissionInfo(internet);
        Bundle permission = new Bundle();
        permission.putString("permission", InstalledApps.CAMERA);
        assertTrue(call("getDangerousPermission", null, permission).getBoolean("result"));
        permission.putString("permission", internet.name);
        assertFalse(call("getDangerousPermission", null, permission).getBoolean("result", true));

        Bundle maps = call("getSuggestPermission", MAPS, null);
        // accept: fine location (bit 14); prompt: read contacts (bit 3)
        assertEquals("16384", maps.getString("accept"));
        assertEquals("0", maps.getString("reject"));
        assertEquals("8", maps.getString("prompt"));
        assertTrue(call("getSuggestPermission", "com.example.unlisted", null).isEmpty());
    }

    private Bundle call(String method, String arg, Bundle extras) {
        Bundle result = resolver.call(Uri.parse("content://" + AUTHORITY), method, arg, extras);
        assertNotNull(result);
        return result;
    }

    private static Bundle packageExtras(String packageName) {
        Bundle extras = new Bundle();
        extras.putString("packageName", packageName);
        return extras;
    }

    private static ContentValues row(String packageName, long accept, long reject, long prompt) {
        ContentValues values = new ContentValues();
        values.put("pkg_name", packageName);
        values.put("accept", accept);
        values.put("reject", reject);
        values.put("prompt", prompt);
        return values;
    }
}

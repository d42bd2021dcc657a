package com.valberen.securitypermission.common.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.pm.PermissionInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.SearchIndexablesContract;
import android.provider.Settings;

import com.valberen.securitypermission.permission.singlepage.PermissionSinglePageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The settings app's search reads the permission pages' entries from the search provider. */
@RunWith(RobolectricTestRunner.class)
public class PermissionSearchIndexablesProviderTest {
    private static final String BASE = "content://com.oplus.securitypermission.search/";

    @Test
    public void searchOffersTheEntriesTheDeviceSupportsAndHidesTheRest() {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        // The lock-screen entry follows the region setting, the app-list entries the platform permission.
        Settings.Global.putString(resolver, "com.oplus.securitypermission.intercept_lockscreen_showsettingui", "true");
        PermissionInfo readApps = new PermissionInfo();
        readApps.name = "com.android.permission.GET_INSTALLED_APPS";
        readApps.packageName = "android";
        readApps.flags = 0x40000000;
        shadowOf(app.getPackageManager()).addPermissionInfo(readApps);

        List<String> raw = column(resolver, SearchIndexablesContract.INDEXABLES_RAW_PATH, 12);
        assertEquals(List.of("android.permission-group.LOCK_SCREEN", "android.permission-group.READ_APPLIST"), raw);
        List<String> titles = column(resolver, SearchIndexablesContract.INDEXABLES_RAW_PATH, 1);
        assertEquals(List.of("Show on lock screen", "Get installed apps"), titles);
        assertEquals(List.of(PermissionSinglePageActivity.class.getName()),
                column(resolver, SearchIndexablesContract.INDEXABLES_XML_RES_PATH, 6));

        List<String> hidden = column(resolver, SearchIndexablesContract.NON_INDEXABLES_KEYS_PATH, 0);
        assertTrue(hidden.contains("permission_switch_to_gprs_state_confirm"));
        assertTrue(hidden.contains("com.oplus.permission-group.ACCELERATION"));
    }

    private static List<String> column(ContentResolver resolver, String path, int index) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = resolver.query(Uri.parse(BASE + path), null, null, null, null)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(index));
            }
        }
        return values;
    }
}

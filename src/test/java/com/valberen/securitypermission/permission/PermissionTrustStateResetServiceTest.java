package com.valberen.securitypermission.permission;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import permission2.PermissionContract;

@RunWith(RobolectricTestRunner.class)
public class PermissionTrustStateResetServiceTest {

    @Test
    public void trustedAppsKeepTheirRejectedPermissionsAsAllowedAndLoseTheTrust() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        insert(resolver, "com.example.trusted", 1, 4, 1);
        insert(resolver, "com.example.other", 1, 4, 0);

        SystemHost.handle(PermissionTrustStateResetService.class,
                new Intent(RuntimeEnvironment.getApplication(), PermissionTrustStateResetService.class));

        try (Cursor cursor = resolver.query(PermissionContract.CONTENT_URI, new String[]{"pkg_name", "accept", "reject", "trust"},
                "pkg_name LIKE 'com.example.%'", null, "pkg_name")) {
            cursor.moveToFirst();
            assertEquals("com.example.other", cursor.getString(0));
            assertEquals(1, cursor.getLong(1));
            assertEquals(4, cursor.getLong(2));
            cursor.moveToNext();
            assertEquals("com.example.trusted", cursor.getString(0));
            assertEquals(5, cursor.getLong(1));
            assertEquals(0, cursor.getLong(2));
            assertEquals(0, cursor.getInt(3));
        }
    }

    private static void insert(ContentResolver resolver, String packageName, long accept, long reject, int trust) {
        ContentValues values = new ContentValues();
        values.put("pkg_name", packageName);
        values.put("accept", accept);
        values.put("reject", reject);
        values.put("prompt", 0);
        values.put("trust", trust);
        resolver.insert(PermissionContract.CONTENT_URI, values);
    }
}

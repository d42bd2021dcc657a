package com.valberen.securitypermission.common.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SuggestPermissionTest {
    private static final String AUTHORITY = "com.valberen.provider.PermissionProvider";

    /** Another app asks, holding the provider's permission, for the suggestion the bundled record gives a package. */
    @Test
    public void answersTheBundledSuggestionOfAPackage() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PermissionProvider.class, AUTHORITY);
        shadowOf(app).grantPermissions("com.oplus.permission.safe.SECURITY");
        Uri uri = Uri.parse("content://" + AUTHORITY);

        Bundle maps = app.getContentResolver().call(uri, "getSuggestPermission", "com.example.maps", null);
        // accept: fine location (bit 14); prompt: read contacts (bit 3)
        assertEquals("16384", maps.getString("accept"));
        assertEquals("0", maps.getString("reject"));
        assertEquals("8", maps.getString("prompt"));

        Bundle unknown = app.getContentResolver().call(uri, "getSuggestPermission", "com.example.unlisted", null);
        assertTrue(unknown.isEmpty());
    }
}

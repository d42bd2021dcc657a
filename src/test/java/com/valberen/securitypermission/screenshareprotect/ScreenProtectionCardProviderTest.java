package com.valberen.securitypermission.screenshareprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProviderClient;
import android.content.pm.ProviderInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenProtectionCardProviderTest {
    private static final String AUTHORITY = "com.oplus.securitypermission.ScreenProtectionCardProvider";

    @Test
    public void aCardHostReachesTheProviderThroughItsAuthority() {
        Application app = RuntimeEnvironment.getApplication();
        ProviderInfo info = app.getPackageManager().resolveContentProvider(AUTHORITY, 0);
        assertEquals(ScreenProtectionCardProvider.class.getName(), info.name);
        assertTrue(info.exported);
        try (ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(AUTHORITY)) {
            assertTrue(client.getLocalContentProvider() instanceof ScreenProtectionCardProvider);
        }
    }
}

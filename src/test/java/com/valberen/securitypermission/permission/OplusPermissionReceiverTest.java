package com.valberen.securitypermission.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.jaltalor.PermissionConstants;
import permission2.PermissionContract;

/** The system's package broadcasts reach OplusPermissionReceiver, which has PermissionService keep the permission database. */
@RunWith(RobolectricTestRunner.class)
public class OplusPermissionReceiverTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SystemHost.enableIntercept();
        InstalledApps.install();
    }

    @Test
    public void addedPackageGetsItsRowAndRemovedPackageLosesIt() throws Exception {
        SystemHost.deliver(new Intent("oplus.intent.action.PACKAGE_ADDED", Uri.parse("package:" + InstalledApps.DIARY)));
        Intent added = SystemHost.nextStarted("action.PACKAGE_ADDED");
        assertEquals(PermissionService.class.getName(), added.getComponent().getClassName());
        assertEquals(InstalledApps.DIARY, added.getStringExtra("extra.PACKAGE_NAME"));
        SystemHost.handle(PermissionService.class, added);
        // An old app's calendar access is asked for by default.
        long[] masks = masks(InstalledApps.DIARY);
        long calendar = PermissionConstants.getPermissionMask("android.permission.READ_CALENDAR");
        assertEquals(calendar, masks[2] & calendar);
        assertEquals(0, (masks[0] | masks[1]) & calendar);

        SystemHost.deliver(new Intent("oplus.intent.action.PACKAGE_REMOVED", Uri.parse("package:" + InstalledApps.DIARY)));
        SystemHost.handle(PermissionService.class, SystemHost.nextStarted("action.PACKAGE_REMOVED"));
        assertEquals(null, masks(InstalledApps.DIARY));
    }

    /** accept, reject, prompt of the package's row; null without one. */
    private long[] masks(String packageName) {
        try (Cursor cursor = app.getContentResolver().query(PermissionContract.CONTENT_URI,
                new String[]{"accept", "reject", "prompt"}, "pkg_name=?", new String[]{packageName}, null)) {
            return cursor.moveToFirst() ? new long[]{cursor.getLong(0), cursor.getLong(1), cursor.getLong(2)} : null;
        }
    }
}

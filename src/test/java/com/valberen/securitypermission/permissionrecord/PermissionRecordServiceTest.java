package com.valberen.securitypermission.permissionrecord;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import permissionrecord2.PermissionRecordUtils;
import permissionrecord2.RecordManager;

@RunWith(RobolectricTestRunner.class)
public class PermissionRecordServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aCleanupRefreshesTheServicesCountThroughItsAction() {
        RecordedApps.install(app);
        // The table may hold at most 4 records: the service checks its cached count before each batch.
        Settings.Secure.putInt(app.getContentResolver(), "db_count_thresh", 4);
        ServiceController<PermissionRecordService> service = RecordedApps.startService(app);
        RecordedApps.recordUses(service);
        assertEquals(3, RecordManager.countAllRecords(app));

        shadowOf(app).clearStartedServices();
        PermissionRecordUtils.clearPermRecord(app);
        assertEquals(0, RecordManager.countAllRecords(app));
        Intent refresh = shadowOf(app).getNextStartedService();
        assertEquals(PermissionRecordService.class.getName(),
                app.getPackageManager().resolveService(refresh, 0).serviceInfo.name);
        service.withIntent(refresh).startCommand(0, 1);

        // With the count refreshed, a batch of 2 fits in the emptied table (3 + 2 would not).
        long now = System.currentTimeMillis();
        RecordedApps.send(service, new String[]{RecordedApps.MAPS, RecordedApps.DIARY},
                new String[]{RecordedApps.CAMERA, RecordedApps.CALENDAR}, new long[]{now, now});
        assertEquals(2, RecordManager.countAllRecords(app));
    }
}

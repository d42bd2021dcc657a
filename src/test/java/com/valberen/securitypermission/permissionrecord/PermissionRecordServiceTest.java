package com.valberen.securitypermission.permissionrecord;

import static com.valberen.securitypermission.permission.InstalledApps.CALENDAR;
import static com.valberen.securitypermission.permission.InstalledApps.CAMERA;
import static com.valberen.securitypermission.permission.InstalledApps.DIARY;
import static com.valberen.securitypermission.permission.InstalledApps.FINE;
import static com.valberen.securitypermission.permission.InstalledApps.MAPS;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Settings;

import com.oplus.app.IOplusPermissionRecordController;
import com.valberen.securitypermission.permission.InstalledApps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import permissionrecord2.PermissionRecordUtils;
import permissionrecord2.RecordManager;
import permissionrecord2.RecordProviderContract;

@RunWith(RobolectricTestRunner.class)
public class PermissionRecordServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Test
    public void reportedUsesAreFilteredDeduplicatedAndStoredInTimeOrder() throws Exception {
        InstalledApps.app(MAPS, null, 0, 0, 0, new String[]{CAMERA, FINE});
        InstalledApps.app("com.example.system", null, 0, ApplicationInfo.FLAG_SYSTEM, 0, new String[]{CAMERA});
        IOplusPermissionRecordController binder = (IOplusPermissionRecordController) Robolectric
                .buildService(PermissionRecordService.class).create().get().onBind(new Intent());

        binder.notifyPermissionRecordInfo(
                new String[]{MAPS, MAPS, MAPS, MAPS, MAPS, MAPS, "com.example.system"},
                new String[]{CAMERA, CAMERA, FINE, FINE, "android.permission.READ_SMS", CAMERA, CAMERA},
                new long[]{1000, 1000, 60_000, 61_000, 3000, 2000, 4000},
                new int[]{0, 0, -1, 0, 0, 305, 0});

        InstalledApps.waitFor(() -> rows().size() == 3);
        assertEquals(List.of(MAPS + " " + CAMERA + " 1000 0 -1", MAPS + " " + CAMERA + " 2000 -1 300",
                MAPS + " " + FINE + " 61000 0 -1"), rows());
    }

    @Test
    public void providerCallsInsertAndClearAndTheDateChangePurgesRecordsOutsideTheLastMonth() throws Exception {
        long today = PermissionRecordUtils.getTodayStartMillis();
        long day = 24 * 3600_000L;
        long earlierToday = Math.max(today + 1, System.currentTimeMillis() - 60_000);
        for (long time : new long[]{today - 40 * day, today - day, today - 2 * day, today + day, earlierToday}) {
            Bundle extras = new Bundle();
            extras.putString("caller_pkg", MAPS);
            extras.putString("permission", CAMERA);
            extras.putLong("time", time);
            extras.putInt("result", 0);
            resolver.call(RecordProviderContract.PROVIDER_URI, "update_item", null, extras);
        }
        resolver.call(RecordProviderContract.PROVIDER_URI, "update_item", null, new Bundle());
        assertEquals(5, rows().size());
        Settings.System.putInt(resolver, "privacy_protect_suggested_today", 1);

        PermissionRecordStatisticsService service = Robolectric.buildService(PermissionRecordStatisticsService.class)
                .create().get();
        service.onStartCommand(new Intent(app, PermissionRecordStatisticsService.class), 0, 1);
        InstalledApps.waitFor(() -> shadowOf(service).isStoppedBySelf());

        assertEquals(List.of(MAPS + " " + CAMERA + " " + (today - 2 * day) + " 0 null",
                MAPS + " " + CAMERA + " " + (today - day) + " 0 null",
                MAPS + " " + CAMERA + " " + earlierToday + " 0 null"), rows());
        assertEquals(0, Settings.System.getInt(resolver, "privacy_protect_suggested_today", -1));

        resolver.call(RecordProviderContract.PROVIDER_URI, "clear_table", null, null);
        assertEquals(0, rows().size());
    }

    @Test
    public void aCleanupRefreshesTheServicesCountThroughItsAction() {
        InstalledApps.installRecorded();
        // The table may hold at most 4 records: the service checks its cached count before each batch.
        Settings.Secure.putInt(app.getContentResolver(), "db_count_thresh", 4);
        ServiceController<PermissionRecordService> service = InstalledApps.startRecordService();
        InstalledApps.recordUses(service);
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
        InstalledApps.send(service, new String[]{MAPS, DIARY}, new String[]{CAMERA, CALENDAR}, new long[]{now, now});
        assertEquals(2, RecordManager.countAllRecords(app));
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        try (Cursor c = resolver.query(RecordProviderContract.RECORD_URI, new String[]{"pkg", "perm", "time", "res", "state"},
                null, null, "time")) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getLong(2) + " " + c.getInt(3) + " " + c.getString(4));
            }
        }
        return rows;
    }
}

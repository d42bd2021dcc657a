/*
 * Lists records for the single permission named in the launch intent over the last 30 days through
 * RecordManager: a first page of 20 up to now, then older pages of 50 ending at the cursor.
 * onCreate marks the page restricted when the permission is in the PermissionTables set, before
 * the base onCreate reads that flag.
 */
package com.valberen.securitypermission.permissionrecord.page;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import java.util.List;

import app.permission4.PermissionTables;
import app.util.CalendarUtils;

import permissionrecord2.PermissionRecordGroup;
import permissionrecord2.RecordManager;

public class RecordDetailByPermissionActivity extends PermissionRecordDetailAbsActivity {
    private String permission;
    @Override
    @SuppressLint("IntentDosDetector")
    public List<PermissionRecordGroup> queryRecords(Context context, int i) {
        permission = getIntent().getStringExtra("permission");
        return RecordManager.queryRecordsByPermission(context, permission, i, CalendarUtils.getMillisAfterDays(-30), System.currentTimeMillis(), 20);
    }

    @SuppressLint("IntentDosDetector")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        permission  = getIntent().getStringExtra("permission");
        // This must run before super.onCreate, which picks the type labels from isRestricted.
        if (PermissionTables.getPermissions().contains(permission)) {
            isRestricted = true;
        } else {
            isRestricted = false;
        }
        super.onCreate(savedInstanceState);
    }
    @Override
    public List<PermissionRecordGroup> queryRecordsBefore(Context context, long cursorTime, int filterType) {
        // The lower bound is the same 30-day limit as the first page, and cursorTime is the upper
        // bound.
        long startTime = CalendarUtils.getMillisAfterDays(-30);
        return RecordManager.queryRecordsByPermission(context, permission, filterType, startTime, cursorTime, 50);
    }
}

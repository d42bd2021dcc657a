package com.valberen.securitypermission.permissionrecord.page;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.oplus.securitypermission.R;
import com.valberen.securitypermission.permission.InstalledApps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import recordlist.GroupedRecordAdapter;

@RunWith(RobolectricTestRunner.class)
public class RecordDetailByPermissionActivityTest {
    @Test
    public void theRowsAreBoundAgainWhenTheResumedPageRegainsFocus() throws Exception {
        InstalledApps.installRecorded();
        InstalledApps.recordUses(InstalledApps.startRecordService());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordDetailByPermissionActivity.class)
                .putExtra("permission", InstalledApps.CAMERA);
        ActivityController<RecordDetailByPermissionActivity> page =
                Robolectric.buildActivity(RecordDetailByPermissionActivity.class, intent).setup();
        ListView list = page.get().findViewById(R.id.detail_record_list);
        InstalledApps.waitFor(list::isShown);
        assertEquals("Maps", ((TextView) list.findViewById(R.id.record_app_label)).getText().toString());
        GroupedRecordAdapter adapter = (GroupedRecordAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();

        // The group changes behind the list while a dialog covers the page; once the dialog closes, the rows show it.
        adapter.getRecord(0).setTitle("Maps (changed)");
        page.windowFocusChanged(false).windowFocusChanged(true);
        assertEquals("Maps (changed)", ((TextView) list.findViewById(R.id.record_app_label)).getText().toString());

        // A paused page does not bind its rows again.
        adapter.getRecord(0).setTitle("Maps (changed again)");
        page.pause().windowFocusChanged(false).windowFocusChanged(true);
        assertEquals("Maps (changed)", ((TextView) list.findViewById(R.id.record_app_label)).getText().toString());
    }
}

package com.valberen.securitypermission.permissionrecord.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.coui.appcompat.bottomnavigation.COUINavigationView;
import com.oplus.securitypermission.R;
import com.valberen.securitypermission.permission.InstalledApps;
import com.valberen.securitypermission.permission.PermissionGroupsActivity;
import com.valberen.securitypermission.permissionrecord.PermissionRecordService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppBehaviorDetailActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void listsTheAppsRecordsAndOpensItsPermissions() throws Exception {
        InstalledApps.installRecorded();
        ServiceController<PermissionRecordService> service = InstalledApps.startRecordService();
        InstalledApps.recordUses(service);
        // no platform permission: the row takes the app's own label
        InstalledApps.send(service, new String[]{InstalledApps.MAPS}, new String[]{"capture_or_mirror_screen"},
                new long[]{System.currentTimeMillis()});

        AppBehaviorDetailActivity activity = open(InstalledApps.MAPS);
        ListView list = activity.findViewById(R.id.lv_detail_records);
        InstalledApps.waitFor(list::isShown);
        assertEquals("Maps", ((TextView) activity.findViewById(R.id.custom_label)).getText().toString());
        assertEquals(Arrays.asList("Capture or mirror the screen", "Record audio", "Take pictures"),
                InstalledApps.recordTitles(((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter(), list));
        assertFalse(activity.findViewById(R.id.layout_content).isShown());

        COUINavigationView navigation = activity.findViewById(R.id.nav_view);
        assertEquals("Manage permissions", navigation.getMenu().findItem(R.id.navigation_item2).getTitle().toString());
        navigation.findViewById(R.id.navigation_item2).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionGroupsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(InstalledApps.MAPS, started.getStringExtra("packageName"));
        assertEquals("Maps", started.getStringExtra("packageLabel"));
    }

    @Test
    public void anUnknownPackageShowsTheEmptyPage() throws Exception {
        AppBehaviorDetailActivity activity = open("com.example.gone");
        View empty = activity.findViewById(R.id.layout_content);
        InstalledApps.waitFor(empty::isShown);
        assertEquals(View.GONE, activity.findViewById(R.id.lv_detail_records).getVisibility());
        TextView message = empty.findViewById(R.id.oplus_empty_page_message_view);
        assertEquals(app.getString(R.string.uninstall_empty), message.getText().toString());
        assertTrue(message.isShown());
    }

    private AppBehaviorDetailActivity open(String packageName) {
        Intent intent = new Intent(app, AppBehaviorDetailActivity.class).putExtra("packageName", packageName);
        return Robolectric.buildActivity(AppBehaviorDetailActivity.class, intent).setup().get();
    }
}

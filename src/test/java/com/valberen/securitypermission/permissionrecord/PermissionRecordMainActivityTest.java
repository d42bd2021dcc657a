package com.valberen.securitypermission.permissionrecord;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.tabs.TabLayout;
import com.oplus.securitypermission.R;
import com.valberen.securitypermission.permission.InstalledApps;
import com.valberen.securitypermission.permission.PermissionService;
import com.valberen.securitypermission.permissionrecord.page.AppBehaviorDetailActivity;
import com.valberen.securitypermission.permissionrecord.page.RecordDetailByPermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import pritenix.FeatureFlags;

@RunWith(RobolectricTestRunner.class)
public class PermissionRecordMainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theThreeTabsListTheRecordedAppsAndOpenTheirPages() throws Exception {
        InstalledApps.installRecorded();
        // The apps tab lists the apps of the permission database, filled by the service's init action.
        shadowOf(app.getPackageManager()).setSystemFeature("oplus.software.permission_intercept_enabled", true);
        FeatureFlags.init(app);
        Robolectric.buildIntentService(PermissionService.class,
                new Intent("oplus.intent.action.INIT_PERMISSION_DATABASE").setPackage(app.getPackageName())).create().handleIntent();
        InstalledApps.recordUses(InstalledApps.startRecordService());

        PermissionRecordMainActivity activity = Robolectric.buildActivity(PermissionRecordMainActivity.class).setup().get();
        // Records: newest first, one group per app, each record row titled with its permission.
        ListView records = activity.getSupportFragmentManager().findFragmentByTag("records").getView()
                .findViewById(R.id.list_view);
        InstalledApps.waitFor(() -> records.getVisibility() == View.VISIBLE);
        ListAdapter adapter = ((HeaderViewListAdapter) records.getAdapter()).getWrappedAdapter();
        assertEquals(Arrays.asList("Record audio", "Take pictures", "Read calendar"), InstalledApps.recordTitles(adapter, records));
        records.performItemClick(null, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppBehaviorDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(InstalledApps.MAPS, started.getStringExtra("packageName"));

        // Apps: each app with its count of records.
        TabLayout tabs = activity.findViewById(R.id.permission_record_tabs);
        tabs.getTabAt(1).select();
        InstalledApps.waitFor(() -> tab(activity, "apps") != null && tab(activity, "apps").findPreference(InstalledApps.DIARY) != null);
        PreferenceFragmentCompat apps = tab(activity, "apps");
        Preference maps = apps.findPreference(InstalledApps.MAPS);
        assertEquals("Maps", maps.getTitle().toString());
        assertEquals("2 records", maps.getSummary().toString());
        assertEquals("1 record", apps.findPreference(InstalledApps.DIARY).getSummary().toString());
        Thread.sleep(600); // the tap guard drops a tap within 500 ms of the last one
        apps.findPreference(InstalledApps.DIARY).performClick();
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppBehaviorDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(InstalledApps.DIARY, started.getStringExtra("packageName"));

        // Permissions: a row for each permission with its count of records.
        tabs.getTabAt(2).select();
        InstalledApps.waitFor(() -> tab(activity, "permissions") != null
                && "1 record".equals(String.valueOf(tab(activity, "permissions").findPreference("permission_camera").getSummary())));
        PreferenceFragmentCompat permissions = tab(activity, "permissions");
        assertEquals("1 record", permissions.findPreference("permission_record_audio").getSummary().toString());
        assertEquals("0 records", permissions.findPreference("permission_send_sms").getSummary().toString());
        permissions.findPreference("permission_camera").performClick();
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordDetailByPermissionActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(InstalledApps.CAMERA, started.getStringExtra("permission"));
        assertEquals("Take pictures", started.getStringExtra("packageLabel"));
    }

    private static PreferenceFragmentCompat tab(PermissionRecordMainActivity activity, String tag) {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }
}

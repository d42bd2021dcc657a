package com.valberen.securitypermission.permission.singlepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.coui.appcompat.searchview.COUISearchBar;
import com.coui.appcompat.tablayout.COUITabLayout;
import com.oplus.securitypermission.R;
import com.valberen.securitypermission.permission.InstalledApps;
import com.valberen.securitypermission.permission.PermissionGroupsActivity;
import com.valberen.securitypermission.permission.PermissionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import pritenix.FeatureFlags;

@RunWith(RobolectricTestRunner.class)
public class PermissionTabActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void listsSearchesAndOpensTheInstalledApps() throws Exception {
        InstalledApps.installCameraApps();
        // The permission database is filled as on a device where the feature is on: the service's
        // init action, which the database helper sends when it creates the tables.
        shadowOf(app.getPackageManager()).setSystemFeature("oplus.software.permission_intercept_enabled", true);
        FeatureFlags.init(app);
        Robolectric.buildIntentService(PermissionService.class,
                new Intent("oplus.intent.action.INIT_PERMISSION_DATABASE").setPackage(app.getPackageName())).create().handleIntent();

        ActivityController<PermissionTabActivity> controller =
                Robolectric.buildActivity(PermissionTabActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        PermissionTabActivity activity = controller.get();
        COUITabLayout tabs = activity.findViewById(R.id.tab_layout);
        tabs.getTabAt(1).view.performClick();
        InstalledApps.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("page:1") != null
                && list(activity).findPreference(InstalledApps.TWO) != null);
        PreferenceFragmentCompat list = list(activity);
        PreferenceGroup apps = list.findPreference("app_list_category");
        assertEquals("Cam", row(apps, 0).getTitle().toString());
        assertEquals("2 permissions", row(apps, 0).getSummary());
        assertEquals("Two", row(apps, 1).getTitle().toString());
        assertEquals("1 permission", row(apps, 1).getSummary());
        assertNull("system apps are left out", list.findPreference("com.example.system"));

        COUISearchBar searchBar = activity.findViewById(R.id.tab_search_bar);
        searchBar.performClick();
        // the app bar stays over the pager, which search moves up under it: it paints nothing itself
        assertNull(activity.findViewById(R.id.appbar).getBackground());
        searchBar.getSearchEditText().setText("cam");
        PreferenceGroup found = list.findPreference("privacy_category_searched");
        assertTrue(found.isVisible());
        assertEquals(1, found.getPreferenceCount());
        assertEquals("Cam", found.getPreference(0).getTitle().toString());
        assertEquals("2 permissions", found.getPreference(0).getSummary());

        searchBar.getSearchEditText().setText("nothing like it");
        assertFalse(found.isVisible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.result_container).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_container).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_result).getVisibility());

        // Back first closes the search and leaves the page open.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertTrue(apps.isVisible());
        assertEquals(View.GONE, activity.findViewById(R.id.result_container).getVisibility());

        apps.findPreference(InstalledApps.CAM).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PermissionGroupsActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(InstalledApps.CAM, started.intent.getStringExtra("packageName"));
        assertEquals("Cam", started.intent.getStringExtra("packageLabel"));

        // The app's permission page, left with Back, hands its package back to the list.
        controller.pause().stop();
        PermissionGroupsActivity groups = Robolectric.buildActivity(PermissionGroupsActivity.class, started.intent).setup().get();
        groups.onBackPressed();
        Intent result = shadowOf(groups).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(groups).getResultCode());
        assertEquals(InstalledApps.CAM, result.getStringExtra("package_name"));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        controller.restart().resume();
        InstalledApps.waitFor(() -> apps.getPreferenceCount() == 3);
        assertEquals("2 permissions", apps.findPreference(InstalledApps.CAM).getSummary());
        assertEquals("1 permission", apps.findPreference(InstalledApps.TWO).getSummary());

        // An app removed and installed again loses its row and gets it back as the list reloads on start.
        shadowOf(app.getPackageManager()).removePackage(InstalledApps.TWO);
        controller.pause().stop().restart().resume();
        InstalledApps.waitFor(() -> apps.findPreference(InstalledApps.TWO) == null);
        InstalledApps.app(InstalledApps.TWO, "Two", 10124, 0, 33, new String[]{InstalledApps.CAMERA}, InstalledApps.GRANTED);
        controller.pause().stop().restart().resume();
        InstalledApps.waitFor(() -> apps.findPreference(InstalledApps.TWO) != null);
    }

    private static PreferenceFragmentCompat list(PermissionTabActivity activity) {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentByTag("page:1")
                .getChildFragmentManager().findFragmentById(R.id.app_page_container);
    }

    private static Preference row(PreferenceGroup apps, int index) {
        return apps.getPreference(index);
    }
}

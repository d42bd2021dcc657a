package com.valberen.securitypermission.permission.ui.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.coui.appcompat.preference.COUIPreference;
import com.coui.appcompat.searchview.COUISearchBar;
import com.google.android.material.chip.ChipGroup;
import com.oplus.securitypermission.R;
import com.oplus.settings.OplusSettings;
import com.valberen.securitypermission.permission.InstalledApps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.permission2.SecureSettingsLiveSource;

@RunWith(RobolectricTestRunner.class)
public class PermissionAppsActivityNewTest {
    private static final String CAMERA = "android.permission.CAMERA";

    /** Opens the page as PermissionGroupViewModel.openPermissionDetail does. */
    private static ActivityController<PermissionAppsActivityNew> open(Application app, String group, String title, int size) {
        // The installed-app list is loaded once per process (an earlier test may have loaded it); the
        // package broadcast that reloads it on a device is told here.
        SecureSettingsLiveSource.getInstance(app).requestUpdate();
        Intent intent = new Intent(app, PermissionAppsActivityNew.class);
        intent.putExtra("mPermission", group).putExtra("permission_title", title).putExtra("perm_apps_size", size);
        return Robolectric.buildActivity(PermissionAppsActivityNew.class, intent);
    }

    /** The app rows of the category, as "label: state". */
    private static List<String> rows(PreferenceFragmentCompat page, String category) {
        List<String> rows = new ArrayList<>();
        PreferenceGroup group = page.findPreference(category);
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            if (group.getPreference(i) instanceof COUIPreference) {
                COUIPreference row = (COUIPreference) group.getPreference(i);
                rows.add(row.getTitle() + ": " + row.V0());
            }
        }
        return rows;
    }

    @Test
    public void listsFiltersSearchesAndDeniesTheAppsOfOnePermission() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        InstalledApps.permission(CAMERA, "CAMERA", "take pictures");
        InstalledApps.permission("android.permission.READ_CONTACTS", "CONTACTS", "read contacts");
        InstalledApps.app("com.example.alpha", "Alpha", 10201, 0, 33, new String[]{CAMERA}, InstalledApps.GRANTED);
        InstalledApps.app("com.example.beta", "Beta", 10202, 0, 33, new String[]{CAMERA}, 0);
        InstalledApps.app("com.example.gamma", "Gamma", 10203, 0, 33, new String[]{"android.permission.READ_CONTACTS"}, 0);

        PermissionAppsActivityNew activity = open(app, "android.permission-group.CAMERA", "Camera", 2).setup().get();
        PreferenceFragmentCompat page = InstalledApps.page(activity);
        InstalledApps.waitFor(() -> rows(page, "privacy_category").size() == 2);
        assertEquals("Camera", activity.getSupportActionBar().getTitle().toString());
        assertEquals(List.of("Alpha: Allowed only while in use", "Beta: Denied"), rows(page, "privacy_category"));

        // Filter tabs: All, Allowed only while in use, Ask every time, Denied.
        ChipGroup chips = activity.findViewById(R.id.tabChipGroup);
        assertEquals(4, chips.getChildCount());
        chips.getChildAt(3).performClick();
        assertEquals(List.of("Beta: Denied"), rows(page, "privacy_category"));
        chips.getChildAt(1).performClick();
        assertEquals(List.of("Alpha: Allowed only while in use"), rows(page, "privacy_category"));
        chips.getChildAt(0).performClick();

        // Search by label.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.action_search, 0);
        COUISearchBar search = (COUISearchBar) menu.findItem(R.id.action_search).getActionView();
        search.getSearchEditText().setText("bet");
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Beta: Denied"), rows(page, "privacy_category_searched"));
        search.getSearchEditText().setText("zzz");
        ShadowLooper.idleMainLooper();
        assertFalse(page.findPreference("privacy_category_searched").isVisible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_empty_container).getVisibility());
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();

        // A tap on an app opens its page for this permission.
        Thread.sleep(600); // the tap guard drops a tap within 500 ms of the last one
        page.findPreference("com.example.alpha").performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MANAGE_APP_PERMISSION, next.getAction());
        assertEquals("com.example.alpha", next.getStringExtra(Intent.EXTRA_PACKAGE_NAME));
        assertEquals("android.permission-group.CAMERA", next.getStringExtra(Intent.EXTRA_PERMISSION_GROUP_NAME));

        // "Deny all" asks first, then revokes the permission from the allowed app.
        menu.performIdentifierAction(R.id.action_deny_all, 0);
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        PackageManager pm = app.getPackageManager();
        assertEquals(PackageManager.PERMISSION_DENIED, pm.checkPermission(CAMERA, "com.example.alpha"));
        assertEquals(PackageManager.PERMISSION_DENIED, pm.checkPermission(CAMERA, "com.example.beta"));
    }

    @Test
    public void showsTheEmptyPageWhenNoAppRequestsThePermission() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        InstalledApps.app("com.example.gamma", "Gamma", 10203, 0, 33, new String[]{"android.permission.READ_CONTACTS"}, 0);
        PermissionAppsActivityNew activity = open(app, "android.permission-group.MICROPHONE", "Microphone", 0).setup().get();
        PreferenceFragmentCompat page = InstalledApps.page(activity);
        PreferenceGroup list = page.findPreference("privacy_category");
        InstalledApps.waitFor(() -> list.getPreferenceCount() == 1 && list.getPreference(0) instanceof CommonEmptyPreference);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertFalse(menu.findItem(R.id.action_search).isVisible());
        assertFalse(menu.findItem(R.id.action_deny_all).isEnabled());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void keepsTheLockScreenStateWhenDenyingAllBeforeTheInterceptServiceConnects() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String config = "<list><package att=\"com.example.lock\" value=\"1\"/></list>";
        OplusSettings.writeConfigString(app, "config/sys_wms_intercept_window_user.xml", 0, config);
        InstalledApps.app("com.example.lock", "Lock", 10204, 0, 33, new String[]{"android.permission.LOCK_SCREEN"}, 0);

        // The page binds the intercept service on resume; here it never connects with a binder.
        PermissionAppsActivityNew activity = open(app, "android.permission-group.LOCK_SCREEN", "Lock screen", 1).setup().get();
        PreferenceFragmentCompat page = InstalledApps.page(activity);
        InstalledApps.waitFor(() -> rows(page, "privacy_category").equals(List.of("Lock: Allowed")));

        // "Deny all" without the service leaves the intercept state as it is.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.action_deny_all, 0);
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(config, OplusSettings.readConfigString(app, "config/sys_wms_intercept_window_user.xml", 0));
        assertEquals(List.of("Lock: Allowed"), rows(page, "privacy_category"));
    }
}

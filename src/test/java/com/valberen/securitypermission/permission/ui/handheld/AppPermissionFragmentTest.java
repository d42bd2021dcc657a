package com.valberen.securitypermission.permission.ui.handheld;

import static com.valberen.securitypermission.permission.InstalledApps.BACKGROUND;
import static com.valberen.securitypermission.permission.InstalledApps.CAMERA;
import static com.valberen.securitypermission.permission.InstalledApps.DIARY;
import static com.valberen.securitypermission.permission.InstalledApps.FINE;
import static com.valberen.securitypermission.permission.InstalledApps.MAPS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.TwoStatePreference;

import com.valberen.securitypermission.permission.InstalledApps;
import com.valberen.securitypermission.permission.PermissionGroupsActivity;

import org.junit.Before;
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

@RunWith(RobolectricTestRunner.class)
public class AppPermissionFragmentTest {
    private final PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
    private ActivityController<PermissionGroupsActivity> groupsPage;
    private AppPermissionActivity changePage;

    @Before
    public void installApps() {
        InstalledApps.install();
    }

    @Test
    public void choosingAnOptionGrantsOrRevokesAndBothPagesShowIt() {
        open(MAPS, "android.permission-group.CAMERA");
        assertEquals("Camera permission", changePage.getTitle().toString());
        assertEquals(List.of("Ask every time", "Allow only while using the app", "Deny"), options());
        assertEquals("Allow only while using the app", checked());

        choose("Deny");
        assertEquals("Deny", checked());
        assertEquals(PackageManager.PERMISSION_DENIED, packageManager.checkPermission(CAMERA, MAPS));
        choose("Allow only while using the app");
        assertEquals(PackageManager.PERMISSION_GRANTED, packageManager.checkPermission(CAMERA, MAPS));
        choose("Ask every time");
        assertEquals("Ask every time", checked());
        assertEquals(PackageManager.PERMISSION_DENIED, packageManager.checkPermission(CAMERA, MAPS));

        PreferenceGroup ask = backToGroups().findPreference("ask_category");
        assertTrue(ask.isVisible());
        assertEquals("Camera", String.valueOf(ask.getPreference(0).getTitle()));
    }

    @Test
    public void locationOffersForegroundOnlyAndAllTheTime() {
        open(MAPS, "android.permission-group.LOCATION");
        assertEquals(List.of("Ask every time", "Allow only while using the app", "Allow all the time", "Deny"), options());

        choose("Allow all the time");
        assertEquals(PackageManager.PERMISSION_GRANTED, packageManager.checkPermission(BACKGROUND, MAPS));
        choose("Deny");
        assertEquals(PackageManager.PERMISSION_DENIED, packageManager.checkPermission(FINE, MAPS));
        assertEquals(PackageManager.PERMISSION_DENIED, packageManager.checkPermission(BACKGROUND, MAPS));
        choose("Allow only while using the app");
        assertEquals("Allow only while using the app", checked());
        assertEquals(PackageManager.PERMISSION_GRANTED, packageManager.checkPermission(FINE, MAPS));
        assertEquals(PackageManager.PERMISSION_DENIED, packageManager.checkPermission(BACKGROUND, MAPS));
    }

    @Test
    public void denyingForAnOldAppWarnsFirst() {
        open(DIARY, "android.permission-group.CALENDAR");
        assertEquals(List.of("Allow", "Deny"), options());

        choose("Deny");
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) warning.findViewById(android.R.id.message)).getText().toString()
                .startsWith("This app was designed for an older version of Android."));
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Allow", checked());

        choose("Deny");
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Deny anyway", again.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Deny", checked());
        PreferenceGroup denied = backToGroups().findPreference("denied_category");
        assertEquals("Calendar", String.valueOf(denied.getPreference(0).getTitle()));
    }

    /** Opens the app's page, taps the group there and starts the page that tap asks for. */
    private void open(String packageName, String group) {
        groupsPage = InstalledApps.openPage(packageName, null);
        InstalledApps.page(groupsPage.get()).findPreference(group).performClick();
        Intent tap = shadowOf(groupsPage.get()).getNextStartedActivity();
        groupsPage.pause();
        changePage = Robolectric.buildActivity(AppPermissionActivity.class, tap).setup().get();
        ShadowLooper.idleMainLooper();
    }

    private PreferenceFragmentCompat backToGroups() {
        groupsPage.resume();
        ShadowLooper.idleMainLooper();
        return InstalledApps.page(groupsPage.get());
    }

    private PreferenceGroup optionGroup() {
        return InstalledApps.page(changePage).findPreference("permission_message");
    }

    private List<String> options() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < optionGroup().getPreferenceCount(); i++) {
            titles.add(String.valueOf(optionGroup().getPreference(i).getTitle()));
        }
        return titles;
    }

    private String checked() {
        String checked = null;
        for (int i = 0; i < optionGroup().getPreferenceCount(); i++) {
            TwoStatePreference option = (TwoStatePreference) optionGroup().getPreference(i);
            if (option.isChecked()) {
                assertNull(checked);
                checked = String.valueOf(option.getTitle());
            }
        }
        return checked;
    }

    private void choose(String title) {
        for (int i = 0; i < optionGroup().getPreferenceCount(); i++) {
            if (title.contentEquals(optionGroup().getPreference(i).getTitle())) {
                optionGroup().getPreference(i).performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no option " + title);
    }
}

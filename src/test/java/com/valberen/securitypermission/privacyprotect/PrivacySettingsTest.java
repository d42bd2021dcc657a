package com.valberen.securitypermission.privacyprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.provider.Settings;
import android.widget.CompoundButton;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.oplus.securitypermission.R;

import com.valberen.securitypermission.permission.InstalledApps;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import permission2.PermissionContract;

@RunWith(RobolectricTestRunner.class)
public class PrivacySettingsTest {
    private static final String MAPS = "com.example.maps";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void listsTheAppsDeniedAPersonalDataPermissionAndTheSwitchClearsTheirProtection() throws Exception {
        Settings.Global.putString(app.getContentResolver(), "com.oplus.securitypermission.enable_personal_info_protection", "true");
        install(MAPS, 0, "read_sms");
        install("com.example.diary", 0, null);
        install("com.example.system", ApplicationInfo.FLAG_SYSTEM, "read_contacts");
        ContentValues protect = new ContentValues();
        protect.put("pkg_name", MAPS);
        protect.put("sms", 1);
        app.getContentResolver().insert(PermissionContract.PRIVACY_URI, protect);

        PrivacySettings activity = Robolectric.buildActivity(PrivacySettings.class).setup().get();
        PreferenceFragmentCompat page = InstalledApps.page(activity);
        InstalledApps.waitFor(() -> page.findPreference(MAPS) != null);
        PreferenceGroup apps = page.findPreference("privacy_category");
        assertEquals(1, apps.getPreferenceCount());
        assertEquals(MAPS, apps.getPreference(0).getKey());

        InstalledApps.waitFor(() -> page.getListView().findViewById(R.id.switchWidget) != null);
        CompoundButton toggle = page.getListView().findViewById(R.id.switchWidget);
        assertTrue(toggle.isChecked());
        toggle.performClick();
        InstalledApps.waitFor(() -> smsProtection() == null);
    }

    @Test
    public void closesWhenPersonalInfoProtectionIsOff() {
        assertTrue(Robolectric.buildActivity(PrivacySettings.class).setup().get().isFinishing());
    }

    private String smsProtection() {
        try (Cursor c = app.getContentResolver().query(PermissionContract.PRIVACY_URI, new String[]{"sms"},
                "pkg_name=?", new String[]{MAPS}, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /** Installs the app and stores its permission row, with the named read permission denied (1). */
    private void install(String pkg, int flags, String deniedRead) {
        InstalledApps.app(pkg, pkg.equals(MAPS) ? "Maps" : pkg, 0, flags, 0, null);
        ContentValues row = new ContentValues();
        row.put("pkg_name", pkg);
        row.put("read_sms", 0);
        if (deniedRead != null) row.put(deniedRead, 1);
        app.getContentResolver().insert(PermissionContract.CONTENT_URI, row);
    }
}

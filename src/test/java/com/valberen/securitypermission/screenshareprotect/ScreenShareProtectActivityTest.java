package com.valberen.securitypermission.screenshareprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.TwoStatePreference;

import com.oplus.securitypermission.AppStart;
import com.oplus.settings.OplusSettings;

import com.valberen.securitypermission.permission.InstalledApps;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {InstalledPackagesHost.class, ProjectionHost.class})
public class ScreenShareProtectActivityTest {
    private static final String SETTING = "screen_share_protect_sensitive_app";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Test
    public void listsTheInstalledSensitiveAppsWithTheirProtectionAndStoresTheUsersChoice() throws Exception {
        AppStart.settled();  // with the feature off, the start's screen-share step deletes the page's settings
        InstalledApps.app("com.example.bank", "Bank", 0, 0, 0, null);
        InstalledApps.app("com.example.wallet", "Wallet", 0, 0, 0, null);
        InstalledApps.app("com.example.maps", "Maps", 0, 0, 0, null);
        OplusSettings.writeConfigString(app, "securepay/protectedapp.xml", 0, "<list><item pkg=\"com.example.bank\"/>"
                + "<item pkg=\"com.example.wallet\"/><item pkg=\"com.example.gone\"/></list>");
        Settings.Secure.putString(resolver, SETTING, "com.example.wallet#off,com.example.gone");

        PreferenceFragmentCompat page = open();
        PreferenceGroup apps = page.findPreference("application_list");
        InstalledApps.waitFor(() -> apps.getPreferenceCount() == 2);
        TwoStatePreference bank = apps.findPreference("com.example.bank#0");
        TwoStatePreference wallet = apps.findPreference("com.example.wallet#0");
        assertEquals("Bank", bank.getTitle().toString());
        assertTrue(bank.isChecked());
        assertFalse(wallet.isChecked());
        InstalledApps.waitFor(() -> "com.example.wallet#off,com.example.bank".equals(Settings.Secure.getString(resolver, SETTING)));

        wallet.performClick();
        assertEquals("com.example.bank,com.example.wallet", Settings.Secure.getString(resolver, SETTING));
        bank.performClick();
        assertEquals("com.example.wallet,com.example.bank#off", Settings.Secure.getString(resolver, SETTING));
    }

    /** Opening the page keeps the clone user's entries ("pkg#999", "pkg#999#off") that user 0's setting holds. */
    @Test
    public void openingThePageKeepsTheCloneUsersEntries() throws Exception {
        AppStart.settled();
        InstalledApps.app("com.example.bank", "Bank", 0, 0, 0, null);
        InstalledApps.app("com.example.wallet", "Wallet", 0, 0, 0, null);
        OplusSettings.writeConfigString(app, "securepay/protectedapp.xml", 0, "<list><item pkg=\"com.example.bank\"/>"
                + "<item pkg=\"com.example.wallet\"/></list>");
        Settings.Secure.putString(resolver, SETTING, "com.example.wallet#off,com.example.bank#999#off");

        open();
        InstalledApps.waitFor(() -> Settings.Secure.getString(resolver, SETTING).endsWith(",com.example.bank"));
        assertEquals("com.example.wallet#off,com.example.bank#999#off,com.example.bank",
                Settings.Secure.getString(resolver, SETTING));
    }

    /**
     * With no list from the system config and outside the home region, the page lists the installed apps that the
     * bundled lists name: the local list (Bank) and the payment list for other regions (Card Pay, Wallet); Notes is
     * on no list and Pay only on the home region's.
     */
    @Test
    public void listsTheInstalledAppsTheBundledListsName() throws Exception {
        InstalledApps.app("com.example.bank", "Bank", 0, 0, 0, null);
        InstalledApps.app("com.example.wallet", "Wallet", 0, 0, 0, null);
        InstalledApps.app("com.example.cardpay", "Card Pay", 0, 0, 0, null);
        InstalledApps.app("com.example.pay", "Pay", 0, 0, 0, null);
        InstalledApps.app("com.example.notes", "Notes", 0, 0, 0, null);

        PreferenceGroup apps = open().findPreference("application_list");
        InstalledApps.waitFor(() -> apps.getPreferenceCount() > 0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < apps.getPreferenceCount(); i++) {
            titles.add(apps.getPreference(i).getTitle().toString());
        }
        assertEquals(List.of("Bank", "Card Pay", "Wallet"), titles);
    }

    private PreferenceFragmentCompat open() {
        ScreenShareProtectActivity activity = Robolectric.buildActivity(ScreenShareProtectActivity.class,
                new Intent("oplus.intent.action.SCREEN_SHARE_PROTECT").setPackage(app.getPackageName())).setup().get();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof PreferenceFragmentCompat) return (PreferenceFragmentCompat) f;
        }
        throw new AssertionError("no preference page");
    }
}

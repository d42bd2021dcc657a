package com.valberen.securitypermission.screenshareprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUserPackageManager.class)
public class ScreenShareProtectActivityTest {

    private static void install(Application app, String pkg, String label, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static List<String> titles(PreferenceGroup group) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            titles.add(group.getPreference(i).getTitle().toString());
        }
        return titles;
    }

    /**
     * The page lists the installed apps that the bundled lists name: the local list (Bank) and, with no
     * list from the system config and outside the home region, the payment list for other regions
     * (Card Pay, Wallet); Notes is on no list and Pay only on the home region's.
     */
    @Test
    public void listsTheInstalledAppsTheBundledListsName() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        install(app, "com.example.bank", "Bank", 10201);
        install(app, "com.example.wallet", "Wallet", 10202);
        install(app, "com.example.cardpay", "Card Pay", 10203);
        install(app, "com.example.pay", "Pay", 10204);
        install(app, "com.example.notes", "Notes", 10205);

        ScreenShareProtectActivity activity = Robolectric.buildActivity(ScreenShareProtectActivity.class).setup().get();
        PreferenceFragmentCompat page = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof PreferenceFragmentCompat) page = (PreferenceFragmentCompat) f;
        }
        PreferenceGroup apps = page.findPreference("application_list");
        for (int i = 0; i < 200 && apps.getPreferenceCount() == 0; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertEquals(List.of("Bank", "Card Pay", "Wallet"), titles(apps));
        assertTrue(apps.isVisible());
    }
}

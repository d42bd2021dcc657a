package com.valberen.lockscreenintercept;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.provider.Settings;

import com.oplus.lockscreen.IInterceptWindow;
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
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PackageMonitorHost.class)
public class LockScreenInterceptServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void listsTheInstalledAppsOfTheConfigStoresTheUsersChoiceAndForgetsRemovedApps() throws Exception {
        Settings.Global.putString(app.getContentResolver(), "com.oplus.securitypermission.intercept_lockscreen_showsettingui", "1");
        for (String pkg : new String[]{"com.example.maps", "com.example.diary", "com.example.wallet"}) {
            InstalledApps.app(pkg, null, 0, 0, 0, null);
        }
        InstalledApps.app("com.example.system", null, 0, ApplicationInfo.FLAG_SYSTEM, 0, null);
        OplusSettings.writeConfigString(app, "config/sys_wms_intercept_window.xml", 0, "<list>"
                + "<pkg_Finish att=\"com.example.maps\"/><pkg_forceSkip att=\"com.example.wallet\"/>"
                + "<pkg_Flag att=\"com.example.system\"/><skip att=\"com.example.missing\"/></list>");
        OplusSettings.writeConfigString(app, "config/sys_wms_intercept_window_user.xml", 0,
                "<list><package att=\"com.example.diary\" value=\"1\"/></list>");

        LockScreenInterceptService service = Robolectric.buildService(LockScreenInterceptService.class).create().get();
        service.onStartCommand(new Intent(app, LockScreenInterceptService.class), 0, 1);
        IInterceptWindow window = IInterceptWindow.Stub.asInterface(service.onBind(new Intent()));
        InstalledApps.waitFor(() -> shown(window).equals(Map.of("com.example.diary", "1", "com.example.maps", "801")));

        window.changePackageState("com.example.maps", 2);
        InstalledApps.waitFor(() -> shown(window).equals(Map.of("com.example.diary", "1", "com.example.maps", "2")));
        String stored = OplusSettings.readConfigString(app, "config/sys_wms_intercept_window_user.xml", 0);
        assertTrue(stored, stored.contains("att=\"com.example.maps\" value=\"2\"") && stored.contains("att=\"com.example.diary\" value=\"1\""));

        shadowOf(app.getPackageManager()).deletePackage("com.example.diary");
        PackageMonitorHost.send(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.diary"))
                .putExtra(Intent.EXTRA_UID, 10124).putExtra(Intent.EXTRA_USER_HANDLE, 0));
        InstalledApps.waitFor(() -> shown(window).equals(Map.of("com.example.maps", "2")));
        stored = OplusSettings.readConfigString(app, "config/sys_wms_intercept_window_user.xml", 0);
        assertTrue(stored, stored.contains("att=\"com.example.maps\" value=\"2\"") && !stored.contains("com.example.diary"));
    }

    private static Map<String, String> shown(IInterceptWindow window) {
        List<String> names = new ArrayList<>();
        List<String> states = new ArrayList<>();
        try {
            window.getPackageConfigList(names, states);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        Map<String, String> shown = new TreeMap<>();
        for (int i = 0; i < names.size(); i++) shown.put(names.get(i), states.get(i));
        return shown;
    }
}

package com.valberen.systemalert;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.oplus.securitypermission.AppStart;
import com.oplus.settings.OplusSettings;

import com.valberen.securitypermission.permission.InstalledApps;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class SystemAlertRecoveryServiceTest {
    private static final String CONFIG = "systemalert/system_alert_user_config.xml";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppOpsManager appOps = app.getSystemService(AppOpsManager.class);

    @Test
    public void recoveryAllowsQualifiedSystemAppsResetsTheOthersAndEmptiesTheSavedChoices() throws Exception {
        install("com.example.clock", 10300, ApplicationInfo.FLAG_SYSTEM, AppOpsManager.MODE_ERRORED);
        install("com.example.game", 10301, 0, AppOpsManager.MODE_ALLOWED);
        AppStart.mainProcess();  // the overlay manager has loaded the user config at the app's start
        OplusSettings.writeConfigString(app, CONFIG, 0, "<list><user_config name=\"com.example.clock\" value=\"1\"/>"
                + "<user_config name=\"com.example.game\" value=\"0\"/><user_config name=\"com.example.gone\" value=\"0\"/></list>");

        Robolectric.buildService(SystemAlertRecoveryService.class).create().startCommand(0, 1);
        InstalledApps.waitFor(() -> {
            try {
                return OplusSettings.readConfigString(app, CONFIG, 0).isEmpty();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(AppOpsManager.MODE_ALLOWED, mode("com.example.clock", 10300));
        assertEquals(AppOpsManager.MODE_DEFAULT, mode("com.example.game", 10301));
    }

    private int mode(String pkg, int uid) {
        return appOps.unsafeCheckOpRawNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, uid, pkg);
    }

    private void install(String pkg, int uid, int flags, int mode) {
        InstalledApps.app(pkg, null, uid, flags, 0, new String[]{Manifest.permission.SYSTEM_ALERT_WINDOW});
        appOps.setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, uid, pkg, mode);
    }
}

package app.systemalert;

import android.app.Application;

import com.oplus.securitypermission.AppStart;
import com.oplus.securitypermission.ShadowCloseWriteFileObserver;
import com.oplus.settings.OplusSettings;
import com.valberen.securitypermission.permission.InstalledApps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SystemAlertManagerTest {

    @Test
    @Config(shadows = ShadowCloseWriteFileObserver.class)
    public void userChoiceWrittenToConfigIsReadBack() throws Exception {
        Application app = AppStart.mainProcess();

        OplusSettings.writeConfigString(app, "systemalert/system_alert_user_config.xml", 0,
                "<user_configs><user_config name=\"com.example.notes\" value=\"1\"/></user_configs>");

        Map<String, Integer> expected = Collections.singletonMap("com.example.notes", 1);
        InstalledApps.waitFor(() -> expected.equals(SystemAlertManager.getInstance().getUserConfig()));
    }
}

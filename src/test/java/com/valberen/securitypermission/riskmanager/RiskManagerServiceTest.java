package com.valberen.securitypermission.riskmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Process;

import com.valberen.securitypermission.permission.InstalledApps;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowServiceManager;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import vendor.oplus.hardware.riskdetect.IRiskDetect;

@RunWith(RobolectricTestRunner.class)
public class RiskManagerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void commandsGoToTheRiskHalWithTheirCodeAndTheControlledAppsAreListed() throws Exception {
        IRiskManagerService service = bind();
        // Without the HAL a command has no answer.
        assertEquals("", service.queryEnv("root"));

        ShadowServiceManager.addBinderService("vendor.oplus.hardware.riskdetect.IRiskDetect/default", IRiskDetect.class, new IRiskDetect.Stub() {
            @Override
            public byte[] dtx_invoke_command(byte[] command) {
                return command; // the HAL of this test echoes the packet it got
            }
        });
        assertEquals("[0, 0, 7, 0]", service.getRiskStatus());
        byte[] range = "checkMode:1,range:2".getBytes(StandardCharsets.UTF_8);
        byte[] packet = new byte[4 + range.length];
        packet[0] = 2;
        packet[2] = 7;
        System.arraycopy(range, 0, packet, 4, range.length);
        assertEquals(Arrays.toString(packet), service.queryRange(1, 2));

        InstalledApps.app("com.example.maps", "Maps", 0, 0, 0, null);
        app.getSharedPreferences("controlled_app_info", 0).edit()
                .putStringSet("com.example.maps", Set.of("android.permission-group.CAMERA"))
                .putStringSet("com.example.removed", Set.of("android.permission-group.CAMERA")).commit();
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        shadowOf(app).grantPermissions("com.oplus.permission.safe.SECURITY");
        assertEquals(List.of("com.example.maps"), service.getRiskList());
    }

    private IRiskManagerService bind() {
        RiskManagerService service = Robolectric.buildService(RiskManagerService.class).create().get();
        return (IRiskManagerService) service.onBind(new Intent()).queryLocalInterface(IRiskManagerService.class.getName());
    }
}

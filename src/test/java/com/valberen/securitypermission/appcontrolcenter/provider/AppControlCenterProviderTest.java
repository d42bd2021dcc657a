package com.valberen.securitypermission.appcontrolcenter.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;

import com.valberen.securitypermission.permission.InstalledApps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppControlCenterProviderTest {
    private static final Uri URI = Uri.parse("content://com.oplus.securitypermission.AppControlCenterProvider");
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Test
    public void trustedCallersControlARiskyAppsPermissionsListThemAndLiftTheControl() {
        InstalledApps.install();
        ShadowBinder.setCallingUid(10999);
        shadowOf(app).grantPermissions("com.oplus.permission.safe.SECURITY");
        assertNull(resolver.call(URI, "getAppControlCenterVersion", null, null));
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        shadowOf(app).denyPermissions("com.oplus.permission.safe.SECURITY");
        assertNull(resolver.call(URI, "getAppControlCenterVersion", null, null));
        shadowOf(app).grantPermissions("com.oplus.permission.safe.SECURITY");
        assertEquals(2, resolver.call(URI, "getAppControlCenterVersion", null, null).getInt("version"));

        HashMap<String, List<String>> risky = new HashMap<>();
        risky.put(InstalledApps.MAPS, new ArrayList<>(List.of("android.permission-group.CAMERA", "android.permission-group.CONTACTS_X")));
        risky.put("com.example.missing", null);
        Bundle control = new Bundle();
        control.putSerializable("applist", risky);
        assertTrue(resolver.call(URI, "makeRiskAppControlled", null, control).getBoolean("result"));
        assertEquals(List.of(InstalledApps.MAPS), resolver.call(URI, "getAppControlledAppList", null, null).getStringArrayList("applist"));
        Bundle pkg = new Bundle();
        pkg.putString("pkg_name", InstalledApps.MAPS);
        assertEquals(List.of("android.permission-group.CAMERA"),
                resolver.call(URI, "getControlledPermissionList", null, pkg).getStringArrayList("target_permissions"));
        assertEquals(-1, app.getPackageManager().checkPermission(InstalledApps.CAMERA, InstalledApps.MAPS));

        Bundle lift = new Bundle();
        lift.putStringArrayList("pkg_name", new ArrayList<>(List.of(InstalledApps.MAPS)));
        assertTrue(resolver.call(URI, "liftControls", null, lift).getBoolean("result"));
        assertEquals(List.of(), resolver.call(URI, "getAppControlledAppList", null, null).getStringArrayList("applist"));
    }
}

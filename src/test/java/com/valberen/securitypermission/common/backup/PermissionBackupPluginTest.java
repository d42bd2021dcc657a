package com.valberen.securitypermission.common.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Bundle;
import android.os.Process;

import com.oplus.backup.sdk.common.host.BREngineConfig;

import com.valberen.securitypermission.permission.InstalledApps;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PermissionBackupPluginTest {
    private static final String CAMERA = "android.permission.CAMERA";
    private static final String CONTACTS = "android.permission.READ_CONTACTS";
    private static final String FINE = "android.permission.ACCESS_FINE_LOCATION";
    private static final String CAM_APP = "com.example.cam";
    private static final String MAPS_APP = "com.example.maps";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void backupWritesEachAppsGrantsAndRestoreGrantsThemAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        for (String permission : new String[]{CAMERA, CONTACTS, FINE}) InstalledApps.permission(permission, null, null);
        InstalledApps.app(CAM_APP, null, 10123, 0, 33, new String[]{CAMERA, CONTACTS}, PackageInfo.REQUESTED_PERMISSION_GRANTED, 0);
        InstalledApps.app(MAPS_APP, null, 10124, 0, 33, new String[]{FINE}, PackageInfo.REQUESTED_PERMISSION_GRANTED);
        int userFixed = PackageManager.FLAG_PERMISSION_USER_FIXED;
        pm.updatePermissionFlags(CONTACTS, CAM_APP, userFixed, userFixed, Process.myUserHandle());
        String root = folder.getRoot().getPath();

        PermissionBackupPlugin backup = new PermissionBackupPlugin();
        Bundle backupConfig = new Bundle();
        backupConfig.putString("backup_root_path", root);
        backup.onCreate(context, progress -> { }, new BREngineConfig(backupConfig));
        backup.onPrepare(new Bundle());
        backup.onBackup(new Bundle());
        assertEquals(1, backup.onDestroy(new Bundle()).getInt("br_result"));
        File file = new File(root, "SafeCenter/PermissionInfo/users/0/permissionInfo_new.xml");
        String written = new String(Files.readAllBytes(file.toPath()));
        assertTrue(written, written.contains(CAM_APP) && written.contains(MAPS_APP));

        // The state of a new phone: the same apps, nothing granted, no user choice recorded.
        InstalledApps.app(CAM_APP, null, 10123, 0, 33, new String[]{CAMERA, CONTACTS}, 0, 0);
        InstalledApps.app(MAPS_APP, null, 10124, 0, 33, new String[]{FINE}, 0);
        pm.updatePermissionFlags(CONTACTS, CAM_APP, userFixed, 0, Process.myUserHandle());

        PermissionRestorePlugin restore = new PermissionRestorePlugin();
        Bundle restoreConfig = new Bundle();
        restoreConfig.putString("restore_root_path", root);
        restore.onCreate(context, progress -> { }, new BREngineConfig(restoreConfig));
        restore.onPrepare(new Bundle());
        restore.onRestore(new Bundle());
        assertEquals(1, restore.onDestroy(new Bundle()).getInt("br_result"));

        assertEquals(PackageManager.PERMISSION_GRANTED, pm.checkPermission(CAMERA, CAM_APP));
        assertEquals(PackageManager.PERMISSION_GRANTED, pm.checkPermission(FINE, MAPS_APP));
        assertEquals(PackageManager.PERMISSION_DENIED, pm.checkPermission(CONTACTS, CAM_APP));
        assertEquals(userFixed, pm.getPermissionFlags(CONTACTS, CAM_APP, Process.myUserHandle()) & userFixed);
    }
}

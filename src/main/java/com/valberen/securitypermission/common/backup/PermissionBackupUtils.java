package com.valberen.securitypermission.common.backup;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.ArrayMap;
import android.util.SparseArray;

import permission.PermissionEntry;

import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;

/**
 * Shared names and entry points for permission backup and restore.
 */
public class PermissionBackupUtils {

    public static final String PKG_NAME_BACKUP = "com.coloros.backuprestore";
    public static final String PKG_NAME_CLOUD = "com.heytap.cloud";
    public static final String CLOUD_BACKUP_RESTORE = "CloudBackupRestore";
    /**
     * Folder relative to the backup root; the plugin places all of its files beneath it.
     */
    public static final String FOLDER_INFO = "SafeCenter" + File.separator + "PermissionInfo";
    public static final String FILE_INFO = "permissionInfo.xml";
    /**
     * Per-user file name. The plugin writes the same name inline when building paths, so both must
     * change together.
     */
    public static final String FILE_INFO_NEW = "permissionInfo_new.xml";
    private static final String TAG = "PermissionBackupUtils";

    public static ArrayList<PermissionBackupInfo> readBackupState(FileDescriptor fileDescriptor) {
        return new ArrayList<>();
    }

    public static void writeBackupStateNew(FileDescriptor fileDescriptor, ArrayMap<String, ArrayList<PermissionEntry>> allAppsAllPermissions) {}

    public static SparseArray<ArrayMap<String, ArrayList<PermissionEntry>>> getAllUsersAllAppsAllPermissions(Context oplusContext) {
        return new SparseArray<>();
    }

    public static void setAffectPermissions(Context context, PackageInfo packageInfo, ArrayList<PermissionEntry> affectPermissions) {}

    public static void readBackupStateNew(Context context, FileDescriptor fileDescriptor, ArrayMap<String, ArrayList<PermissionEntry>> allAppsAllPermissions) {}
}

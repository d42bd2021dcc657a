/*
 * ViewModel helpers that reduce a permission status to allowed or denied. checkPermissionState
 * treats an EventRecorder result of 0 as allowed and anything else as denied; resolveState follows
 * the entry's isGranted.
 */
package app.permission5;

import android.content.Context;
import android.content.pm.PackageInfo;

import androidx.lifecycle.ViewModel;

import permission.PermissionEntry;

import permission.control.EventRecorder;

import state.PermissionState;

public class PermissionStatusResolver extends ViewModel {
    protected PermissionState checkPermissionState(Context activity,
                                            PackageInfo packageInfo,
                                            String permissionGroup) {
        int flag = EventRecorder.getPermissionState(activity,
                packageInfo, permissionGroup);
        // A result of 1 or -1, for example, both map to PERMS_DENIED.
        return flag == 0 ? PermissionState.PERMS_ALLOWED : PermissionState.PERMS_DENIED;
    }

    protected PermissionState resolveState(PermissionEntry entry) {
        return entry.isGranted() ? PermissionState.PERMS_ALLOWED : PermissionState.PERMS_DENIED;
    }
}

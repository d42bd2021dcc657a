/*
 * Holds checks shared by the permission view models. It decides which storage groups count as
 * legacy for an app's target SDK, whether a location group asks for precise location, whether that
 * has been downgraded to coarse, and which rationale dialog to open when a legacy media group is
 * switched. requestChange in AppPermissionViewModel calls isLegacyPermission before
 * showPermissionRationale, so calls from there reach it only with targets up to S_V2.
 */
package app.permission5;

import android.content.Context;
import android.os.Build;

import com.oplus.securitypermission.R;

import java.util.List;

import permission.PermissionEntry;
import permission.PermissionGroup;
import permission.control.AppNameUtils;
import permission.control.PackageInfoUtils;
import permission.guard.DefaultDenyDialog;

public class PermissionBaseModel extends PermissionStatusResolver {

    /**
     * True for groups listed in storageGroups when the app targets S_V2 or lower.
     */
    protected boolean isLegacyPermission(PermissionGroup permissionGroup) {
        int targetSdk = permissionGroup.getPackageInfo().applicationInfo.targetSdkVersion;
        return targetSdk <= Build.VERSION_CODES.S_V2 && AppNameUtils.storageGroups.contains(permissionGroup.getName());
    }

    /**
     * Can return true only when isFineLocationRequested holds. If both entries are present and not
     * auto-revoked, the result follows isCoarseLocationOnly. A present but auto-revoked fine entry
     * gives true. A missing fine entry, or a missing or auto-revoked coarse entry beside a live
     * fine one, gives false.
     */
    protected boolean isCoarseLocationDowngraded(PermissionGroup permissionGroup) {
        if (isFineLocationRequested(permissionGroup)) {
            PermissionEntry coarsePermissionEntry = permissionGroup.getPermission("android.permission.ACCESS_COARSE_LOCATION");
            PermissionEntry finePermissionEntry = permissionGroup.getPermission("android.permission.ACCESS_FINE_LOCATION");
            final boolean fineLocationGranted = finePermissionEntry != null && !finePermissionEntry.isAutoRevoked();
            final boolean coarseLocationGranted = coarsePermissionEntry != null && !coarsePermissionEntry.isAutoRevoked();
            if (fineLocationGranted && coarseLocationGranted) {
                return PackageInfoUtils.isCoarseLocationOnly();
            }
            if (finePermissionEntry != null && finePermissionEntry.isAutoRevoked()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs all of the following: a non-null group, a target of S or higher, the LOCATION group,
     * ACCESS_FINE_LOCATION among its names, and isPreciseLocationSupported. Failing any one gives
     * false.
     */
    protected boolean isFineLocationRequested(PermissionGroup permissionGroup) {
        if (permissionGroup == null) {
            return false;
        }
        String permissionGroupName = permissionGroup.getName();
        boolean isFineLocation = false;

        int targetSdkVersion = permissionGroup.getPackageInfo().applicationInfo.targetSdkVersion;
        if (targetSdkVersion < Build.VERSION_CODES.S) {
            return false;
        }
        if (!"android.permission-group.LOCATION".equals(permissionGroupName)) {
            return false;
        }
        List<String> groupPermissionNames = permissionGroup.getPermissionNames();
        if (groupPermissionNames.contains("android.permission.ACCESS_FINE_LOCATION")) {
            isFineLocation = PackageInfoUtils.isPreciseLocationSupported();
        }
        return isFineLocation;
    }

    // deny is 128 or 256; any other combination shows no dialog
    protected void showPermissionRationale(boolean needNotify, Context context, DefaultDenyDialog.DenyDialogListener listener, int deny, String permissionName, int targetSdkVersion) {
        // Only the READ_MEDIA_AURAL and READ_MEDIA_VISUAL groups get text. Any other name leaves
        // title at 0 and shows nothing.
        boolean isAural = permissionName.equals("android.permission-group.READ_MEDIA_AURAL");
        boolean isVisual = permissionName.equals("android.permission-group.READ_MEDIA_VISUAL");
        boolean isSingleDeny = (deny == 128);
        boolean isAllDeny = (deny == 256);

        int icon = 0, title = 0, stringID = 0;
        // Targets below Q use the storage icon with the old_media strings, and Q through S_V2 use
        // a music or photos icon. Higher targets set nothing, so no dialog appears. For example, a
        // VISUAL group with deny 256 and a target in the middle range gets the photos icon, the
        // all_deny media_visual strings and type 266.
        if (targetSdkVersion < Build.VERSION_CODES.Q) {
            icon = R.drawable.ic_permission_dialog_storage;
            if (isAural) {
                if (isSingleDeny) {
                    title = R.string.single_deny_permission_title_old_media_audio;
                    stringID = R.string.single_deny_permission_text_old_media_audio;
                } else if (isAllDeny) {
                    title = R.string.all_deny_permission_title_old_media_audio;
                    stringID = R.string.all_deny_permission_text_old_media_audio;
                }
            } else if (isVisual) {
                if (isSingleDeny) {
                    title = R.string.single_deny_permission_title_old_media_visual;
                    stringID = R.string.single_deny_permission_text_old_media_visual;
                } else if (isAllDeny) {
                    title = R.string.all_deny_permission_title_old_media_visual;
                    stringID = R.string.all_deny_permission_text_old_media_visual;
                }
            }
        } else if (targetSdkVersion <= Build.VERSION_CODES.S_V2) {
            if (isAural) {
                icon = R.drawable.ic_permission_dialog_music;
                if (isSingleDeny) {
                    title = R.string.single_deny_permission_title_media_audio;
                    stringID = R.string.single_deny_permission_text_media_audio;
                } else if (isAllDeny) {
                    title = R.string.all_deny_permission_title_media_audio;
                    stringID = R.string.all_deny_permission_text_media_audio;
                }
            } else if (isVisual) {
                icon = R.drawable.ic_permission_dialog_photos;
                if (isSingleDeny) {
                    title = R.string.single_deny_permission_title_media_visual;
                    stringID = R.string.single_deny_permission_text_media_visual;
                } else if (isAllDeny) {
                    title = R.string.all_deny_permission_title_media_visual;
                    stringID = R.string.all_deny_permission_text_media_visual;
                }
            }
        }
        // All three must be set; a zero in any of them means the name, deny code or target found
        // no match.
        if (icon != 0 && title != 0 && stringID != 0) {
            // 129 and 266 come back through the listener's onAllowed, which grants the group
            // or applies the deny state.
            int type = isSingleDeny ? 129 : 266;
            DefaultDenyDialog.create(context, listener).showRequestDialog(permissionName, icon, title, stringID, type, needNotify);
        }
    }
}

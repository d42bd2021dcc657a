/*
 * Opens permission screens from a permission list, using a lazily created
 * AllAppsPermissionLiveData to add an app count to the detail intent. The notifications group goes
 * to batch notification settings, and the key detail_permission_setting opens a single-page
 * activity. Every other permission opens the apps page with the permission, title and, when known,
 * the member count as extras.
 */
package app.permission5;

import app.permission.AllAppsPermissionLiveData;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.valberen.securitypermission.permission.singlepage.PermissionSinglePageActivity;
import com.valberen.securitypermission.permission.ui.handheld.PermissionAppsActivityNew;

import java.util.Map;

import permission.control.PermissionIntentUtils;
import app.permission.data.PermissionSet;

public class PermissionNavigator {
    private Context context;
    private AllAppsPermissionLiveData permissionModel;

    public PermissionNavigator(Context context) {
        this.context = context;
    }

    /**
     * Created on the first call and then reused; openPermissionDetail only reads the field.
     */
    public AllAppsPermissionLiveData getModel() {
        if (permissionModel == null) {
            permissionModel = new AllAppsPermissionLiveData(context);
        }
        return permissionModel;
    }

    /**
     * Open permission detail page
     */
    public void openPermissionDetail(Activity activity, String permission, CharSequence title) {
        if (activity == null || permission == null) return;

        if (permission.equals("android.permission-group.NOTIFICATIONS")){
            PermissionIntentUtils.openBatchNotificationSettings(activity);
            return;
        }
        Intent intent = new Intent();
        if ("detail_permission_setting".equals(permission)) {
            intent.setClass(activity, PermissionSinglePageActivity.class);
        } else {
            Bundle args = new Bundle();
            args.putString("mPermission", permission);
            args.putCharSequence("permission_title", title);
            // The count is added only after getModel has run, the live data holds a value and that
            // value contains the permission.
            Map<String, PermissionSet> map = permissionModel != null ? permissionModel.getValue() : null;
            if (map != null && map.containsKey(permission)) {
                args.putInt("perm_apps_size", map.get(permission).members.size());
            }
            intent.putExtras(args);
            intent.setClass(activity, PermissionAppsActivityNew.class);
        }
        activity.startActivity(intent);
    }
}

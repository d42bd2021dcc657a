/*
 * Backs the permission group list. It lazily creates PermissionGroupsLiveData, formats the
 * allowed-app count, and opens the detail page for a chosen group. openPermissionDetail reads the
 * loaded groups through findAppsSize, so the app count is passed only after getPermissionsLiveData
 * has been called and its data has arrived.
 */
package app.permission5;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.livedata.ValueTrackingLiveData;
import app.permission.data.PermissionGroup;

import com.oplus.securitypermission.R;
import com.valberen.securitypermission.permission.ui.handheld.PermissionAppsActivityNew;

import groups.PermissionGroupsLiveData;

import java.util.List;
import java.util.Map;

import permission.control.PermissionIntentUtils;

public class PermissionGroupViewModel extends PermissionBaseModel {
    private Context context;

    /**
     * permissionCount serves as both the plural quantity and the format argument; for example, 3
     * picks the plural form and fills in 3.
     */
    public String getPermissionCount(int permissionCount) {
        return this.context.getResources().getQuantityString(
                R.plurals.allow_access_permission_count, permissionCount, permissionCount);
    }

    private PermissionGroupsLiveData permissionsLiveData;

    /**
     * Created on the first call and kept; findAppsSize reads this same instance.
     */
    public ValueTrackingLiveData<Map<String, List<PermissionGroup>>> getPermissionsLiveData() {
        if (this.permissionsLiveData == null) {
            this.permissionsLiveData = new PermissionGroupsLiveData(this.context);
        }
        return this.permissionsLiveData;
    }

    /**
     * Notifications and the special access entry open their own pages. Every other name opens
     * PermissionAppsActivityNew with the name and title as extras, plus the number of apps once
     * the groups are loaded. Returns true in every case.
     */
    public boolean openPermissionDetail(Activity activity, String permissionName, CharSequence permissionTitle) {
        boolean isOpen = true;
        if (TextUtils.equals(permissionName, "android.permission-group.NOTIFICATIONS")) {
            PermissionIntentUtils.openBatchNotificationSettings(activity);
        } else if (TextUtils.equals(permissionName, "special_access_entry")) {
            PermissionIntentUtils.openSpecialAccessPage(activity);
        } else {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("mPermission", permissionName);
            bundle.putCharSequence("permission_title", permissionTitle);
            // Left out until the groups have loaded an entry for this name.
            Integer appsSize = findAppsSize(permissionName);
            if (appsSize != null) {
                bundle.putInt("perm_apps_size", appsSize);
            }
            intent.setClass(activity, PermissionAppsActivityNew.class);
            intent.putExtras(bundle);
            activity.startActivity(intent);
        }
        return isOpen;
    }

    /**
     * Returns the flags field of the first group whose label equals the name, searching all lists
     * in map iteration order. It returns null when the live data was never created, has no value,
     * or has no match.
     */
    private Integer findAppsSize(String permissionName) {
        Map<String, List<PermissionGroup>> groups =
                permissionsLiveData != null ? permissionsLiveData.getValue() : null;
        if (groups == null) {
            return null;
        }
        for (List<PermissionGroup> list : groups.values()) {
            for (PermissionGroup group : list) {
                if (TextUtils.equals(group.label, permissionName)) {
                    return group.flags;
                }
            }
        }
        return null;
    }

    public static class PermissionGroupViewModelFactory implements ViewModelProvider.Factory {

        private Context context;
        public PermissionGroupViewModelFactory(Context context) {
            this.context = context;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            // Ignores modelClass and always returns a PermissionGroupViewModel; the cast is
            // unchecked.
            return (T) new PermissionGroupViewModel(context);
        }

    }

    private PermissionGroupViewModel(Context context) {
        this.context = context;
    }
}

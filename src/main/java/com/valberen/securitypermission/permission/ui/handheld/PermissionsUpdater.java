/*
 * Runnable posted through runOnUiThread that stores a newly loaded permission map in the fragment
 * and rebuilds its list, logging any exception instead of letting it escape on the UI thread.
 */
package com.valberen.securitypermission.permission.ui.handheld;

import java.util.Map;

import app.log.Logger2;

class PermissionsUpdater implements Runnable {
    final AppPermissionGroupsFragment fragment;
    final Map permissions;

    PermissionsUpdater(AppPermissionGroupsFragment appPermissionGroupsFragment, Map map) {
        this.fragment = appPermissionGroupsFragment;
        this.permissions = map;
    }

    @Override
    public void run() {
        try {
            AppPermissionGroupsFragment.setPermissionMap(fragment, permissions);
            AppPermissionGroupsFragment.refreshPermissionList(fragment);
        } catch (Exception e) {
            Logger2.e(e.getMessage());
        }
    }
}

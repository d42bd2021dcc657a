/*
 * Builds and indexes the permission groups of one app, keeping a list of groups plus lookups by
 * group name and by permission name. loadGroups and loadBasicGroups clear all three before
 * refilling from every group name in PermissionConstants, while addPackageGroups appends the extra
 * groups without clearing, so calling it after a load adds to that load's results.
 */
package permission;

import android.annotation.NonNull;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.util.ArrayMap;

import java.util.ArrayList;
import java.util.List;

import app.jaltalor.PermissionConstants;
import permission.control.PermissionFlags;

public final class PermissionGroupRegistry {
    private final ArrayList<PermissionGroup> groups = new ArrayList<>();
    private final ArrayMap<String, PermissionGroup> groupsByName = new ArrayMap<>();
    /**
     * When two groups hold the same permission name, the group indexed later wins.
     */
    private final ArrayMap<String, PermissionGroup> groupsByPermission = new ArrayMap<>();
    private final Context context;

    /**
     * Each load method takes its own grantable list.
     */
    public PermissionGroupRegistry(Context context, List<String> grantablePermissions) {
        this.context = context;
    }

    private void indexPermissions(PermissionGroup permissionGroup) {
        ArrayList<PermissionEntry> permissions = permissionGroup.getPermissions();
        int size = permissions.size();
        for (int i = 0; i < size; i++) {
            this.groupsByPermission.put(permissions.get(i).getName(), permissionGroup);
        }
    }

    public PermissionGroup getGroupByPermission(String str) {
        return this.groupsByPermission.get(str);
    }

    public PermissionGroup getGroupByName(String str) {
        return this.groupsByName.get(str);
    }

    /**
     * Returns the internal list itself, so it reflects later loads and clears.
     */
    public List<PermissionGroup> getGroups() {
        return this.groups;
    }

    public void addPackageGroups(List<String> list, @NonNull PackageInfo packageInfo) {
        ApplicationInfo applicationInfo = packageInfo.applicationInfo;
        // Extra groups are added only for apps without applicationInfo or not flagged as system
        // apps; background groups made here are not indexed by permission.
        if (applicationInfo == null || !applicationInfo.isSystemApp()) {
            for (String name : PermissionFlags.getExtraGroups()) {
                PermissionGroup create = PermissionGroup.create(this.context, name, packageInfo, list);
                if (create != null) {
                    this.groups.add(create);
                    this.groupsByName.put(create.getName(), create);
                    indexPermissions(create);
                }
            }
        }

    }

    /**
     * Uses the lightweight factory and fills only the group list, leaving both lookup maps empty
     * after the clear.
     */
    public void loadBasicGroups(List<String> list, @NonNull PackageInfo packageInfo) {
        this.groups.clear();
        this.groupsByName.clear();
        this.groupsByPermission.clear();
        for (String next : PermissionConstants.getPermissionsByGroup().keySet()) {
            PermissionGroup create = BasicPermissionGroup.create(this.context, next, packageInfo, list);
            if (create != null) {
                this.groups.add(create);
            }
        }
    }

    public void loadGroups(List<String> list, @NonNull PackageInfo packageInfo) {
        this.groups.clear();
        this.groupsByName.clear();
        this.groupsByPermission.clear();
        for (String next : PermissionConstants.getPermissionsByGroup().keySet()) {
            PermissionGroup create = PermissionGroup.create(this.context, next, packageInfo, list);
            if (create != null) {
                this.groups.add(create);
                this.groupsByName.put(create.getName(), create);
                indexPermissions(create);
                // Background permissions are indexed to their own background group, not to the
                // main group.
                PermissionGroup backgroundGroup = create.getBackgroundGroup();
                if (backgroundGroup != null) {
                    indexPermissions(backgroundGroup);
                }
            }
        }
    }
}

/*
 * Builds, for each permission group and special permission, the set of packages that request it,
 * and republishes it when the package list from SecureSettingsLiveSource changes. A change only
 * schedules a throttled update. doUpdate then reads the source's current list and builds a
 * PermissionGroupRegistry of non-excluded permissions for each package. It then turns that
 * package-to-groups map into a name-to-PermissionSet map. The acceleration group is added last by
 * a separate helper.
 */
package app.permission;

import android.annotation.NonNull;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.ArrayMap;

import app.permission2.SecureSettingsLiveSource;

import app.livedata.ThrottledLiveData;

import app.jaltalor.PermissionConstants;

import app.permission.data.PermissionSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import permission3.AccelerationPermissionUtils2;

import permission.PermissionGroupRegistry;
import permission.PermissionGroup;
import permission.control.PackageInfoUtils;
import permission.control.PermissionFlags;

public class AllAppsPermissionLiveData extends ThrottledLiveData<Map<String, PermissionSet>> {
    private SecureSettingsLiveSource source;
    private Context context;

    public AllAppsPermissionLiveData(Context context) {
        this.context = context;
        this.source = SecureSettingsLiveSource.getInstance(context);
        // The delivered list is ignored here; doUpdate reads the source again, so only its latest
        // list counts.
        addSource(this.source, packages -> onPackagesChanged(packages));
    }

    private Map<String, PermissionSet> buildPermissionMap(@NonNull List<PackageInfo> packages) {
        Map<String, PermissionGroupRegistry> groupsMap = new ArrayMap<>();
        packages.forEach(info -> addPackage(groupsMap, info));

        // Every known group name and special permission gets an empty set first, so names no
        // package requests still appear, with no members.
        Map<String, PermissionSet> permissionsMap = new ArrayMap<>();
        PermissionConstants.getPermissionsByGroup().keySet().forEach(
                key -> permissionsMap.put(key, new PermissionSet(key)));
        PermissionFlags.getSpecialPermissions().forEach(
                key -> permissionsMap.put(key, new PermissionSet(key)));


        groupsMap.keySet().forEach(key -> {
            PermissionGroupRegistry registry = groupsMap.get(key);
            List<String> permissionNames = new ArrayList<>();
            registry.getGroups().forEach(value -> addPermissionName(permissionNames, value));
            permissionNames.forEach(name -> {
                PermissionSet permissionSet = permissionsMap.get(name);
                // Names that were not seeded are dropped rather than added as new keys. If a
                // registry yields "A" and "B" but only "A" was seeded, the package joins only A's
                // members.
                if (permissionSet == null) {
                    return;
                }
                permissionSet.members.add(key);
            });
        });
        AccelerationPermissionUtils2.addAccelerationGroup(context, packages, permissionsMap);
        return permissionsMap;
    }

    private static boolean isNotExcluded(String permission) {
        return !PermissionConstants.excludedPermissions.contains(permission);
    }

    private void addPackage(Map<String, PermissionGroupRegistry> groupsMap,
            PackageInfo packageInfo) {
        // Excluded permissions are filtered out before the registry is built, so they never affect
        // group loading.
        List<String> permissions = PackageInfoUtils.getPermissionNames(this.context, packageInfo)
                .stream().filter(AllAppsPermissionLiveData::isNotExcluded)
                .collect(Collectors.toList());
        PermissionGroupRegistry registry =
                new PermissionGroupRegistry(this.context, permissions);

        registry.loadBasicGroups(permissions, packageInfo);
        registry.addPackageGroups(permissions, packageInfo);
        groupsMap.put(packageInfo.packageName, registry);
    }

    private static void addPermissionName(List<String> permissionNames, PermissionGroup value) {
        String name = value.getName();
        permissionNames.add(name);
    }

    private void onPackagesChanged(List<PackageInfo> packages) {
        scheduleUpdate();
    }

    @Override
    public void doUpdate() {
        List<PackageInfo> packages = source.getValue();
        // An empty or missing list delivers null, not an empty map, so observers must handle null.
        if (packages == null || packages.isEmpty()) {
            deliverValue(null);
            return;
        }
        Map<String, PermissionSet> result = buildPermissionMap(packages);
        deliverValue(result);
    }
}

/*
 * Collects one group from each registry in the shared PermissionGroupCache, looked up by the
 * stored name and keyed by the cache's keys. It does so only when that name is on PermissionFlags'
 * list. Cache changes schedule a throttled rebuild.
 */
package app.permission;

import android.content.Context;

import app.permission2.PermissionGroupCache;

import app.livedata.ThrottledLiveData;

import permission.PermissionGroup;
import permission.PermissionGroupRegistry;
import permission.control.PermissionFlags;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilteredPackagePermissionLiveData extends
        ThrottledLiveData<Map<String, PermissionGroup>> {
    private String packageName;
    private Context context;
    private PermissionGroupCache source;

    public FilteredPackagePermissionLiveData(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;

        this.source = PermissionGroupCache.INSTANCE;
        addSource(this.source, value -> onFilteredMapChanged(value));
    }

    private void addFilteredPermission(Map<String, PermissionGroup> map, String key,
            PermissionGroupRegistry permissionGroupRegistry) {
        // getGroupByPermission is called with the stored name; registries without a match are left
        // out of the result.
        PermissionGroup group = permissionGroupRegistry.getGroupByPermission(this.packageName);
        if (group != null) {
            map.put(key, group);
        }
    }

    private void onFilteredMapChanged(Map<String, PermissionGroupRegistry> value) {
        scheduleUpdate();
    }

    @Override
    public void doUpdate() {
        Map<String, PermissionGroup> result = new HashMap<>();

        Map<String, PermissionGroupRegistry> filteredPackagePermissions =
                source.getValue();
        // A missing cache delivers an empty map, so observers are told nothing matches rather than
        // keeping the old value.
        if (filteredPackagePermissions == null) {
            deliverValue(result);
            return;
        }
        // Only packages on the filtered list get their permission groups collected
        final List<String> filteredPackages = PermissionFlags.getPermissionNames();
        // An unlisted name also delivers an empty map, without touching any registry.
        if (!filteredPackages.contains(packageName)) {
            deliverValue(result);
            return;
        }

        filteredPackagePermissions.forEach(
                (befPermissionGroup, dep) -> addFilteredPermission(result, befPermissionGroup,
                        dep));
        deliverValue(result);
    }

}

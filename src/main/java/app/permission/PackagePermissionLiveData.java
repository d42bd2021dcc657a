/*
 * Maps each cache key to the group that the key's registry returns by name for the stored
 * packageName. The map is rebuilt on a throttled schedule after PermissionGroupCache changes.
 */
package app.permission;

import android.content.Context;

import app.permission2.PermissionGroupCache;

import app.livedata.ThrottledLiveData;

import permission.PermissionGroup;
import permission.PermissionGroupRegistry;

import java.util.HashMap;
import java.util.Map;

public class PackagePermissionLiveData extends ThrottledLiveData<Map<String, PermissionGroup>> {
    private String packageName;
    private Context context;
    private PermissionGroupCache source;

    public PackagePermissionLiveData(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
        this.source = PermissionGroupCache.INSTANCE;
        addSource(this.source, value -> onMapChanged(value));
    }

    private void addPermissionIfPresent(Map<String, PermissionGroup> map, String packageName,
            PermissionGroupRegistry map2) {
        // The lookup uses the field; the lambda's packageName argument is only the key in the
        // result.
        PermissionGroup group = map2.getGroupByName(this.packageName);
        if (group != null) {
            map.put(packageName, group);
        }
    }

    private void onMapChanged(Map<String, PermissionGroupRegistry> value) {
        scheduleUpdate();
    }

    @Override
    public void doUpdate() {
        Map<String, PermissionGroup> result = new HashMap<>();

        Map<String, PermissionGroupRegistry> rawValue = source.getValue();
        // With no cache value nothing is delivered, so observers keep the last map.
        if (rawValue == null) {
            return;
        }
        rawValue.forEach((packageName, permissionGroupMap) ->
                addPermissionIfPresent(result, packageName, permissionGroupMap));
        deliverValue(result);
    }

}

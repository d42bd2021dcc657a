package groups;

import android.content.Context;
import android.util.ArrayMap;

import app.jaltalor.PermissionConstants;
import app.livedata.ValueTrackingLiveData;
import app.permission.AllAppsPermissionLiveData;
import app.permission.data.PermissionGroup;
import app.permission.data.PermissionSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The entries of the all-permissions page by category: each entry is a permission group (or a
 * permission standing as its own group) labelled by its name, with the number of apps that request
 * it as its flags. The satellite SMS group has its own category, one entry per satellite permission.
 * Rebuilt whenever the all-apps permission map changes; a null map gives null.
 */
public class PermissionGroupsLiveData extends ValueTrackingLiveData<Map<String, List<PermissionGroup>>> {
    /** Category of every group except the satellite SMS one. */
    private static final String CATEGORY_PERMISSIONS = "permission_group_category";
    private static final String SATELLITE_SMS_GROUP = "android.permission-group.SATELLITE_SMS";

    private final AllAppsPermissionLiveData source;

    public PermissionGroupsLiveData(Context context) {
        source = new AllAppsPermissionLiveData(context);
        addSource(source, map -> requestUpdate());
    }

    @Override
    protected void performUpdate() {
        Map<String, PermissionSet> permissions = source.getValue();
        if (permissions == null) {
            setValue(null);
            return;
        }
        List<PermissionGroup> groups = new ArrayList<>();
        for (String name : PermissionConstants.getPermissionsByGroup().keySet()) {
            if (!SATELLITE_SMS_GROUP.equals(name) && permissions.containsKey(name)) {
                groups.add(createGroup(name, permissions));
            }
        }
        List<PermissionGroup> satelliteGroups = new ArrayList<>();
        for (String name : PermissionConstants.getPermissionsByGroup().get(SATELLITE_SMS_GROUP)) {
            satelliteGroups.add(createGroup(name, permissions));
        }
        Map<String, List<PermissionGroup>> categories = new ArrayMap<>();
        categories.put(CATEGORY_PERMISSIONS, groups);
        categories.put(SATELLITE_SMS_GROUP, satelliteGroups);
        setValue(categories);
    }

    private static PermissionGroup createGroup(String name, Map<String, PermissionSet> permissions) {
        PermissionGroup group = new PermissionGroup(name);
        PermissionSet set = permissions.get(name);
        group.flags = set != null ? set.members.size() : 0;
        return group;
    }
}

/*
 * Publishes the permission groups of one package, reloaded when permission callbacks report
 * changed UIDs and whenever an observer becomes active. The PackageInfo is looked up once in the
 * constructor. A failed lookup stays failed for this instance's lifetime. Each update builds a
 * fresh PermissionGroupRegistry and loads groups from it.
 */
package app.permission;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

import app.livedata.ValueTrackingLiveData;

import permission.PermissionGroup;
import permission.PermissionGroupRegistry;
import permission.control.PackageInfoUtils;

import app.log.Logger2;

public class AppPermissionGroupLiveData extends ValueTrackingLiveData<ArrayList<PermissionGroup>> {
    private PackageInfo packageInfo;
    private String packageName;
    private Context context;

    public AppPermissionGroupLiveData(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
        this.packageInfo = PackageInfoUtils.getPackageInfo(context, packageName);
        // The UID list is not inspected, so a permission change in any app triggers a full reload
        // for this package.
        addSource(new PermissionCallbackLiveData(this.context), changedUids -> refresh(changedUids));
    }

    private void refresh(List changedUids) {
        requestUpdate();
    }

    @Override
    protected void onActive() {
        super.onActive();
        requestUpdate();
    }

    @Override
    protected void onInactive() {
        super.onInactive();
    }

    @Override
    public void performUpdate() {
        // Publishes null when the lookup in the constructor found no package.
        if (packageInfo == null) {
            Logger2.warn("AppPermissionGroupLiveData", "not found package: " + this.packageName);
            setValue(null);
            return;
        }

        ArrayList<PermissionGroup> groups = new ArrayList<>();
        ArrayList<String> permissions = PackageInfoUtils.getPermissionNames(this.context,
                this.packageInfo);
        PermissionGroupRegistry registry = new PermissionGroupRegistry(this.context,
                permissions);
        registry.loadGroups(permissions, this.packageInfo);
        
        registry.getGroups().forEach(value -> addPermission(groups, value));

        setValue(groups);
    }

    private static void addPermission(ArrayList<PermissionGroup> groups, PermissionGroup value) {
        groups.add(value);
    }
}

/*
 * Adds the owning app's package name, a display label and an icon to a base permission group. Each
 * constructor lets the base class derive the state and the choices first, then runs the same
 * initFields step.
 */
package app.permission.data;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import app.util.IconCache;
import permission.PermissionGroup;
import state.PermissionState;

public class AppPermissionGroup extends BasePermissionGroup {

    public String packageName;
    public String label;
    public Drawable icon;

    public AppPermissionGroup(Context context, String packageName, String label, String groupName,
                              PermissionState state, boolean isSystemApp, boolean isUserSet) {
        super(groupName, state, isSystemApp, isUserSet);
        initFields(context, packageName, label);
    }

    /**
     * An empty or null label is replaced by the package name, then written both to the field and
     * through setLabel; the icon comes from the shared IconCache for that package.
     */
    private void initFields(Context context, String packageName, String label) {
        this.packageName = packageName;
        if (TextUtils.isEmpty(label)){
            label = packageName;
        }
        this.label = label;
        setLabel(label);
        this.icon = IconCache.getInstance().getIcon(context, packageName);
    }

    public AppPermissionGroup(Context context, String packageName, String label, String groupName,
                              PermissionGroup entry, PermissionState state) {
        super(context, groupName, entry, state);
        initFields(context, packageName, label);
    }
}

package permission.guard;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.log.Logger2;

/**
 * Keeps, for the permission dialogs of the dialog service, the apps the user switched to and when;
 * the home key clears them.
 */
public class AlertPermissionPolicy {
    private final Context context;
    private final Map<String, Long> permissionMap = new ConcurrentHashMap<>();

    public AlertPermissionPolicy(Context context) {
        this.context = context;
    }

    public void onPackageSwitched(String packageName) {
        if (packageName == null) {
            return;
        }
        permissionMap.put(packageName, System.currentTimeMillis());
        Logger2.debug("AlertPermissionPolicy", "switched to " + packageName);
    }

    public void clearPermissionMap() {
        permissionMap.clear();
    }
}

package app.jaltalor;

import android.app.AppOpsManager;
import android.content.Context;

/**
 * Restricted settings: the system keeps sensitive settings (accessibility, notification access
 * and the like) locked for apps installed from outside an app store until the user allows them
 * on the app's special access page. An app is restricted while that app-op is not allowed.
 */
public final class RomPermissionHelper {
    private static final String OP_ACCESS_RESTRICTED_SETTINGS = "android:access_restricted_settings";
    private static RomPermissionHelper instance;

    private final AppOpsManager appOpsManager;

    private RomPermissionHelper(Context context) {
        this.appOpsManager = context.getSystemService(AppOpsManager.class);
    }

    public static synchronized RomPermissionHelper getInstance(Context context) {
        if (instance == null) {
            instance = new RomPermissionHelper(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isRomRestricted(String packageName, int uid) {
        if (appOpsManager == null) {
            return false;
        }
        try {
            return appOpsManager.unsafeCheckOpNoThrow(OP_ACCESS_RESTRICTED_SETTINGS, uid, packageName)
                    == AppOpsManager.MODE_ERRORED;
        } catch (IllegalArgumentException e) {
            // The platform does not know the op (before Android 13): nothing is restricted.
            return false;
        }
    }
}

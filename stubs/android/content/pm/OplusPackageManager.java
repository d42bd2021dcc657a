// Stand-in for the vendor framework's android.content.pm.OplusPackageManager, handing on to this host's PackageManager.
package android.content.pm;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class OplusPackageManager {
    private final PackageManager pm;

    public OplusPackageManager(Context context) {
        pm = context.getPackageManager();
    }

    public Drawable getApplicationIconCache(String packageName) throws PackageManager.NameNotFoundException {
        return pm.getApplicationIcon(packageName);
    }

    /** Called by reflection: drops the package's default-app (preferred activity) settings. */
    public void clearPackageDefaultApps(String packageName) {
        pm.clearPackagePreferredActivities(packageName);
    }
}

package permission.livedata;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * The packages installed for the current user.
 */
public class InstalledAppsLivedata extends BlockRecordingLivedata<PackageInfo> {
    public InstalledAppsLivedata(Context context, boolean loadOnActive) {
        super(context, loadOnActive, () -> context.getPackageManager().getInstalledPackages(0));
    }
}

package app.permission2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import app.jaltalor.AutoRevokeManager;
import app.livedata.ThrottledLiveData;
import permission.control.AppLabelUtil;
import permission.control.EventRecorder;

/**
 * One per process: the installed apps whose permissions the lists show, with their requested
 * permissions. System apps, the packages EventRecorder skips and disabled apps (unless the user
 * froze them) are left out. The list loads when the first observer comes and reloads when
 * packages are installed, changed or removed.
 */
public class SecureSettingsLiveSource extends ThrottledLiveData<List<PackageInfo>> {
    private static SecureSettingsLiveSource instance;

    private final Context context;
    /** A package change came while no one observed, so the list is reloaded on the next observer. */
    private volatile boolean stale;

    private SecureSettingsLiveSource(Context context) {
        this.context = context;
        AutoRevokeManager.getInstance(context).addItemListener(new AutoRevokeManager.ItemListener() {
            @Override
            public void onDataChanged() {
                if (hasActiveObservers()) {
                    scheduleUpdate();
                } else {
                    stale = true;
                }
            }
        });
    }

    public static synchronized SecureSettingsLiveSource getInstance(Context context) {
        if (instance == null) {
            instance = new SecureSettingsLiveSource(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    protected void onActive() {
        super.onActive();
        if (!isValueSet() || stale) {
            stale = false;
            scheduleUpdate();
        }
    }

    @Override
    public void doUpdate() {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = new ArrayList<>();
        for (PackageInfo info : pm.getInstalledPackages(PackageManager.GET_PERMISSIONS
                | PackageManager.MATCH_DISABLED_UNTIL_USED_COMPONENTS)) {
            ApplicationInfo ai = info.applicationInfo;
            if (EventRecorder.isSkippedPackage(context, info.packageName, info) || ai.isSystemApp()) {
                continue;
            }
            if (!ai.enabled && !AppLabelUtil.isFrozenApp(ai, context)) {
                continue;
            }
            packages.add(info);
        }
        deliverValue(packages);
    }
}

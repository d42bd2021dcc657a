/*
 * Publishes a map from package name to stored acceleration setting, covering only packages that
 * isAccelerated accepts. A recompute is requested through scheduleUpdate in three cases:
 * SecureSettingsLiveSource emits a non-null package list, the loader becomes active, or
 * AccelerationSettingsManger reports a permission change while the loader is active. doUpdate
 * rebuilds the whole map from the source's latest list and posts it.
 */
package permission3;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.ArrayMap;

import app.livedata.ThrottledLiveData;
import app.permission2.SecureSettingsLiveSource;

import com.valberen.sensorcontrol.AccelerationSettingsManger;

import java.util.List;
import java.util.Map;

public class AccelerationStatusLoader extends ThrottledLiveData<Map<String,Integer>> {
    private Context context;
    private String groupName;
    private SecureSettingsLiveSource packageInfos;
    /**
     * Ignores the uid and schedules a full reload, since the map is rebuilt for all packages.
     */
    private PackageManager.OnPermissionsChangedListener permissionsChangedListener = uid -> {
        scheduleUpdate();
    };

    public AccelerationStatusLoader(Context context, String groupName) {
        this.context = context;
        this.groupName = groupName;
        this.packageInfos = SecureSettingsLiveSource.getInstance(context);
        addSource(this.packageInfos, packages -> this.onPackagesLoaded(packages));
    }

    @Override
    protected void onActive() {
        super.onActive();
        // The listener is registered only while observed. The reload on activation picks up
        // setting changes made while inactive.
        AccelerationSettingsManger.getInstance().addPermissionsChangedListener(permissionsChangedListener);
        onPackagesLoaded(packageInfos.getValue());
    }

    @Override
    protected void onInactive() {
        super.onInactive();
        AccelerationSettingsManger.getInstance().removePermissionsChangedListener(permissionsChangedListener);
    }

    private Map<String , Integer> loadStatusMap(){
        Map<String, Integer> groupVisible = new ArrayMap<>();
        List<PackageInfo> packageList = packageInfos.getValue();
        // A null package list yields an empty map instead of keeping the previous one.
        if (packageList != null) {
            for (PackageInfo packageInfo : packageList) {
                if (AccelerationPermissionUtils.isAccelerated(packageInfo,context)) {
                    int status = AccelerationSettingsManger.getInstance().getSettingForCurrentUser(packageInfo.packageName);
                    groupVisible.put(packageInfo.packageName, status);
                }
            }
        }
        return groupVisible;
    }

    private void onPackagesLoaded(List<PackageInfo> packageList) {
        if (packageList == null) {
            return;
        }
        this.scheduleUpdate();
    }


    @Override
    public void doUpdate() {
        // postValue may be called from any thread and delivers the map on the main thread.
        this.postValue(loadStatusMap());
    }
}

/*
 * Gives a component-management screen three lazily created data holders: installed apps,
 * controlled-permission info and per-app block counts. resetComponent writes a reset to
 * ControlledAppInfoManager, then asks the controlled-info holder to reload so that observers see
 * the change.
 */
package app.viewmodel;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.blockrecord.BlockRecordingDataPump;
import app.blockrecord.ControlledAppInfoManager;

import app.permission5.PermissionStatusResolver;

import appinfo.AppListItem;

import permission.livedata.BlockRecordingLivedata;
import permission.livedata.ControlledInfoLivedata;
import permission.livedata.InstalledAppsLivedata;

public class ComponentManagerViewModel extends PermissionStatusResolver {
    private ControlledInfoLivedata serviceHelper;
    private InstalledAppsLivedata settingsHelper;
    private BlockRecordingLivedata<AppListItem> componentListLiveData;
    private boolean componentsLoaded = false;

    private static List loadComponents(Context context) {
        return BlockRecordingDataPump.getAppBlockCounts(context);
    }

    public InstalledAppsLivedata getSettingsHelper(Context context) {
        if (settingsHelper == null) {
            settingsHelper = new InstalledAppsLivedata(context, true);
        }
        return settingsHelper;
    }

    /**
     * The loader captures the first caller's context; later calls reuse that instance.
     */
    public BlockRecordingLivedata<AppListItem> getComponentListData(Context context) {
        if (componentListLiveData == null) {
            componentListLiveData = new BlockRecordingLivedata<>(context, true, () -> loadComponents(context));
        }
        return componentListLiveData;
    }

    public ControlledInfoLivedata getServiceHelper(Context context) {
        if (serviceHelper == null) {
            serviceHelper = new ControlledInfoLivedata(context);
        }
        return serviceHelper;
    }

    /**
     * Writes one entry for the package with a null permission list, then reloads the
     * controlled-info holder. serviceHelper is created only in getServiceHelper, so that getter
     * must have been called first.
     */
    public void resetComponent(Context context, String packageName) {
        HashMap<String, List<String>> controlledPermissions = new HashMap<>();
        controlledPermissions.put(packageName, null);
        ControlledAppInfoManager.setControlledApps(context, controlledPermissions);
        serviceHelper.reloadAsync();
    }
}

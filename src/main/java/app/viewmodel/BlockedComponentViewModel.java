/*
 * Holds the list of apps with block counts for a screen, loaded through a BlockRecordingLivedata
 * whose loader calls getAppBlockCounts, plus an in-memory block flag.
 */
package app.viewmodel;

import android.content.Context;

import java.util.List;

import app.blockrecord.BlockRecordingDataPump;

import app.permission5.PermissionStatusResolver;

import appinfo.AppListItem;

import permission.livedata.BlockRecordingLivedata;

public class BlockedComponentViewModel extends PermissionStatusResolver {
    private BlockRecordingLivedata<AppListItem> componentLiveData;
    /**
     * Kept only in this object; it is not persisted and starts as false in each new view model.
     */
    private boolean blockEnabled = false;

    public boolean isBlockEnabled() {
        return this.blockEnabled;
    }

    /**
     * The loader captures the context of the first call; later calls return the same instance
     * whatever context they pass.
     */
    public BlockRecordingLivedata<AppListItem> getComponentList(Context context) {
        if (this.componentLiveData == null) {
            this.componentLiveData = new BlockRecordingLivedata<>(context, true, () -> loadComponents(context));
        }
        return this.componentLiveData;
    }

    public void setBlockEnabled(boolean isEnable) {
        this.blockEnabled = isEnable;
    }

    private static List loadComponents(Context context) {
        return BlockRecordingDataPump.getAppBlockCounts(context);
    }
}

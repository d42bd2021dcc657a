// Stand-in for the vendor framework's com.oplus.datasync.OplusDataSyncManager; the framework data-sync service doesn't exist here, so nothing is sent.
package com.oplus.datasync;

import android.os.Bundle;

public class OplusDataSyncManager {
    private static final OplusDataSyncManager INSTANCE = new OplusDataSyncManager();

    public static OplusDataSyncManager getInstance() {
        return INSTANCE;
    }

    /** Returns whether the data reached the framework: never, here. */
    public boolean updateAppData(String module, Bundle data) {
        return false;
    }
}

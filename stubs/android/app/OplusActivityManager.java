// Stand-in for the vendor framework's android.app.OplusActivityManager; its screen-casting and permission-record services don't exist here.
package android.app;

import android.os.RemoteException;

public class OplusActivityManager {
    /** No display is cast (mirage) on this host. */
    public static final int MIRAGE_CAST_MODE_NONE = 0;

    public OplusActivityManager() {
    }

    public int getMirageDisplayCastMode(int displayId) throws RemoteException {
        return MIRAGE_CAST_MODE_NONE;
    }

    /** Asks the system to hand over pending permission records; nothing is pending here. */
    public void syncPermissionRecord() {
    }
}

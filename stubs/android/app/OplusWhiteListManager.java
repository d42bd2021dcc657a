// Stand-in for the vendor framework's android.app.OplusWhiteListManager; its whitelist and process-protection service doesn't exist here.
package android.app;

import android.content.Context;

import com.oplus.app.IOplusProtectConnection;

import java.util.ArrayList;

public class OplusWhiteListManager {
    public OplusWhiteListManager(Context context) {
    }

    /** The system's whitelist of the given kind: this host keeps none. */
    public ArrayList<String> getGlobalWhiteList(int type) {
        return new ArrayList<>();
    }

    /** Asks the system not to kill the package for timeout ms; no service answers here. */
    public void addStageProtectInfo(String packageName, String reason, long timeout,
            IOplusProtectConnection connection) {
    }

    public void removeStageProtectInfo(String packageName, String reason) {
    }
}

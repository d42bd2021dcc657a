/*
 * Toggles and reads the secure setting that turns component blocking on or off. After each toggle,
 * it sends the framework data-sync manager a notice that the settings list changed.
 */
package app.viewmodel;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;

import com.oplus.datasync.OplusDataSyncManager;
import com.oplus.wrapper.os.UserHandle;

import app.log.Logger2;

import app.blockrecord.BlockRecordingDataPump;

import app.permission5.PermissionStatusResolver;

public class BlockingSwitchViewModel extends PermissionStatusResolver {
    public void setBlockingSwitch(Context context) {
        int oldVal = Settings.Secure.getInt(context.getContentResolver(), "block_malicious_component_switch", 0);
        // XOR with 1 flips 0 to 1 and 1 to 0. An unset setting reads as 0, so the first toggle
        // turns blocking on.
        int newVal = oldVal ^ 1;
        boolean value = Settings.Secure.putInt(context.getContentResolver(), "block_malicious_component_switch", newVal);
        // The manager service is started only when turning on; nothing is stopped here when
        // turning off.
        if (newVal == 1) {
            BlockRecordingDataPump.turnOnPhoneManagerService(context);
        }
        // The update notice is sent after every toggle in either direction, and both write results
        // are only logged.
        Bundle bundleSetting = new Bundle();
        bundleSetting.putString("updatelist", "malicious_component_final_list");
        bundleSetting.putString("updateType", "updateSettings");
        bundleSetting.putInt("userid", UserHandle.myUserId());
        Logger2.debug("SettingsViewModel", "setBlockingSwitchValue, setting res: " + value + "framework res: "
                + OplusDataSyncManager.getInstance().updateAppData("startup", bundleSetting));
    }

    /**
     * Only the value 1 counts as on; an unset setting reads as 0.
     */
    public boolean isBlockingSwitchOn(Context context) {
        int curVal = Settings.Secure.getInt(context.getContentResolver(), "block_malicious_component_switch", 0);
        return curVal == 1;
    }
}

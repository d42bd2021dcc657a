// Stand-in for the backup/restore SDK's com.oplus.backup.sdk.common.host.BREngineConfig: the host's settings for one backup or restore run.
package com.oplus.backup.sdk.common.host;

import android.os.Bundle;

public class BREngineConfig {
    private final Bundle config;

    /** The host's settings, under the keys of the getters below. */
    public BREngineConfig(Bundle config) {
        this.config = config;
    }

    public String getBackupRootPath() {
        return config.getString("backup_root_path");
    }

    public String getRestoreRootPath() {
        return config.getString("restore_root_path");
    }

    public String getOldPhoneAndroidVersion() {
        return config.getString("old_phone_android_version");
    }

    public String getSource() {
        return config.getString("source");
    }

    @Override
    public String toString() {
        return "BREngineConfig" + config;
    }
}

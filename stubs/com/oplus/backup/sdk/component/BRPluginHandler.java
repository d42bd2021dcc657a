// Stand-in for the backup/restore SDK's com.oplus.backup.sdk.component.BRPluginHandler: the plugin's channel back to the backup host.
package com.oplus.backup.sdk.component;

import android.os.Bundle;

public interface BRPluginHandler {

    void updateProgress(Bundle progress);
}

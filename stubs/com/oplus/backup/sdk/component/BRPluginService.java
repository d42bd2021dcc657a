// Stand-in for the backup/restore SDK's com.oplus.backup.sdk.component.BRPluginService; the backup host app that binds it and drives the plugins doesn't exist here.
package com.oplus.backup.sdk.component;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BRPluginService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

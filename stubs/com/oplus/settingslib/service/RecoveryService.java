// Stand-in for the vendor settings library's com.oplus.settingslib.service.RecoveryService: a started service that runs the subclass's recovery a(context).
package com.oplus.settingslib.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class RecoveryService extends Service {

    /** Restores this app's settings; returns whether it succeeded. */
    public abstract boolean a(Context context);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        a(this);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Plugs into the settings recovery service: the override a schedules recovery of system alert
 * settings, logs the request and reports true.
 */
package com.valberen.systemalert;

import android.content.Context;
import android.util.Log;

import com.oplus.settingslib.service.RecoveryService;

import app.systemalert.SystemAlertManager2;

public class SystemAlertRecoveryService extends RecoveryService {
    @Override
    public boolean a(Context context) {
        Log.d("SystemAlertManager", "doRecoveryOperation recoverySystemAlertSettings");
        SystemAlertManager2.scheduleRecoverSettings(context);
        return true;
    }
}

package com.valberen.systemalert;

import android.content.Context;
import android.util.Log;

import com.oplus.settingslib.service.RecoveryService;

import systemalert.SystemAlertSettings;

public class SystemAlertRecoveryService extends RecoveryService {
    @Override
    public boolean a(Context context) {
        Log.d("SystemAlertManager", "doRecoveryOperation recoverySystemAlertSettings");
        SystemAlertSettings.scheduleRecoverSettings(context);
        return true;
    }
}

/*
 * Applies preset permissions in the background. Each intent delivered to this IntentService
 * creates a PresetPermissionManager and calls applyPresetPermissions on the worker thread. Any
 * exception is logged, so one failure does not crash the service.
 */
package com.valberen.securitypermission.permission.presetconfigs;

import android.app.IntentService;
import android.content.Intent;

import app.permission3.PresetPermissionManager;

import app.log.Logger2;

public class PresetPermissionUpdateService extends IntentService {
    public PresetPermissionUpdateService() {
        super("PresetPermissionUpdateService");
    }

    public PresetPermissionUpdateService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            PresetPermissionManager manager = new PresetPermissionManager(this);
            manager.applyPresetPermissions();
        } catch (Exception e) {
            Logger2.logError(e.getMessage());
        }
    }
}

package com.valberen.securitypermission.permission.suggestpermission;

import android.app.IntentService;
import android.content.Intent;

import app.permission.suggest.SuggestPermissionUpdater;

/**
 * Copies the cloud "suggest permission" list into the suggest table after a config update.
 */
public class SuggestPermissionUpdateService extends IntentService {

    public SuggestPermissionUpdateService() {
        super("SuggestPermissionUpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        new SuggestPermissionUpdater(this).syncRecords();
    }
}

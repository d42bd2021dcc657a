/*
 * Hosts FileDeleteSwitchFragment under a toolbar and registers this screen with ActivityTracker
 * under the file-delete-protection title.
 */
package com.valberen.securitypermission.privacyprotect;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.oplus.securitypermission.R;
import com.valberen.securitypermission.common.base.BaseActivity;

import app.privacy.settings.FileDeleteSwitchFragment;

import tracker.ActivityTracker;

public class FileDeleteProtectionSettings extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_file_delete_protect);
        setupToolbar(this);
        ActivityTracker.getInstance().registerWithTitle(this, getString(R.string.file_delete_protection_title));

        // replace runs on every onCreate, so after a recreation a fresh fragment takes the
        // container's place.
        getSupportFragmentManager().beginTransaction().replace(R.id.container_file_delete_switch,
                new FileDeleteSwitchFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button sends a full back key press, down then up, so it follows the same path
        // as the hardware back key.
        if (item.getItemId() == android.R.id.home) {
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

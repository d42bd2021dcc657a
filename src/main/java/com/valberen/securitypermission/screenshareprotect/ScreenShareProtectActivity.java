/*
 * Shows the screen-share protection settings fragment in a toolbar activity with a secure window,
 * and registers the activity with the app's activity tracker.
 */
package com.valberen.securitypermission.screenshareprotect;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.WindowManager;

import com.oplus.securitypermission.R;
import com.valberen.securitypermission.common.base.BaseActivity;

import app.screenshare.ScreenShareProtectFragment;
import tracker.ActivityTracker;

public class ScreenShareProtectActivity extends BaseActivity {
    private ScreenShareProtectFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_protectpage_setting_activity);
        setupToolbar(this);
        ActivityTracker.getInstance().addActivity(this);
        this.fragment = new ScreenShareProtectFragment();
        // replace runs on every onCreate, including recreation, so a new fragment takes the place
        // of any restored one.
        getSupportFragmentManager().beginTransaction().replace(R.id.share_protect_fragment_container, fragment).commit();
        // 防止录屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // The up button sends a synthetic back key press and release, so it behaves like the
        // system back key.
        if (itemId == android.R.id.home) {
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }
}

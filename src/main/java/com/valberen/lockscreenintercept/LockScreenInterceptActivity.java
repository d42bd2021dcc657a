package com.valberen.lockscreenintercept;

import android.os.Bundle;

import com.oplus.securitypermission.R;
import com.valberen.securitypermission.common.base.BaseActivity;

import lockscreen.intercept.LockScreenInterceptListFragment;

/**
 * Hosts the per-app list of lock-screen pop-up switches (LockScreenInterceptListFragment).
 */
public class LockScreenInterceptActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_groups_activity);
        setupToolbar(this);
        setTitle(R.string.permission_label_lock_screen);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new LockScreenInterceptListFragment())
                    .commit();
        }
    }
}

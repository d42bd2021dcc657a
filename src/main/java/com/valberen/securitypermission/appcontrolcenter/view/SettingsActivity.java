package com.valberen.securitypermission.appcontrolcenter.view;

import android.os.Bundle;

import com.oplus.securitypermission.R;
import com.valberen.securitypermission.common.base.BaseActivity;

/**
 * Hosts the control-center settings page (SettingsFragment), which brings its own toolbar.
 */
public class SettingsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppControlCenterTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.asc_activity_fragment_host);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.asc_fragment_host, new SettingsFragment())
                    .commit();
        }
    }
}

package com.valberen.securitypermission.appcontrolcenter.view;

import android.os.Bundle;

import com.oplus.securitypermission.R;
import com.valberen.securitypermission.common.base.BaseActivity;

import app.control.ui.AppBlockInfoFragment;

/**
 * Hosts the block details of one app (AppBlockInfoFragment), which reads the "package_name",
 * "app_name" and "adapt_back_icon" extras from this activity's intent.
 */
public class AppBlockInfoActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppControlCenterTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.asc_activity_fragment_host);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.asc_fragment_host, new AppBlockInfoFragment())
                    .commit();
        }
    }
}

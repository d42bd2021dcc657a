package com.valberen.securitypermission.appcontrolcenter.view;

import android.os.Bundle;

import com.oplus.securitypermission.R;
import com.valberen.securitypermission.common.base.BaseActivity;

import app.control.ui.AppDefaultsFragment;

/**
 * Hosts the block log of one app (AppDefaultsFragment, which reads the "pkg" extra); opened with
 * the action oplus.intent.action.APP_CONTROL_BLOCK_DETAIL from the block statistics chart.
 */
public class AppBlockDetailActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_groups_activity);
        setupToolbar(this);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new AppDefaultsFragment())
                    .commit();
        }
    }
}

package com.valberen.securitypermission.permission.ui.handheld;

import android.os.Bundle;

import com.valberen.securitypermission.common.base.BaseActivity;
import com.oplus.securitypermission.R;

/**
 * Host of AppPermissionFragment: the page for one permission group (or single permission) of one
 * app. It is opened with ACTION_MANAGE_APP_PERMISSION (EventRecorder.recordPermissionClick, a tap
 * on a group in AppPermissionGroupsFragment), and the intent's extras (EXTRA_PACKAGE_NAME,
 * EXTRA_PERMISSION_GROUP_NAME or EXTRA_PERMISSION_NAME, EXTRA_USER) become the fragment's
 * arguments.
 */
public class AppPermissionActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_groups_activity);
        setupToolbar(this);
        AppPermissionFragment fragment = new AppPermissionFragment();
        fragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }
}

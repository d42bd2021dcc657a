package com.valberen.securitypermission.permission.ui.handheld;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.oplus.securitypermission.R;
import com.valberen.securitypermission.common.base.BaseActivity;

import app.permission.ui.AppAllPermissionsFragment;

import tracker.ActivityTracker;

/**
 * All permissions of one app. The per-app page and the intercept notice open it with the extra
 * packageName, which the fragment reads from its arguments.
 */
public class AppAllPermissionsActivity extends BaseActivity {
    private AppAllPermissionsFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_groups_activity);
        setupToolbar(this);
        // The per-app page names the title it wants in navigate_title_id.
        setTitle(getIntent().getIntExtra("navigate_title_id", R.string.all_permissions_title));
        ActivityTracker.getInstance().register(this);

        Bundle args = new Bundle();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            args.putString("packageName", extras.getString("packageName"));
        }
        this.fragment = new AppAllPermissionsFragment();
        this.fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, this.fragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's home item acts as a Back press.
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Hosts AllPermissionsAllAppsFragment in a toolbar page that is registered with ActivityTracker
 * under the permission-usage title. onCreate lets SinglePageHelper configure the page from the
 * launching intent before adding the fragment. The home item is handled as a Back key press.
 */
package com.valberen.securitypermission.permission.singlepage;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.oplus.securitypermission.R;
import com.valberen.securitypermission.common.base.BaseActivity;

import app.permission.ui.AllPermissionsAllAppsFragment;

import app.util.SinglePageHelper;

import tracker.ActivityTracker;

public class PermissionSinglePageActivity extends BaseActivity {

    private AllPermissionsAllAppsFragment pageFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pm_single_page_layout);
        setupToolbar(this);

        ActivityTracker.getInstance().addActivityWithTitle(this, getString(R.string.pm_msg_permission_usage));

        // Runs before the fragment is created, using the toolbar set up just above.
        SinglePageHelper.setupFromIntent(this, toolbar, getIntent());

        pageFragment = new AllPermissionsAllAppsFragment();
        androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
        // replace removes any fragment already in main_container, so a recreated activity still
        // shows one new instance.
        transaction.replace(R.id.main_container, this.pageFragment);
        transaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Dispatching Back down and up makes Up behave like the hardware Back key.
        if (itemId == android.R.id.home) {
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

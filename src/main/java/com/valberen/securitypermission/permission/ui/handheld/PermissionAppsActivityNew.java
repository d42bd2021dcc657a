package com.valberen.securitypermission.permission.ui.handheld;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.oplus.securitypermission.R;
import com.valberen.securitypermission.common.base.BaseActivity;

import tracker.ActivityTracker;

/**
 * Apps for one permission. The per-app page, the permission guide and the navigator open it with
 * the extras mPermission (the group), permission_title and perm_apps_size; the fragment lists the
 * apps in filter tabs, with search and a "deny all" menu item.
 */
public class PermissionAppsActivityNew extends BaseActivity {
    private PermissionAppsFragment fragment;
    private Menu menu;
    /** Set by the fragment once it knows whether the list has apps; applied to the menu items. */
    private boolean menuItemEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_apps_activity);
        setupToolbar(this);
        ActivityTracker.getInstance().register(this);
        this.fragment = new PermissionAppsFragment();
        this.fragment.setArguments(buildFragmentArgs());
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, this.fragment).commit();
    }

    private Bundle buildFragmentArgs() {
        Bundle args = new Bundle();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            args.putString("groupName", extras.getString("mPermission"));
            args.putCharSequence("fragment_title", extras.getCharSequence("permission_title"));
            args.putInt("perm_apps_size", extras.getInt("perm_apps_size"));
        }
        return args;
    }

    public void setMenuItemEnabled(boolean enabled) {
        this.menuItemEnabled = enabled;
        if (this.menu != null) {
            for (int i = 0; i < this.menu.size(); i++) {
                this.menu.getItem(i).setEnabled(enabled);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.permission_apps_menu, menu);
        this.menu = menu;
        if (this.fragment != null) {
            this.fragment.setupSearchMenu(menu);
        }
        setMenuItemEnabled(this.menuItemEnabled);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // The toolbar's home item acts as a Back press, so an open search closes first.
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            return true;
        }
        if (itemId == R.id.action_search) {
            if (this.fragment != null) {
                this.fragment.resetSearchState();
            }
        } else if (itemId == R.id.action_deny_all) {
            showDenyAllDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // While a search is open, back closes the search instead of leaving the screen.
        if (this.fragment != null && this.fragment.isSearchActive()) {
            this.fragment.requestExit();
        } else {
            super.onBackPressed();
        }
    }

    private void showDenyAllDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.deny_all_title)
                .setMessage(R.string.deny_all_message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.option_deny, (dialog, which) -> denyAll())
                .show();
    }

    /**
     * Denies the permission for every listed app. A loading dialog stays up until the list shows
     * nothing left to deny (the fragment dismisses it, or after 10 s at the latest).
     */
    private void denyAll() {
        if (this.fragment == null || !this.fragment.isAdded()) {
            return;
        }
        AlertDialog loading = new AlertDialog.Builder(this)
                .setMessage(R.string.load_text)
                .setView(new ProgressBar(this))
                .create();
        this.fragment.attachDialog(loading);
        loading.show();
        this.fragment.startLoading();
    }
}

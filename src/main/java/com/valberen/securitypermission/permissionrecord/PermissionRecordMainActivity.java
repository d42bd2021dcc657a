package com.valberen.securitypermission.permissionrecord;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.oplus.securitypermission.R;
import com.valberen.securitypermission.common.base.BaseActivity;

import permissionrecord.PermissionRecordAppFragment;
import permissionrecord.PermissionRecordPermFragment;
import permissionrecord.RecordSwitchFragment;
import permissionrecord.RecordsFragment;

/**
 * The permission records: three tabs (all records by time, apps with records, permissions with
 * records) and, from the menu, the per-permission record switches. The app tab reports its
 * loading state here, which shows a progress indicator over the content.
 */
public class PermissionRecordMainActivity extends BaseActivity
        implements PermissionRecordAppFragment.LoadingCallback {
    private static final int MENU_SETTINGS = 1;
    private static final String[] TAB_TAGS = {"records", "apps", "permissions"};

    private View loadingView;
    private TabLayout tabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_record_main);
        setupToolbar(this);
        setTitle(R.string.permission_record_title);
        loadingView = findViewById(R.id.permission_record_loading);

        tabs = findViewById(R.id.permission_record_tabs);
        tabs.addTab(tabs.newTab().setText(R.string.permission_record_tab_records));
        tabs.addTab(tabs.newTab().setText(R.string.permission_record_tab_apps));
        tabs.addTab(tabs.newTab().setText(R.string.permission_record_tab_permissions));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        int selected = savedInstanceState == null ? 0 : savedInstanceState.getInt("selected_tab", 0);
        TabLayout.Tab tab = tabs.getTabAt(selected);
        if (tab != null) {
            tab.select();
        }
        showTab(selected);
    }

    /**
     * Each tab's fragment is made once and kept; switching tabs only shows one and hides the
     * others, so each keeps its list and scroll position.
     */
    private void showTab(int position) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        for (int i = 0; i < TAB_TAGS.length; i++) {
            Fragment fragment = fm.findFragmentByTag(TAB_TAGS[i]);
            if (i == position) {
                if (fragment == null) {
                    transaction.add(R.id.permission_record_container, createTab(i), TAB_TAGS[i]);
                } else {
                    transaction.show(fragment);
                }
            } else if (fragment != null) {
                transaction.hide(fragment);
            }
        }
        transaction.commit();
        if (position != 1) {
            setLoading(false);
        }
    }

    private static Fragment createTab(int position) {
        switch (position) {
            case 1:
                return new PermissionRecordAppFragment();
            case 2:
                return new PermissionRecordPermFragment();
            default:
                return new RecordsFragment();
        }
    }

    @Override
    public void setLoading(boolean loading) {
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_tab", tabs.getSelectedTabPosition());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.permission_record_settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SETTINGS) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.permission_record_container, new RecordSwitchFragment())
                    .addToBackStack(null)
                    .commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

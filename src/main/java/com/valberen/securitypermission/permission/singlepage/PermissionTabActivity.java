package com.valberen.securitypermission.permission.singlepage;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.coui.appcompat.tablayout.COUITab;
import com.coui.appcompat.tablayout.COUITabLayout;
import com.coui.appcompat.viewpager.COUIViewPager2;
import com.coui.appcompat.viewpager.adapter.COUIFragmentStateAdapter;
import com.oplus.securitypermission.R;
import com.valberen.securitypermission.common.base.BaseActivity;

import app.permission.ui.AllPermissionsAllAppsFragment;
import app.permission.ui.PermissionTabFragment;
import app.util.ScreenUtils;

import tracker.ActivityTracker;

/**
 * The permission manager: a permissions tab (every permission group, AllPermissionsAllAppsFragment)
 * and an apps tab (the app list with its search, PermissionTabFragment), as pages of one pager
 * under the tab row.
 */
public class PermissionTabActivity extends BaseActivity {

    /** The apps page; it carries the search bar, and TabWithSearchBehavior only tracks page 1. */
    private static final int PAGE_APPS = 1;

    private COUIViewPager2 viewPager;
    private COUITabLayout tabLayout;
    /** Set by the app list once it is attached to its tab. */
    private PermissionTabFragment tabFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.permission_tab_activity);
        setupToolbar(this);
        setTitle(R.string.permission_manager_title);

        ActivityTracker.getInstance().addActivity(this);

        viewPager = findViewById(R.id.view_pager);
        ScreenUtils.disableViewPagerFocus(viewPager);
        viewPager.setAdapter(new COUIFragmentStateAdapter(this) {
            @Override
            public Fragment createFragment(int position) {
                return position == PAGE_APPS ? new PermissionTabFragment() : new AllPermissionsAllAppsFragment();
            }

            @Override
            public int getItemCount() {
                return 2;
            }
        });

        tabLayout = findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.permission_tab_permissions));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.permission_tab_apps));
        // The tab row and the pager follow each other: a tap on a tab shows its page, and a page
        // swiped into view selects its tab.
        tabLayout.addOnTabSelectedListener(new COUITabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(COUITab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(COUITab tab) {
            }

            @Override
            public void onTabReselected(COUITab tab) {
            }
        });
        viewPager.registerOnPageChangeCallback(new COUIViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                tabLayout.selectTab(tabLayout.getTabAt(position));
            }
        });
    }

    public void setTabFragment(PermissionTabFragment tabFragment) {
        this.tabFragment = tabFragment;
    }

    /**
     * Back first closes the app list's search when it is open.
     */
    @Override
    public void onBackPressed() {
        if (tabFragment != null && tabFragment.exitSearch()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // The toolbar's home item acts as a full Back press, down then up, so the usual back
            // handling runs.
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

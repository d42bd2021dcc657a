/*
 * Shows the privacy app list fragment when personal info protection is enabled, and closes at once
 * when it is not. The activity owns the options menu and hands search and back handling to the
 * fragment. Its sort menu switches the fragment between showing everything and filtering by data
 * type. hasInfoType records which sort choice is current: it starts from the launching intent and
 * is updated on each choice. A saved-state flag makes only the first creation pass true to
 * setPendingRefresh.
 */
package com.valberen.securitypermission.privacyprotect;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.coui.appcompat.poplist.f_2;
import com.coui.appcompat.poplist.q_2;
import com.coui.responsiveui.config.ResponsiveUIConfig;
import com.oplus.securitypermission.R;
import com.valberen.securitypermission.common.base.BaseActivity;

import app.privacy.settings.PrivacyAppListFragment;

import app.permission4.PrivacyProtectUtils;

import tracker.ActivityTracker;

import pritenix.FeatureFlags;

import app.log.Logger2;

import java.util.ArrayList;
import java.util.List;

public class PrivacySettings extends BaseActivity {

    /**
     * MenuItem and icon is enabled or disabled.
     */
    private Menu menu;
    /**
     * Stays null when onCreate ends early because the feature is off; onBackPressed,
     * onCreateOptionsMenu and the search item check for that.
     */
    PrivacyAppListFragment preferenceFragment;
    private boolean hasInfoType = false;

    /**
     * Enables every item of the menu saved by onCreateOptionsMenu; before that menu exists it does
     * nothing.
     */
    public void enableMenuItems() {
        if (menu != null) {
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setEnabled(true);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves an active search, and only when no search is active does it fall
        // through to the normal back behaviour.
        if (preferenceFragment != null && preferenceFragment.isSearchActive()) {
            preferenceFragment.requestExit();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        ResponsiveUIConfig.getDefault(this).onActivityConfigChanged(config);
    }

    @SuppressLint("IntentDosDetector")
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Returning before setContentView leaves preferenceFragment null.
        if (!FeatureFlags.isPersonalInfoProtectionEnabled(this)) {
            finish();
            Logger2.log("The personal info protection was disabled, so just finish!");
            return;
        }

        setContentView(R.layout.activity_privacy_protect);
        setupToolbar(this);
        ActivityTracker.getInstance().register(this);
        // Resets the suggest switch to 0 whenever this screen opens with it on.
        if (PrivacyProtectUtils.isSuggestSwitchOn(this)) {
            PrivacyProtectUtils.setSuggestSwitch(this, 0);
        }

        Intent intent = getIntent();
        Bundle args = intent.getExtras();
        //if intent has param from other places,hasInfoType is true.
        String type = getIntent().getStringExtra("infoType");
        // A non-empty infoType extra sets hasInfoType; a missing or empty extra leaves it false,
        // so the sort menu starts with the date entry flagged instead.
        if (!TextUtils.isEmpty(type)) {
            hasInfoType = true;
        }
        // True on a fresh launch; after a recreation it reads the false written by
        // onSaveInstanceState.
        boolean isFirst = true;
        if (savedInstance != null) {
            isFirst = savedInstance.getBoolean("KEY_FIRST");
        }
        preferenceFragment = new PrivacyAppListFragment();
        // All intent extras, infoType included, become the fragment's arguments; args is null when
        // the intent carries no extras.
        preferenceFragment.setArguments(args);
        preferenceFragment.setPendingRefresh(isFirst);
        // replace puts a new fragment in the container each time, taking the place of any fragment
        // restored from saved state.
        getSupportFragmentManager().beginTransaction()
                .replace(
                        R.id.container_privacy,
                        preferenceFragment)
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(
                R.menu.menu_settings, menu);
        this.menu = menu;
        // The fragment attaches its search to the menu only when it exists.
        if (preferenceFragment != null) {
            preferenceFragment.setupSearchMenu(menu);
        }
        return true;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                return true;
            case R.id.search:
                // After resetting search state it breaks to the superclass call below instead of
                // returning.
                if (preferenceFragment != null) {
                    preferenceFragment.resetSearchState();
                }
                break;
            case R.id.sort:
                f_2 popList = new f_2(this);
                List<q_2> data = new ArrayList<>();
                // Entries are added date first, then data type, which is what positions 0 and 1 in
                // the listener refer to; hasInfoType and its negation give exactly one of the two
                // a true flag.
                q_2 itemAll =
                        new q_2(null,
                                getString(R.string.sort_by_date), true, !hasInfoType, true);
                data.add(itemAll);
                q_2 itemAppType =
                        new q_2(null,
                                getString(R.string.sort_by_data_type), true, hasInfoType, true);
                data.add(itemAppType);
                popList.V(data);
                popList.e(true);
                popList.Z(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                        if (position == 0) {
                            preferenceFragment.showAll();
                            // Updating hasInfoType makes the next sort menu flag the user's latest
                            // choice.
                            hasInfoType = false;
                        } else if (position == 1) {
                            preferenceFragment.showFiltered();
                            hasInfoType = true;
                        }
                        popList.dismiss();
                    }
                });
                // The popup is anchored to the toolbar's last child; with no toolbar the anchoring
                // call is skipped.
                if (toolbar != null) {
                    View anchorView = toolbar.getChildAt(toolbar.getChildCount() - 1);
                    popList.e0(anchorView);
                }
                break;
            default:
                break;
        }
        // Every item except home, including search and sort, still reaches the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writing false means any activity recreated from this state passes false to
        // setPendingRefresh.
        outState.putBoolean("KEY_FIRST", false);
        super.onSaveInstanceState(outState);
    }
}

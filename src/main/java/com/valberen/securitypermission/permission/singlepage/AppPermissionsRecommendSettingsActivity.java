/*
 * Hosts RecommendSettingsFragment in a toolbar page that is registered with ActivityTracker.
 * onCreate swaps the fragment into main_container, and the toolbar's home item is turned into a
 * Back key press. On every resume, the launching intent is handed to
 * NoticeLauncher.startActivitySafely.
 */
package com.valberen.securitypermission.permission.singlepage;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.oplus.securitypermission.R;
import com.valberen.securitypermission.common.base.BaseActivity;

import app.notice.NoticeLauncher;

import tracker.ActivityTracker;

import recommend.RecommendSettingsFragment;

public class AppPermissionsRecommendSettingsActivity extends BaseActivity {

    private RecommendSettingsFragment recommendFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pm_recommend_settings);
        setupToolbar(this);

        ActivityTracker.getInstance().addActivity(this);

        recommendFragment = new RecommendSettingsFragment();
        androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.main_container, this.recommendFragment);
        transaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // A synthetic down/up pair of the Back key makes the Up button behave like Back, going
        // through the activity's normal key dispatch.
        if (itemId == android.R.id.home) {
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume, not only on the first launch, and always with the same launching
        // intent.
        NoticeLauncher.startActivitySafely(this, getIntent());
    }
}

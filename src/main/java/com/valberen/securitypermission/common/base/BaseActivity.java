/*
 * Base activity for the app's screens: it creates an ActivityHelper in onCreate and forwards
 * content-change and options-menu events to it, applies theme overlays, and pads the content view
 * by the system bar insets. Subclasses call setupToolbar after setting their layout to install the
 * toolbar as the action bar with an up button and a left-aligned title.
 */
package com.valberen.securitypermission.common.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import activity.ActivityHelper;
import activity.ActivityHost;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.util.ViewUtils;

import com.coui.appcompat.toolbar.COUIToolbar;
import com.google.android.material.appbar.AppBarLayout;
import com.oplus.securitypermission.R;

public class BaseActivity extends AppCompatActivity implements ActivityHost {

    private ActivityHelper activityHelper;

    protected AppBarLayout appBarLayout;

    protected COUIToolbar toolbar;

    /**
     * Both views are looked up in the current layout, so this must run after the layout containing
     * appbar and toolbar is set; each may be null and is then skipped.
     */
    protected void setupToolbar(Activity activity) {
        this.appBarLayout = findViewById(R.id.appbar);
        this.toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(this.toolbar);
        ViewUtils.applyStatusBarStyle(activity);

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (this.toolbar != null) {
            this.toolbar.setIsTitleCenterStyle(false);
        }

        if (this.appBarLayout != null) {
            // The app bar consumes every touch on it.
            this.appBarLayout.setOnTouchListener((view, event) -> consumeTouchEvent(view, event));
        }
    }

    private static boolean consumeTouchEvent(View view, MotionEvent event) {
        return true;
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        this.activityHelper.onContentChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activityHelper = new ActivityHelper(this);
        this.activityHelper.attach(this.getDelegate());
        com.coui.appcompat.theme.COUIThemeOverlay.getInstance().applyThemeOverlays(this);
        ViewCompat.setOnApplyWindowInsetsListener(this.findViewById(android.R.id.content), (view, insets) -> applyInsetsPadding(view, insets));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The helper is notified first, but the return value always comes from the superclass.
        this.activityHelper.onOptionsItemSelected(item);
        return super.onOptionsItemSelected(item);
    }

    /**
     * For example, a 24-pixel status bar and a 48-pixel navigation bar give padding of 0, 24, 0
     * and 48. Returning CONSUMED stops child views from applying the same insets again.
     */
    private static WindowInsetsCompat applyInsetsPadding(View view, WindowInsetsCompat insets) {
        Insets systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(systemBarsInsets.left, systemBarsInsets.top, systemBarsInsets.right, systemBarsInsets.bottom);
        return WindowInsetsCompat.CONSUMED;
    }
}

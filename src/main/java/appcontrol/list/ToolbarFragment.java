/*
 * Base fragment that puts a preference screen under an app bar and toolbar. onCreateView lets the
 * parent build the root view, then setupToolbar installs the toolbar as the support action bar
 * with an up button and the subclass's title. The coordinator layout is padded down by the status
 * bar height, and the app bar swallows touches. onCreateRecyclerView supplies a COUI list with
 * item animations turned off.
 */
package appcontrol.list;

import android.graphics.Insets;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import androidx.appcompat.app.ActionBar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.COUIRecyclerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.util.ViewUtils;
import darkmode.DarkModeUtils;

import com.coui.appcompat.preference.g_2;
import com.coui.appcompat.toolbar.COUIToolbar;
import com.google.android.material.appbar.AppBarLayout;
import com.oplus.securitypermission.R;
import com.valberen.securitypermission.common.base.BaseActivity;

public abstract class ToolbarFragment extends g_2 {

    private AppBarLayout appBar;
    private COUIToolbar toolbar;

    private View rootView;

    // Swallows touches so they do not reach the views below the app bar
    private static boolean consumeTouch(View v, MotionEvent ev) {
        return true;
    }

    /**
     * Pads the top by the status bar height and zeroes the other sides; ignoring visibility keeps
     * the padding while the bar is hidden. The insets are returned unconsumed for other listeners.
     */
    private static WindowInsets applyTopInset(View view, WindowInsets insets) {
        Insets bar = insets.getInsetsIgnoringVisibility(WindowInsets.Type.statusBars());

        view.setPadding(
                0,
                bar.top,
                0,
                0
        );

        return insets;
    }

    /**
     * Reads rootView, so it must run after the root view exists; the host activity must be a
     * BaseActivity or the cast fails.
     */
    protected void setupToolbar() {
        BaseActivity activity = (BaseActivity) getActivity();

        setHasOptionsMenu(true);

        appBar = rootView.findViewById(R.id.app_bar);

        toolbar = rootView.findViewById(R.id.toolbar);
        // Must come before getSupportActionBar, which returns the bar built from this toolbar.
        activity.setSupportActionBar(toolbar);

        ViewUtils.applyStatusBarStyle(activity);
        ActionBar bar = activity.getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setTitle(getTitleText());
        }

        if (toolbar != null) {
            toolbar.setIsTitleCenterStyle(false);
        }

        CoordinatorLayout layout = rootView.findViewById(R.id.coordinator_layout);
        if (layout != null) {
            layout.setOnApplyWindowInsetsListener(ToolbarFragment::applyTopInset);
        }

        if (appBar != null) {
            appBar.setOnTouchListener(ToolbarFragment::consumeTouch);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setupToolbar reads rootView, so this assignment has to come first.
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        setupToolbar();
        // Sets the current preference screen again once the toolbar is in place.
        setPreferenceScreen(getPreferenceScreen());

        return rootView;
    }

    /**
     * Used as the action bar title in setupToolbar.
     */
    public abstract String getTitleText();

    @Override
    public RecyclerView onCreateRecyclerView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        COUIRecyclerView recyclerView = (COUIRecyclerView) inflater.inflate(R.layout.rv_preference_recyclerview, parent, false);
        recyclerView.setEnablePointerDownAction(false);
        recyclerView.setLayoutManager(onCreateLayoutManager());
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        // Removes item animations entirely, so rows change without add, remove or move animations.
        recyclerView.setItemAnimator(null);
        DarkModeUtils.applyDarkMode(recyclerView, false);
        return recyclerView;
    }
}

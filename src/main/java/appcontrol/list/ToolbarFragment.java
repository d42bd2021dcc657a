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
import androidx.recyclerview.widget.s_2;

import app.util.ViewUtils;
import darkmode.DarkModeUtils;

import com.coui.appcompat.preference.g_2;
import com.coui.appcompat.toolbar.COUIToolbar;
import com.google.android.material.appbar.AppBarLayout;
import com.valberen.securitypermission.R;
import com.valberen.securitypermission.common.base.BaseActivity;

/**
 * Base preference fragment that installs a COUI toolbar, pads the layout below the status bar and
 * uses a COUI recycler view.
 */
public abstract class ToolbarFragment extends g_2 {

    private AppBarLayout appBar;
    private COUIToolbar toolbar;

    private View rootView;

    // Swallows touches so they do not reach the views below the app bar
    private static boolean consumeTouch(View v, MotionEvent ev) {
        return true;
    }

    private static WindowInsets applyTopInset(View view, WindowInsets insets) {
        // Ignoring visibility keeps the padding stable when the status bar is temporarily hidden.
        Insets bar = insets.getInsetsIgnoringVisibility(WindowInsets.Type.statusBars());

        view.setPadding(
                0,
                bar.top,
                0,
                0
        );

        // Insets are returned unconsumed, so children still receive them.
        return insets;
    }

    protected void setupToolbar() {
        BaseActivity activity = (BaseActivity) B();

        // Enables the options menu so the toolbar can show the up action.
        U1(true);

        appBar = rootView.findViewById(R.id.app_bar);

        toolbar = rootView.findViewById(R.id.toolbar);
        // Must run before M() is called, or there is no action bar to configure.
        activity.U(toolbar);

        ViewUtils.applyWindowStyle(activity);
        ActionBar bar = activity.M();
        if (bar != null) {
            bar.r(true);
            bar.u(getTitleText());
        }

        if (toolbar != null) {
            toolbar.setIsTitleCenterStyle(false);
        }

        CoordinatorLayout layout = rootView.findViewById(R.id.coordinator_layout);
        if (layout != null) {
            layout.setOnApplyWindowInsetsListener(ToolbarFragment::applyTopInset);
        }

        if (appBar != null) {
            // Without this, touches on the app bar would pass through to the list beneath it.
            appBar.setOnTouchListener(ToolbarFragment::consumeTouch);
        }
    }

    @Override
    public View N0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView must exist before setupToolbar, which looks up views in it.
        rootView = super.N0(inflater, container, savedInstanceState);

        setupToolbar();
        A2(n2());

        return rootView;
    }

    public abstract String getTitleText();

    @Override
    public RecyclerView s2(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        COUIRecyclerView recyclerView = (COUIRecyclerView) inflater.inflate(R.layout.rv_preference_recyclerview, parent, false);
        // Pointer-down actions are disabled on the list.
        recyclerView.setEnablePointerDownAction(false);
        recyclerView.setLayoutManager(q2());
        ((s_2) recyclerView.getItemAnimator()).Q(false);
        // The item animator is disabled and then removed entirely, so list changes apply without
        // animation.
        recyclerView.setItemAnimator(null);
        DarkModeUtils.applyDarkMode(recyclerView, false);
        return recyclerView;
    }
}

/*
 * Base class for preference-list screens. It keeps the context it is attached to and reads three
 * padding sizes from resources in onCreate. It sets a paused flag once its view is destroyed,
 * which subclasses check through isPaused before refreshing. It also turns off list item
 * animations once the view exists.
 */
package com.valberen.securitypermission.permission.ui.handheld;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import ui.preference.JumpPreferenceFragment;
import com.oplus.securitypermission.R;

public class BaseRecyclerFragment extends JumpPreferenceFragment {
    protected int bottomPadding;
    /**
     * Assigned in onAttach, so it is null until the fragment is attached.
     */
    protected Context context;
    /**
     * Not assigned in this class; setRootVisible does nothing while it is null.
     */
    protected ViewGroup container;
    protected int horizontalPadding;
    /**
     * This is set in onDestroyView and never cleared here, so once it is true refreshPermissionList stays a
     * no-op in this instance.
     */
    private boolean paused = false;
    protected int verticalPadding;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Horizontal and vertical padding read the same dimension, so the two values are always
        // equal.
        this.horizontalPadding = getResources().getDimensionPixelOffset(R.dimen.line_alpha_range_change_offset);
        this.verticalPadding = getResources().getDimensionPixelOffset(R.dimen.line_alpha_range_change_offset);
        this.bottomPadding = getResources().getDimensionPixelOffset(R.dimen.list_item_button_margin_bottom_space);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.paused = true;
    }

    /**
     * The default has no title; subclasses override this to supply the action bar text.
     */
    public String getPageTitle() {
        return null;
    }

    public void setRootVisible(boolean visible) {
        ViewGroup container = this.container;
        if (container != null) {
            // GONE rather than INVISIBLE, so a hidden root takes no layout space.
            container.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public boolean isPaused() {
        return this.paused;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // With a null item animator, rebuilt rows appear in place with no add, remove or change
        // animations.
        getListView().setItemAnimator(null);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    public RecyclerView onCreateRecyclerView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return super.onCreateRecyclerView(layoutInflater, viewGroup, bundle);
    }
}

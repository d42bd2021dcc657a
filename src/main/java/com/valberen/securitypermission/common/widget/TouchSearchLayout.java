/*
 * FrameLayout that widens its own end margin by the coui_menu_item_icon_margin dimension whenever
 * layout params are assigned, but only while FeatureFlags.isAccountDialogDisabled() is true; after
 * that, the params go to FrameLayout as usual.
 */
package com.valberen.securitypermission.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.oplus.securitypermission.R;

import pritenix.FeatureFlags;

public class TouchSearchLayout extends FrameLayout {

    public TouchSearchLayout(Context context) {
        super(context);
    }

    public TouchSearchLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public TouchSearchLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        if (FeatureFlags.isAccountDialogDisabled()) {
            // While the flag is on, the params must be CoordinatorLayout.LayoutParams, or this
            // cast throws ClassCastException.
            MarginLayoutParams layoutParams = (CoordinatorLayout.LayoutParams) params;
            // The params object is changed in place before super stores it. For example, an
            // existing end margin of 16px plus an offset of 8px gives 24px.
            int marginEnd = layoutParams.getMarginEnd()
                    + getResources().getDimensionPixelOffset(R.dimen.coui_menu_item_icon_margin);
            layoutParams.setMarginEnd(marginEnd);
        }
        super.setLayoutParams(params);
    }
}

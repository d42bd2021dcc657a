package com.valberen.securitypermission.permission.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceViewHolder;

import com.coui.appcompat.checkbox.COUICheckBox;
import com.coui.appcompat.preference.COUIPreference;
import com.oplus.securitypermission.R;

/**
 * Checkbox row with a fixed icon size and haptic feedback on touch.
 */
public class PrivacyCheckBoxPreferences extends COUIPreference {

    private COUICheckBox checkBox;
    private int checkState;

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        checkBox = (COUICheckBox) holder.findViewById(R.id.checkBox);
        View layout = holder.findViewById(android.R.id.icon);
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        // Width and height use the same dimension, so the icon stays square.
        params.height = getContext().getResources().getDimensionPixelOffset(R.dimen.sp_nearme_ui_icon_width_height);
        params.width = getContext().getResources().getDimensionPixelOffset(R.dimen.sp_nearme_ui_icon_width_height);
        layout.setLayoutParams(params);
        checkBox.setState(checkState);

        holder.itemView.setOnTouchListener((view, event) -> onTouch(view, event));
    }

    private static boolean onTouch(View v, MotionEvent event) {
        // Only on ACTION_DOWN, so the feedback fires once per press.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            v.performHapticFeedback(302);
        }

        // Returning false leaves the touch unconsumed, so normal click handling still runs.
        return false;
    }

    protected PrivacyCheckBoxPreferences(Context context) {
        super(context);
    }
}

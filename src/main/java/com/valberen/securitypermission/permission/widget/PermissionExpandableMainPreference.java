package com.valberen.securitypermission.permission.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;

import com.coui.appcompat.checkbox.COUICheckBox;
import com.coui.appcompat.preference.COUIPreference;
import com.coui.appcompat.rotateview.COUIRotateView;
import com.oplus.securitypermission.R;

import animation.EaseInterpolator;

/**
 * Expandable header row. The fields hold state that is applied again on every bind, because the
 * views can be recycled.
 */
public class PermissionExpandableMainPreference extends COUIPreference {

    private View.OnClickListener checkClickListener;
    private CharSequence title;
    private Drawable icon;
    private ImageView iconView;
    private TextView titleView;
    private COUIRotateView rotateView;
    private LinearLayout expandLayout;
    private LinearLayout bottomLayout;
    private COUICheckBox checkBox;
    private boolean checkBoxVisible;
    private boolean rotateVisible;
    private boolean animateOnBind;
    private boolean expanded;
    private int checkState;
    private long animStartOffset;
    private OnExpandChangeListener expandListener;

    /**
     * Callback interface for expand state changes.
     */
    public interface OnExpandChangeListener {

        /**
         * Called when expand state changes.
         *
         * @param expanded Current expand state.
         */
        void onExpandChanged(boolean expanded);
    }

    /**
     * Toggles the arrow first, then reads the expanded state back from it, so the field follows
     * the view and not a guess.
     */
    private void onExpandClick(View view) {
        rotateView.h();
        expanded = rotateView.d();
        if (expandListener != null) {
            expandListener.onExpandChanged(expanded);
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        View view = holder.itemView;
        // Vertical padding is cleared so that the item height comes from the inner layouts.
        view.setPadding(view.getPaddingStart(), 0, holder.itemView.getPaddingEnd(), 0);

        iconView = (ImageView) holder.findViewById(R.id.icon_container);
        if (icon != null) {
            iconView.setImageDrawable(icon);
        }

        titleView = (TextView) holder.findViewById(R.id.summary);
        titleView.setText(title);

        rotateView = (COUIRotateView) holder.findViewById(R.id.rotate_view);
        rotateView.setVisibility(rotateVisible ? View.VISIBLE : View.GONE);
        rotateView.setExpanded(expanded);

        expandLayout = (LinearLayout) holder.findViewById(R.id.expand_layout);
        expandLayout.setOnClickListener(v -> onExpandClick(v));
        // The background and bottom padding depend on the expanded state and must match the arrow
        // set just above.
        expandLayout.setBackgroundResource(expanded ? R.drawable.permission_expandable_bg_expanded : R.drawable.permission_expandable_bg_collapsed);

        checkBox = (COUICheckBox) holder.findViewById(R.id.checkBox);
        checkBox.setVisibility(checkBoxVisible ? View.VISIBLE : View.GONE);
        checkBox.setState(checkState);

        bottomLayout = (LinearLayout) holder.findViewById(R.id.content_layout);

        if (checkClickListener != null) {
            checkBox.setOnClickListener(checkClickListener);
        }

        int paddingBottomResId = expanded ? R.dimen.permission_expandable_padding_bottom_expanded : R.dimen.permission_expandable_padding_bottom_collapsed;
        expandLayout.setPadding(expandLayout.getPaddingStart(), expandLayout.getPaddingTop(), expandLayout.getPaddingEnd(), holder.itemView.getResources().getDimensionPixelOffset(paddingBottomResId));
        bottomLayout.setPadding(bottomLayout.getPaddingStart(), bottomLayout.getPaddingTop(), bottomLayout.getPaddingEnd(), holder.itemView.getResources().getDimensionPixelOffset(paddingBottomResId));

        // Slides up 90 px and fades in once. The flag is cleared afterwards, so later rebinds do
        // not run the animation again.
        if (animateOnBind) {
            AnimationSet bottomLayoutAnim = new AnimationSet(getContext(), null);
            TranslateAnimation translateAnim = new TranslateAnimation(0.0F, 0.0F, 90.0F, 0.0F);
            translateAnim.setFillEnabled(true);
            translateAnim.setFillAfter(true);
            AlphaAnimation alphaAnim = new AlphaAnimation(0.0F, 1.0F);
            alphaAnim.setFillEnabled(true);
            alphaAnim.setFillAfter(true);
            bottomLayoutAnim.addAnimation(translateAnim);
            bottomLayoutAnim.addAnimation(alphaAnim);
            bottomLayoutAnim.setInterpolator(new EaseInterpolator());
            bottomLayoutAnim.setDuration(400L);
            bottomLayoutAnim.setStartOffset(animStartOffset);

            holder.itemView.clearAnimation();
            holder.itemView.startAnimation(bottomLayoutAnim);
            animateOnBind = false;
        }
    }

    protected PermissionExpandableMainPreference(Context context) {
        super(context);
    }

    @Override
    public View h() {
        return titleView;
    }
}

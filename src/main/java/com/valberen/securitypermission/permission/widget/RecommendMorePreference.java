package com.valberen.securitypermission.permission.widget;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;

import com.coui.appcompat.cardview.COUICardView;
import com.coui.appcompat.preference.COUIPreference;
import com.coui.component.responsiveui.ResponsiveUIModel;
import com.coui.component.responsiveui.layoutgrid.MarginType;
import com.coui.component.responsiveui.window.WindowWidthSizeClass;
import com.coui.responsiveui.config.ResponsiveUIConfig;
import com.coui.responsiveui.config.UIScreenSize;
import com.google.android.flexbox.FlexboxLayout;
import com.oplus.securitypermission.R;
import com.valberen.securitypermission.common.base.BaseActivity;

import animation.EaseInterpolator;

import app.util.ScreenUtils;

/**
 * Row with two cards. The click listener gets position 0 for the first card and 1 for the second.
 */
public class RecommendMorePreference extends COUIPreference {

    private OnMoreClickListener listener;
    private TextView titleView;
    private COUICardView firstCard;
    private COUICardView secondCard;
    private Context context;

    /**
     * Callback interface for card click events.
     */
    public interface OnMoreClickListener {

        /**
         * Called when a card is clicked.
         *
         * @param position index of the clicked card
         */
        void onMoreClick(int position);
    }

    private void startEnterAnimation(View card) {
        if (card != null) {
            AnimationSet cardAnim = new AnimationSet(getContext(), null);
            TranslateAnimation translate = new TranslateAnimation(0.0F, 0.0F, 76.0F, 0.0F);
            translate.setFillEnabled(true);
            translate.setFillAfter(true);
            AlphaAnimation alpha = new AlphaAnimation(0.0F, 1.0F);
            alpha.setFillEnabled(true);
            alpha.setFillAfter(true);
            cardAnim.addAnimation(translate);
            cardAnim.addAnimation(alpha);
            cardAnim.setInterpolator(new EaseInterpolator());
            cardAnim.setDuration(400L);
            // Both cards share the same 200 ms offset, so they enter together after the title
            // starts fading in.
            cardAnim.setStartOffset(200L);
            card.startAnimation(cardAnim);
        }
    }

    /**
     * context must be a BaseActivity for the cast to work. Each call adds another observer.
     */
    public void observeScreenSize() {
        ResponsiveUIConfig.getDefault(context).getUiScreenSize().observe((BaseActivity) context, screenSize -> onScreenSizeChanged(screenSize));
    }

    private void onScreenSizeChanged(UIScreenSize uiScreenSize) {
        int screenSize = ScreenUtils.dpToPx(uiScreenSize.getWidthDp());
        ResponsiveUIModel responsiveUIModel = new ResponsiveUIModel(getContext(), screenSize, 0).chooseMargin(MarginType.MARGIN_LARGE);
        // Only expanded-width windows resize the cards, each to 4 grid columns. Other sizes keep
        // their layout widths.
        if (responsiveUIModel.windowSizeClass().getWindowWidthSizeClass().equals(WindowWidthSizeClass.Expanded)) {
            FlexboxLayout.LayoutParams layoutParams1 = (FlexboxLayout.LayoutParams) firstCard.getLayoutParams();

            FlexboxLayout.LayoutParams layoutParams2 = (FlexboxLayout.LayoutParams) secondCard.getLayoutParams();
            int itemWidth = responsiveUIModel.calculateGridWidth(4);
            // This clears the second card's top margin so the two cards can sit side by side.
            layoutParams2.topMargin = ScreenUtils.dpToPx(0);
            layoutParams1.width = itemWidth;
            layoutParams2.width = itemWidth;
        }
    }

    private void onFirstCardClick(View v) {
        if (listener != null) {
            listener.onMoreClick(0);
        }
    }

    private void onSecondCardClick(View v) {
        if (listener != null) {
            listener.onMoreClick(1);
        }
    }

    private void fadeInView(View view) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            AlphaAnimation alphaAnim = new AlphaAnimation(0.0F, 1.0F);
            alphaAnim.setDuration(300L);
            alphaAnim.setFillAfter(true);
            alphaAnim.setFillEnabled(true);
            alphaAnim.setStartOffset(200L);
            alphaAnim.setInterpolator(new EaseInterpolator());
            view.startAnimation(alphaAnim);
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        titleView = (TextView) holder.findViewById(R.id.title);
        firstCard = (COUICardView) holder.findViewById(R.id.card_first);
        secondCard = (COUICardView) holder.findViewById(R.id.card_second);

        // Runs on every bind, so the observers and animations repeat whenever the row is rebound.
        observeScreenSize();
        fadeInView(titleView);
        startEnterAnimation(firstCard);
        startEnterAnimation(secondCard);

        if (firstCard != null) {
            firstCard.setOnClickListener(view -> onFirstCardClick(view));
        }

        if (secondCard != null) {
            secondCard.setOnClickListener(view -> onSecondCardClick(view));
        }
    }

    protected RecommendMorePreference(Context context) {
        super(context);
    }
}

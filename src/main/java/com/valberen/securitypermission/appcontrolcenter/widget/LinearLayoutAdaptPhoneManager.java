/*
 * Lets a percent-width linear layout follow split-screen state. The percent indent is switched
 * when the view attaches and on every configuration change. Each measure in split-screen puts back
 * the padding captured at construction.
 */
package com.valberen.securitypermission.appcontrolcenter.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;

import com.coui.appcompat.grid.COUIPercentWidthLinearLayout;

import app.util.ScreenUtils;

/**
 * A percent-width LinearLayout that turns off the percent indent in split-screen
 * and keeps its original start and end padding there.
 */
public class LinearLayoutAdaptPhoneManager extends COUIPercentWidthLinearLayout {

    /**
     * Taken once in the three-argument constructor, which both other constructors reach, so later
     * padding changes never update these values.
     */
    private int startPadding = 0;
    private int endPadding = 0;

    public LinearLayoutAdaptPhoneManager(Context context) {
        this(context, null);
    }

    public LinearLayoutAdaptPhoneManager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LinearLayoutAdaptPhoneManager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        startPadding = getPaddingStart();
        endPadding = getPaddingEnd();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The indent is on only outside split-screen, and it is evaluated again in
        // onConfigurationChanged so that it follows the view's later state.
        setPercentIndentEnabled(!ScreenUtils.isInSplitScreen(getContext()));
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setPercentIndentEnabled(!ScreenUtils.isInSplitScreen(getContext()));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (ScreenUtils.isInSplitScreen(getContext())) {
            // Runs after the base measure, so the padding set here is seen by the next measure
            // rather than this one.
            setPadding(startPadding, getPaddingTop(), endPadding, getPaddingBottom());
        }
    }
}

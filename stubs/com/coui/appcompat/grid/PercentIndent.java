// Part of the COUI grid stand-ins: the start/end indent that keeps a percent-width layout's content on the middle grid columns of a wide window (6 of 8 columns from 600dp, 8 of 12 from 840dp).
package com.coui.appcompat.grid;

import android.view.View;

final class PercentIndent {
    private final View view;
    private final int startPadding;
    private final int endPadding;
    boolean enabled = true;
    boolean parentChildHierarchy;

    PercentIndent(View view) {
        this.view = view;
        this.startPadding = view.getPaddingStart();
        this.endPadding = view.getPaddingEnd();
    }

    /** Sets the padding for the width of this measure pass; call before measuring. */
    void apply(int widthMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        float widthDp = width / view.getResources().getDisplayMetrics().density;
        int indent = 0;
        if (enabled && !parentChildHierarchy && widthDp >= 600) {
            float fraction = widthDp >= 840 ? 8f / 12 : 6f / 8;
            indent = Math.round(width * (1 - fraction) / 2);
        }
        if (view.getPaddingStart() != startPadding + indent || view.getPaddingEnd() != endPadding + indent) {
            view.setPaddingRelative(startPadding + indent, view.getPaddingTop(), endPadding + indent, view.getPaddingBottom());
        }
    }
}

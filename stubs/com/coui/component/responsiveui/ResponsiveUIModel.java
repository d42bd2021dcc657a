// Stand-in for the COUI responsive-UI library's ResponsiveUIModel: the layout grid (columns, margins, gutters) of a window width.
package com.coui.component.responsiveui;

import android.content.Context;
import com.coui.component.responsiveui.layoutgrid.MarginType;
import com.coui.component.responsiveui.window.WindowSizeClass;
import com.coui.component.responsiveui.window.WindowWidthSizeClass;

public class ResponsiveUIModel {
    private static final int GUTTER_DP = 16;

    private final float density;
    private final int widthPx;
    private final WindowWidthSizeClass widthClass;
    private MarginType marginType = MarginType.MARGIN_SMALL;

    public ResponsiveUIModel(Context context, int widthPx, int heightPx) {
        this.density = context.getResources().getDisplayMetrics().density;
        this.widthPx = widthPx;
        this.widthClass = WindowWidthSizeClass.fromWidthDp(widthPx / density);
    }

    public ResponsiveUIModel chooseMargin(MarginType type) {
        this.marginType = type;
        return this;
    }

    public WindowSizeClass windowSizeClass() {
        return new WindowSizeClass(widthClass);
    }

    /** Width in px of the given number of grid columns with the gutters between them. */
    public int calculateGridWidth(int columns) {
        int total = widthClass == WindowWidthSizeClass.Compact ? 4 : widthClass == WindowWidthSizeClass.Medium ? 8 : 12;
        float gutter = GUTTER_DP * density;
        float column = (widthPx - 2 * marginType.marginDp * density - (total - 1) * gutter) / total;
        int n = Math.min(columns, total);
        return Math.round(n * column + (n - 1) * gutter);
    }
}

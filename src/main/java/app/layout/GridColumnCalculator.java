/*
 * Computes the pixel width spanned by curColNum of totalColNum grid columns: it removes both side
 * margins and every inter-column gap from the available width, scales the even per-column share by
 * the span, then adds back the gaps inside the span.
 */
package app.layout;

import android.content.Context;

import com.support.appcompat.R;

@Deprecated
public class GridColumnCalculator {

    @Deprecated
    public static float computeColumnWidth(float availableWidth, int curColNum, int totalColNum, int currentWidthBreakPoints,
                                    Context context) {
        // A span of zero or less, or one wider than the grid, falls back to the full available
        // width.
        if (curColNum <= 0 || curColNum > totalColNum) {
            return availableWidth;
        }
        // Breakpoints 1 and 2 count as card mode, which also adds both side margins to the result;
        // only breakpoint 2 reads the card margin dimension.
        boolean isCardMode =
                (currentWidthBreakPoints >= 1) && (currentWidthBreakPoints <= 2);
        int margin; //记边距
        if (currentWidthBreakPoints == 2) {
            margin = context.getResources()
                    .getDimensionPixelOffset(R.dimen.grid_guide_column_card_margin_start);
        } else {
            margin = context.getResources()
                    .getDimensionPixelOffset(R.dimen.grid_guide_column_default_margin_start);
        }
        int totalMargin = margin * 2;

        float remainWidth = availableWidth - totalMargin;
        int totalGap = context.getResources()
                .getDimensionPixelOffset(R.dimen.grid_guide_column_gap) * (totalColNum - 1);

        float unitWidth = (remainWidth - totalGap) / totalColNum * curColNum;
        int totalUnitGap = context.getResources()
                .getDimensionPixelOffset(R.dimen.grid_guide_column_gap) * Math.max(
                curColNum - 1, 0);
        // Example with margin 24, gap 16, width 1000, span 2 of 4, breakpoint 0: (952 - 48) / 4 *
        // 2 = 452, plus 16 for one inner gap gives 468; in card mode 48 more gives 516.
        return unitWidth + totalUnitGap + (isCardMode ? totalMargin : 0);
    }
}

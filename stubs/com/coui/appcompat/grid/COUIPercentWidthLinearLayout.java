// Stand-in for the COUI library's COUIPercentWidthLinearLayout: a LinearLayout that, in a wide window, indents its content onto the middle grid columns.
package com.coui.appcompat.grid;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class COUIPercentWidthLinearLayout extends LinearLayout {
    private final PercentIndent indent;

    public COUIPercentWidthLinearLayout(Context context) {
        this(context, null);
    }

    public COUIPercentWidthLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public COUIPercentWidthLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        indent = new PercentIndent(this);
    }

    public void setPercentIndentEnabled(boolean enabled) {
        indent.enabled = enabled;
        requestLayout();
    }

    /** Marks the layout as the child pane of a parent-child (split) screen, which keeps its full width. */
    public void setIsParentChildHierarchy(boolean parentChild) {
        indent.parentChildHierarchy = parentChild;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        indent.apply(widthMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

// Stand-in for the COUI library's COUIPercentWidthRelativeLayout: a RelativeLayout that, in a wide window, indents its content onto the middle grid columns.
package com.coui.appcompat.grid;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class COUIPercentWidthRelativeLayout extends RelativeLayout {
    private final PercentIndent indent;

    public COUIPercentWidthRelativeLayout(Context context) {
        this(context, null);
    }

    public COUIPercentWidthRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public COUIPercentWidthRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        indent = new PercentIndent(this);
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

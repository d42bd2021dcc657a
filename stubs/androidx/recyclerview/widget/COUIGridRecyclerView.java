// Stand-in for the COUI library's COUIGridRecyclerView (placed in androidx.recyclerview.widget): a grid whose column count follows its width and a minimum child width.
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;

public class COUIGridRecyclerView extends COUIRecyclerView {
    private int childMinWidth;

    public COUIGridRecyclerView(Context context) {
        super(context);
    }

    public COUIGridRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public COUIGridRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setChildMinWidth(int width) {
        if (childMinWidth != width) {
            childMinWidth = width;
            requestLayout();
        }
    }

    /** A grid layout manager with as many columns as children of the minimum width fit across the list. */
    public class COUIGridLayoutManager extends GridLayoutManager {
        public COUIGridLayoutManager(Context context) {
            super(context, 1);
        }

        @Override
        public void onLayoutChildren(Recycler recycler, State state) {
            int space = getWidth() - getPaddingLeft() - getPaddingRight();
            if (childMinWidth > 0 && space > 0) {
                setSpanCount(Math.max(1, space / childMinWidth));
            }
            super.onLayoutChildren(recycler, state);
        }
    }
}

/*
 * A vertical LinearLayoutManager whose smooth scrolls bring the target item's top edge to the top
 * of the list, shifted by extraOffset. smoothScrollToPosition builds an inner scroller bound to
 * this manager. That scroller takes its direction from the manager's
 * computeScrollVectorForPosition and replaces the distance calculation so the item is aligned to
 * the start.
 */
package com.valberen.lockscreenintercept.utils;

import android.content.Context;
import android.graphics.PointF;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class LinearLayoutManagerWithSmoothScroller extends LinearLayoutManager {
    /**
     * Pixels added to the start-aligned scroll distance; at 0 the item's start lands exactly on
     * the list's start.
     */
    private int extraOffset = 0;

    public LinearLayoutManagerWithSmoothScroller(Context context) {
        // Orientation 1 is LinearLayoutManager.VERTICAL, and false keeps items in normal,
        // non-reversed order.
        super(context, 1, false);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        RecyclerView.SmoothScroller smoothScroller = new LinearLayoutManagerWithSmoothScroller.OffsetSmoothScroller(recyclerView.getContext());
        smoothScroller.setTargetPosition(position + 0);
        this.startSmoothScroll(smoothScroller);
    }


    private class OffsetSmoothScroller extends LinearSmoothScroller {
        public OffsetSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            return LinearLayoutManagerWithSmoothScroller.this.computeScrollVectorForPosition(targetPosition);
        }

        // When snapping to start, align the item start to the box start plus extraOffset
        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
            // A snapPreference of -1 is SNAP_TO_START; for example viewStart 300, boxStart 0 and
            // offset 0 give -300, which moves the item up by 300 pixels.
            return snapPreference == -1 ? boxStart - viewStart + LinearLayoutManagerWithSmoothScroller.this.extraOffset : super.calculateDtToFit(viewStart, viewEnd, boxStart, boxEnd, snapPreference);
        }

        @Override
        protected int getVerticalSnapPreference() {
            // Forcing start snapping means every vertical scroll takes the offset branch of
            // calculateDtToFit.
            return -1;
        }
    }
}

package app.permission4;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Lookups of laid-out rows in a RecyclerView.
 */
public class RecyclerViewUtils {

    /**
     * The adapter position of the last row shown, or RecyclerView.NO_POSITION when none is shown
     * or the layout manager is not a LinearLayoutManager.
     */
    public static int findVisiblePosition(RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }
        return RecyclerView.NO_POSITION;
    }

    /** The laid-out view of the row at the adapter position, or null when it has none. */
    public static View findViewAtPosition(RecyclerView recyclerView, int position) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager == null || position == RecyclerView.NO_POSITION) {
            return null;
        }
        return layoutManager.findViewByPosition(position);
    }
}

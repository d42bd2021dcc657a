package app.ui;

import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Rebinds the rows of a ListView or a RecyclerView from their adapter.
 */
public class ListHelper {
    private ListView listView;
    private RecyclerView recyclerView;

    public ListHelper(ListView listView) {
        this.listView = listView;
    }

    public ListHelper(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    /** Rows are bound again from the adapter's current data; a list without an adapter is left alone. */
    public void refresh() {
        if (listView != null) {
            listView.invalidateViews();
        } else if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }
}

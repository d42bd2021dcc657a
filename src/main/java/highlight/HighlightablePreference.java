package highlight;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A preference whose row can be found and flashed after a settings-search jump.
 */
public interface HighlightablePreference {

    String getKey();

    /** The holder the row is bound to now, or null while the row is not bound. */
    RecyclerView.ViewHolder getViewHolder();
}

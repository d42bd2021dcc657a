/*
 * Generic BaseAdapter holding a context and item list for subclasses: it reports no rows and no
 * views itself, getItem indexes the list directly and item ids are positions.
 */
package recordlist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class ListBaseAdapter<T> extends BaseAdapter {

    protected Context context;
    protected List<T> items;

    public ListBaseAdapter(Context context, List<T> items){
        this.context = context;
        this.items = items;
    }

    /**
     * Only swaps the reference; callers must notify observers themselves.
     */
    public void setData(List<T> items){
        this.items = items;
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }
}

/*
 * Callback for an action on a view, identified by an id and an action code.
 */
package recordlist;

import android.view.View;

public interface ItemClickListener {
    public void onViewAction(View view, int id, int action);
}

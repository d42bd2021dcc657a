package app.list;

import listitem.ListItemHandler;

/**
 * Holds the owner that list item events are forwarded to.
 */
public final class ListenerAdapter implements ListItemHandler.ItemListener {
   public final AppListOwner target;

   public ListenerAdapter(AppListOwner target) {
      this.target = target;
   }
}

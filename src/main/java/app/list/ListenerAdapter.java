package app.list;

import app.jaltalor.AutoRevokeManager;

/**
 * Holds the owner that list item events are forwarded to.
 */
public final class ListenerAdapter implements AutoRevokeManager.ItemListener {
   public final AppListOwner target;

   public ListenerAdapter(AppListOwner target) {
      this.target = target;
   }
}

package app.list;

import app.jaltalor.AutoRevokeManager;

/**
 * Holds the owner that list item events are forwarded to: a change in the set of installed
 * packages reloads the permissions of the apps on the page.
 */
public final class ListenerAdapter implements AutoRevokeManager.ItemListener {
   public final AppPageFragment target;

   public ListenerAdapter(AppPageFragment target) {
      this.target = target;
   }

   @Override
   public void onDataChanged() {
      target.reloadPermissions();
   }
}

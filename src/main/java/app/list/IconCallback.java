/*
 * Receives each app item once its real icon has been set.
 */
package app.list;

public interface IconCallback {
   void onIconLoaded(AppInfoItem item);
}

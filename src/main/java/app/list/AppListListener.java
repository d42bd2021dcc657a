/*
 * Receives notice that an app list load began, then the loaded list.
 */
package app.list;

import java.util.ArrayList;

public interface AppListListener {
   void onLoadStart();
   void onAppsLoaded(ArrayList<AppInfoItem>list);
}

/*
 * Process-wide singleton that reads and writes a package's READ_CLIPBOARD app-op mode through
 * AppOpsManager and holds a map of per-permission counts. queryCount returns 0 for every input and
 * setCount has an empty body, so the counts map changes only through the map that getCounts
 * returns.
 */
package app.permission4;

import android.app.AppOpsManager;
import android.content.Context;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import permission.control.PackageInfoUtils;

public class PermissionCache {

  /**
   * volatile, so a thread that sees a non-null instance in the unlocked check also sees it fully
   * constructed.
   */
  private static volatile PermissionCache instance;

  private HashMap<String, Integer> counts = new HashMap<>();

  private CopyOnWriteArrayList<Object> listeners = new CopyOnWriteArrayList<>();

  public static PermissionCache getInstance() {
    if (instance == null) {
      synchronized (PermissionCache.class) {
        if (instance == null) {
          instance = new PermissionCache();
        }
      }
    }
    return instance;
  }

  public int queryCount(Context context, String permission, int initValueIfAbsent) {
    return 0;
  }

  /**
   * Returns the internal map itself, so a caller's changes alter the cache.
   */
  public HashMap<String, Integer> getCounts(Context context) {
    return counts;
  }

  public void setCount(Context context, String permission, int count) {}

  /**
   * The app's clipboard-read mode: the app-op mode of READ_CLIPBOARD for the package under uid.
   */
  public int getMode(Context context, String packageName, int uid) {
    return context.getSystemService(AppOpsManager.class)
        .unsafeCheckOpRaw(AppOpsManager.OPSTR_READ_CLIPBOARD, uid, packageName);
  }

  /**
   * Sets the app's clipboard-read mode (an app-op mode) for the package.
   */
  public void setMode(Context context, String packageName, int mode) {
    // AppOpsManager.setMode needs a uid, so it is looked up from the package name here; getMode
    // instead takes the uid from the caller.
    int uid = PackageInfoUtils.getUid(context, packageName);
    context.getSystemService(AppOpsManager.class)
        .setMode(AppOpsManager.OPSTR_READ_CLIPBOARD, uid, packageName, mode);
  }

}

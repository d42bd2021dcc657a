/*
 * Keeps a static map of per-package intercept modes loaded through InterceptList, guarded by LOCK.
 * Every state or membership query reloads the map first, so each lookup sees fresh data. While
 * reloading, entries marked with code 701 are dropped. Also checks a fixed package skip set
 * against the LOCK_SCREEN permission group, and reads the display app count from AppSizeDbHelper.
 */
package com.oplus.lockscreen;

import android.content.Context;
import android.util.Slog;

import app.permission.data.AppPermissionGroup;
import lockscreen.AppSizeDbHelper;
import lockscreen.InterceptList;
import lockscreen.InterceptLog;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LockScreenInterceptUtils {
  public static final String LIST_SIZE = "LockScreenAppSize";
  private static final String TAG = "LockScreenInterceptUtils";
  private static final int PKG_FORCESKIP_CODE = 701;
  /**
   * Rebuilt on every query by getPackageConfigList and only read or written while LOCK is held.
   */
  private static final HashMap<String, Integer> sPackageConfigList = new HashMap();
  private static final int USER_ALLOW = 1;
  private static final int DEFAULT_ALLOW = 0;
  private static final int USER_REFUSE = 2;
  private static final Object LOCK = new Object();
  /**
   * Set.of builds an immutable set, so this skip set cannot change at runtime.
   */
  private static final Set<String> SKIP_FOR_REJECT_ALL = Set.of("com.tencent.mm");

  public LockScreenInterceptUtils() {
  }

  /**
   * Example: true maps to 1 and false maps to 2.
   */
  public static int convertToState(boolean allow) {
    byte state;
    if (allow) {
      state = USER_ALLOW;
    } else {
      state = USER_REFUSE;
    }

    return state;
  }

  /**
   * Trace: a null context, an empty map or an absent or null pkg returns 1. A stored value of 1 or
   * 0 returns 0. A stored value of 2 keeps the initial 1.
   */
  public static int getLockScreenAppState(Context context, String pkg) {
    int state = 1;
    // The lock spans the reload and the lookup, so callers never read a half-rebuilt map; because
    // Java monitors are reentrant, the nested lock in getPackageConfigList does not block.
    synchronized (LOCK) {
      if (context == null) {
        return state;
      } else {
        getPackageConfigList(context);
        if (sPackageConfigList != null && sPackageConfigList.size() != 0) {
          if (pkg == null || !sPackageConfigList.containsKey(pkg)) {
            return 1;
          }

          Integer value = sPackageConfigList.get(pkg);
          if (value != null) {
            int valueInt = Integer.valueOf(value);
            if (valueInt == 1 || valueInt == DEFAULT_ALLOW ||
                    valueInt == PKG_FORCESKIP_CODE) {
              state = DEFAULT_ALLOW;
            }
          }
          return state;
        }

        return USER_ALLOW;
      }
    }
  }

  public static void clearLockScreenConfigList() {
    synchronized (LOCK) {
      sPackageConfigList.clear();
    }

  }

  /**
   * Returns 0 for a null context; otherwise it returns whatever count the database helper reports.
   */
  public static int getLockScreenDisplayAppNum(Context context) {
    if (context == null) {
      InterceptLog.warnTagged("LockScreenInterceptUtils", "getLockScreenDisplayAppNum: context null");
      return 0;
    } else {
      AppSizeDbHelper helper = AppSizeDbHelper.getInstance(context);
      int size = helper.getAppSize();
      InterceptLog.debugTagged("LockScreenInterceptUtils", "getLockScreenDisplayAppNum: size = " + size);
      return size;
    }
  }

  /**
   * Clearing first means a failed load leaves the map empty, or only partly filled if the failure
   * happens mid-copy. The exception's message is logged and not rethrown.
   */
  private static void getPackageConfigList(Context context) {
    synchronized (LOCK) {
      try {
        sPackageConfigList.clear();
        Hashtable<String, Integer> tmpPackageConfigList = InterceptList.loadInterceptModes(context);
        // Iteration runs over this copy rather than over the table returned by loadInterceptModes.
        tmpPackageConfigList = new Hashtable<>(tmpPackageConfigList);
        Iterator<Map.Entry<String, Integer>> iterator = tmpPackageConfigList.entrySet().iterator();

        while (iterator.hasNext()) {
          Map.Entry<String, Integer> value = iterator.next();
          // force-skipped packages are left out of the config list
          if (PKG_FORCESKIP_CODE != Integer.valueOf(value.getValue())) {
            sPackageConfigList.put(value.getKey(), value.getValue());
          }
        }

      } catch (Exception e) {
        Slog.e("LockScreenInterceptUtils", e.getMessage());
      }
    }
  }

  /**
   * The group check comes first and short-circuits, so groups is only streamed for the LOCK_SCREEN
   * group. An empty list yields true, because allMatch over no elements is true.
   */
  public static boolean hasRejectAllExceptSkip(String group, List<AppPermissionGroup> groups) {
    return
            "android.permission-group.LOCK_SCREEN".equals(group) &&
                    groups.stream().allMatch(g -> SKIP_FOR_REJECT_ALL.contains(g.packageName));
  }

  /**
   * Reloads before checking, so a package stored with code 701 reports false.
   */
  public static boolean isInPackageConfigList(Context context, String pkg) {
    synchronized (LOCK) {
      getPackageConfigList(context);
      return sPackageConfigList.containsKey(pkg);
    }
  }

  public static boolean isPkgInSkipRejectAll(String pkg) {
    return SKIP_FOR_REJECT_ALL.contains(pkg);
  }
}

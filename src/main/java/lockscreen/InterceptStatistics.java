/*
 * Keeps a de-duplicated list of package names and reports lock screen setting changes to the
 * analytics service. Each report carries the package name, the enabled state as "1" or "0" and the
 * reason code as a decimal string.
 */
package lockscreen;

import android.content.Context;
import android.os.SystemProperties;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import analytics.Analytics;

public class InterceptStatistics {

  private static final boolean debug = SystemProperties.getBoolean("persist.sys.assert.panic", false);

  private static List<String> recordedPackages = new ArrayList<>();

  /**
   * contains is a linear scan, so each call costs time in proportion to the packages already
   * recorded.
   */
  public static void recordPackage(String packageName) {
    if (!recordedPackages.contains(packageName)) {
      recordedPackages.add(packageName);
    }
  }

  public static void reportSettingChanged(Context context, String packageName, boolean enable, int reason) {
    Map<String, String> dataMap = new HashMap<>();
    dataMap.put("pkg_name", packageName);
    if (enable) {
      dataMap.put("status", "1");
    } else {
      dataMap.put("status", "0");
    }
    dataMap.put("reason", "" + reason);

    Log.d("LockScreenInterceptStatistic", "onAppLockScreenSettingChaned, eventID: lock_screen_settings" + ",logMap: " + dataMap);
    // The same map that was just logged is sent with fixed event identifiers.
    Analytics.reportEvent(context, "20092","20092001","lock_screen_settings",dataMap);
  }
}

/*
 * Decides whether a package is exempt, either by checking it against two registry whitelists and
 * two hard-coded lists or by the system flag of its installed ApplicationInfo. isSystemFriendlyApp
 * resolves a name to PackageInfo and passes it to isSystemOrWhitelisted, which falls back to
 * isWhitelisted for non-system apps.
 */
package lockscreen;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

import app.whitelist2.LockScreenAppRegistry;

public class InterceptWhitelist {

  private static final List<String> testPackages = Arrays.asList(
      "com.oplus.qetest",
      "com.oplus.qemonitor"
  );

  private static final List<String> gamePackages = Arrays.asList(
      "com.oplus.games"
  );

  /**
   * The checks short-circuit in order, so the registry lists are read first; a null or empty name
   * returns false without reading them.
   */
  public static boolean isWhitelisted(Context context, String packageName) {
    if (TextUtils.isEmpty(packageName)) {
      return false;
    } else {
      return LockScreenAppRegistry.getFileWhiteList(context).contains(packageName) || LockScreenAppRegistry.getGlobalWhiteList(context).contains(packageName)
              || testPackages.contains(packageName) || gamePackages.contains(packageName);
    }
  }

  public static boolean isSystemOrWhitelisted(Context context, PackageInfo packageInfo) {
    if (context != null && packageInfo != null && packageInfo.applicationInfo != null) {
      ApplicationInfo applicationInfo = packageInfo.applicationInfo;
      // A set FLAG_SYSTEM bit is enough, and the whitelists are then not consulted.
      if ((applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0) {
        return true;
      } else {
        return isWhitelisted(context, packageInfo.packageName);
      }
    } else {
      return false;
    }
  }

  public static boolean isSystemFriendlyApp(Context context, String packageName) {
    if (context != null && packageName != null) {
      try {
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
          return false;
        } else {
          // An uninstalled package makes getPackageInfo throw NameNotFoundException, which the
          // catch turns into false like any other failure.
          PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
          return isSystemOrWhitelisted(context, packageInfo);
        }
      } catch (Exception e) {
        Log.e("LockScreenInterceptFileUtils", "isSystemFriendlyApp err:" + e);
        return false;
      }
    } else {
      return false;
    }
  }
}

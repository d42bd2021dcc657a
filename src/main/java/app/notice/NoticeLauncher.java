/*
 * Static launch helpers: startActivitySafely has an empty body, and isSupported returns false for
 * every input.
 */
package app.notice;

import android.content.Context;
import android.content.Intent;

public class NoticeLauncher {

  public static void startActivitySafely(Context context, Intent intent) {}

  public static boolean isSupported(Context context, String packageName) {
    return false;
  }

}

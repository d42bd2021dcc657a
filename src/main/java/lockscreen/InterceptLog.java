/*
 * Thin wrappers over Slog that log every message under the "InterceptLockScreen" tag, and the
 * tagged variants append "." and the caller's tag. Only the untagged debug, error and warn drop
 * null or empty messages; the tagged ones pass any message through.
 */
package lockscreen;

import android.text.TextUtils;
import android.util.Slog;

public class InterceptLog {
  public static void debug(String msg) {
    if (TextUtils.isEmpty(msg))
      return;
    Slog.d("InterceptLockScreen", msg);
  }

  /**
   * Example: tag "LockScreenDBHelper" logs under "InterceptLockScreen.LockScreenDBHelper".
   */
  public static void debugTagged(String tag, String msg) {
    Slog.d("InterceptLockScreen." + tag, msg);
  }

  public static void error(String msg) {
    if (TextUtils.isEmpty(msg))
      return;
    Slog.e("InterceptLockScreen", msg);
  }

  public static void errorTagged(String tag, String msg) {
    Slog.e("InterceptLockScreen." + tag, msg);
  }

  public static void errorWithThrowable(String tag, String msg, Throwable t) {
    Slog.e("InterceptLockScreen." + tag, msg, t);
  }

  public static void info(String tag, String msg) {
    Slog.i("InterceptLockScreen." + tag, msg);
  }

  public static void verbose(String tag, String msg) {
    Slog.v("InterceptLockScreen." + tag, msg);
  }

  public static void warn(String msg) {
    if (TextUtils.isEmpty(msg))
      return;
    Slog.w("InterceptLockScreen", msg);
  }

  public static void warnTagged(String tag, String msg) {
    Slog.w("InterceptLockScreen." + tag, msg);
  }
}

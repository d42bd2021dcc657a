/*
 * Builds the table that maps package or activity names to integer intercept modes for the lock
 * screen. loadInterceptModes assembles it under one lock in a fixed order. Defaults parsed from a
 * system XML config come first and are cached in defaultModes until clearDefaultModes. Next the
 * skip packages are forced to 0 and hard-coded 701 entries are added, and a snapshot goes to
 * resultModes. Per-user XML entries are applied last and override everything before them.
 * Listeners hear onConfigChanged whenever a default parse yields entries, and because all tables
 * are static every instance shares them.
 */
package lockscreen;

import android.content.Context;
import android.text.TextUtils;
import android.util.Slog;
import android.util.Xml;

import com.oplus.settings.OplusSettings;

import pritenix.FeatureFlags;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class InterceptList {
  /**
   * Working table rebuilt by every loadInterceptModes call; callers get a copy of it.
   */
  private static final Hashtable<String, Integer> interceptModes = new Hashtable<>();
  /**
   * Snapshot of interceptModes taken just before the user config is applied, so it never holds
   * user entries.
   */
  private static final Hashtable<String, Integer> resultModes = new Hashtable<>();
  /**
   * Parsed defaults cached across loads; only an empty table triggers a new parse.
   */
  private static final Hashtable<String, Integer> defaultModes = new Hashtable<>();

  private static final Object lock = new Object();

  private static final List<InterceptListener> listeners = new ArrayList<>();

  /**
   * Package names forced to mode 0 on every load; mutable because addDefaultSkipApps appends to
   * it.
   */
  private static List<String> skipPackages = new ArrayList<>(
          Arrays.asList("com.yuesuoping", "com.tencent.mobileqq", "com.tencent.mm", "com.android.calculator2",
                  "com.toprand.r11s", "com.toprand.voyager","com.ademo.one.oplus","com.ademo.two.oplus",
                  "com.rdemo.one.oplus","com.rdemo.two.oplus","com.hunk.screen.ui","com.tencent.mobileqqi",
                  "com.kugou.android","cn.kuwo.player","fm.xiami.main","com.oplus.games","com.netease.cloudmusic",
                  "com.oplus.melody","cmccwm.mobilemusic","com.tencent.qqmusic"));

  private Context context;

  /**
   * Listeners registered through any instance go into the same static list.
   */
  public InterceptList(Context context) {
    this.context = context;
  }

  public void addListener(InterceptListener l) {
    synchronized (listeners) {
      listeners.add(l);
    }
  }

  public void removeListener(InterceptListener l) {
    synchronized (listeners) {
      listeners.remove(l);
    }
  }

  /**
   * Ignores duplicates, so repeated loads do not grow the list; a null list or empty name only
   * logs a warning.
   */
  private static void addIfAbsent(List<String> list, String name) {
    if (list != null && !TextUtils.isEmpty(name)) {
      if (!list.contains(name)) {
        list.add(name);
      }
    } else {
      InterceptLog.warnTagged("LockScreenInterceptList", "Fail to add string = " + name);
    }
  }

  /**
   * Adds one more skip package; a null context skips the addition even though the context is not
   * otherwise read.
   */
  private static void addDefaultSkipApps(Context context) {
    if (context != null && skipPackages != null) {
      addIfAbsent(skipPackages, "com.tencent.tmgp.sgame");
    } else {
      InterceptLog.warn("mContext or sSkipApp is null, not add sSkipApp");
    }
  }

  public static void clearDefaultModes() {
    synchronized (lock) {
      defaultModes.clear();
    }
  }

  /**
   * Example: a package the defaults mark 801 that is also in the skip list ends as 0, and a
   * built-in package ends as 701 whatever came before. A user entry of 803 for either ends as 803
   * in the returned table, while resultModes keeps the earlier value.
   */
  public static Hashtable<String, Integer> loadInterceptModes(Context context) {
    synchronized (lock) {
      interceptModes.clear();
      resultModes.clear();
      if (defaultModes.size() == 0)
        loadDefaultConfig(context);
      interceptModes.putAll(defaultModes);

      addDefaultSkipApps(context);
      applySkipPackages();
      addBuiltinEntries(context);
      resultModes.putAll(interceptModes);
      loadUserConfig(context);
      return new Hashtable<>(interceptModes);
    }
  }

  /**
   * Returns the live table, not a copy, so later loads change what the caller holds.
   */
  public static Hashtable<String, Integer> getResultModes() {
    synchronized (lock) {
      return resultModes;
    }
  }

  /**
   * The tag name picks the mode and the "att" attribute gives the key; unlisted tags are ignored.
   * A tag lacking "att" makes Hashtable.put throw on the null key, which ends the parse in the
   * caller's catch.
   */
  private static void parseDefaultEntry(String name, XmlPullParser parser) {
    String appName = parser.getAttributeValue(null, "att");
    switch (name) {
      case "skip":
        defaultModes.put(appName, 0);
        break;
      case "pkg_Finish":
        defaultModes.put(appName, 801);
        break;
      case "pkg_Flag":
        defaultModes.put(appName, 802);
        break;
      case "pkg_MoveToBack":
        defaultModes.put(appName, 803);
        break;
      case "pkg_killPro":
        defaultModes.put(appName, 804);
        break;
      case "activity_Finish":
        defaultModes.put(appName, 901);
        break;
      case "activity_Flag":
        defaultModes.put(appName, 902);
        break;
      case "activity_MoveToBack":
        defaultModes.put(appName, 903);
        break;
      case "activity_killPro":
        defaultModes.put(appName, 904);
        break;
      case "pkg_forceSkip":
        defaultModes.put(appName, 701);
        break;
    }
  }

  /**
   * A read failure leaves defaultModes empty, so the next load tries the parse again.
   */
  private static void loadDefaultConfig(Context context) {
    InputStream stream = null;
    try {
      stream = OplusSettings.readConfig(context, "config/sys_wms_intercept_window.xml", 0);
    } catch (Exception e) {
      Slog.w("LockScreenInterceptList", "Got execption read OPLUS_INTERCEPT_CONFIG", e);
    }
    if (stream != null) {
      XmlPullParser parser = Xml.newPullParser();
      try {
        parser.setInput(stream, null);
        for (int eventType = parser.getEventType();
             eventType != XmlPullParser.END_DOCUMENT;
             eventType = parser.next()) {
          if (eventType == XmlPullParser.START_TAG)
            parseDefaultEntry(parser.getName(), parser);
        }
        // Listeners are notified only when the parse produced entries, and while
        // loadInterceptModes still holds lock.
        if (defaultModes.size() != 0) {
          synchronized (listeners) {
            listeners.forEach(InterceptListener::onConfigChanged);
          }
        }
      } catch (Exception e) {
        Slog.w("LockScreenInterceptList", "Got execption parsing OPLUS_INTERCEPT_CONFIG", e);
      } finally {
        // The parser is closed only if it implements Closeable; otherwise the cast throws and the
        // exception is printed.
        try {
          ((Closeable) parser).close();
        } catch (Exception e) {
          e.printStackTrace();
        }
        try {
          stream.close();
        } catch (IOException ioException) {
          ioException.printStackTrace();
        }
      }
    }
  }

  /**
   * Only "package" tags count, each giving a key in "att" and a decimal mode in "value". A value
   * that fails Integer.parseInt ends the parse, and the entries read before it are kept.
   */
  private static void loadUserConfig(Context context) {
    InputStream stream;
    try {
      stream = OplusSettings.readConfig(context, "config/sys_wms_intercept_window_user.xml", 0);
    } catch (Exception e) {
      stream = null;
      Slog.w("LockScreenInterceptList", "Got execption read OPLUS_INTERCEPT_CONFIG_USER", e);
    }
    if (stream != null) {
      XmlPullParser parser = Xml.newPullParser();
      try {
        parser.setInput(stream, null);
        for (int eventType = parser.getEventType();
             eventType != XmlPullParser.END_DOCUMENT;
             eventType = parser.next()) {
          if (eventType == XmlPullParser.START_TAG && parser.getName().equals("package")) {
            String pkgName = parser.getAttributeValue(null, "att");
            String modeStr = parser.getAttributeValue(null, "value");
            if (interceptModes != null) {
              // With the feature flag on, this package stays at 701 whatever mode the user file
              // gives it.
              if ("com.oppo.daydreamvideo".equals(pkgName) && FeatureFlags.isDaydreamVideoSupported()) {
                interceptModes.put("com.oppo.daydreamvideo", 701);
              } else {
                interceptModes.put(pkgName, Integer.parseInt(modeStr));
              }
            }
          }
        }
      } catch (Exception e) {
        Slog.w("LockScreenInterceptList", "Got execption parsing OPLUS_INTERCEPT_CONFIG_USER", e);
      } finally {
        try {
          ((Closeable) parser).close();
        } catch (Exception e) {
          e.printStackTrace();
        }
        try {
          stream.close();
        } catch (IOException ioException) {
          ioException.printStackTrace();
        }
      }
    }
  }

  /**
   * Runs after applySkipPackages, so these 701 entries win over a skip entry for the same package.
   */
  private static void addBuiltinEntries(Context context) {
    interceptModes.put("com.coloros.note", 701);
    interceptModes.put("com.coloros.alarmclock", 701);
    interceptModes.put("com.finshell.wallet", 701);
    if (FeatureFlags.isDaydreamVideoSupported()) {
      interceptModes.put("com.oppo.daydreamvideo", 701);
    }
  }

  /**
   * Overwrites any default mode for these packages with 0.
   */
  private static void applySkipPackages() {
    for (int i = 0; i < skipPackages.size(); i++) {
      interceptModes.put(skipPackages.get(i), 0);
    }
  }

  public interface InterceptListener {
    void onConfigChanged();
  }
}

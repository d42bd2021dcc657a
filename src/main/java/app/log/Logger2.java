/*
 * Static logging facade over android.util.Log whose messages carry the tag "SP", or "SP." followed
 * by a caller tag. Debug and verbose output passes only while one shared flag, sLogSwitchOn, is
 * true, while info, warning and error output is written whenever the message is non-empty. The
 * flag starts from two system properties and the "SP" debug loggability. observeLogSwitch later
 * lets the "log_switch_type" system setting overwrite it at runtime. The short-named methods are
 * aliases that forward to the tagged or untagged core methods.
 */
package app.log;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

public class Logger2 {

    private static final String TAG = "SP";
    /**
     * Set from persist.sys.assert.panic in the static block and false until then.
     */
    private static boolean IS_QELOG_ON;
    private static boolean IS_QELOG_ON_MTK;
    // Whether to print all debug information
    private static boolean sDebugTagOn = Log.isLoggable(TAG, Log.DEBUG);

    // Whether to print all logs
    private static boolean sLogSwitchOn = IS_QELOG_ON || IS_QELOG_ON_MTK || sDebugTagOn;

    static {
         Log.i(TAG, "OplusLog, " + "IS_QELOG_ON" + " = " + IS_QELOG_ON
                + ", " +  "IS_QELOG_ON_MTK" + " = " + IS_QELOG_ON_MTK
                + ", " + "sDebugTagOn" + " = " + sDebugTagOn);
         // The system properties are read only after the line above
         IS_QELOG_ON = SystemProperties.getBoolean("persist.sys.assert.panic", false);
         IS_QELOG_ON_MTK = SystemProperties.getBoolean("persist.sys.assert.enable", false);
         // Recomputed here because the field initializer of sLogSwitchOn ran while both property
         // flags were still false. Without this line the switch would reflect only sDebugTagOn.
         sLogSwitchOn = IS_QELOG_ON || IS_QELOG_ON_MTK || sDebugTagOn;
    }

    static boolean isLogOn() {
        return sLogSwitchOn;
    }
    /**
     * Overwrites the combined flag outright, so a later setting change wins over the properties
     * and the debug tag. The settings observer uses it.
     */
    static void setLogOn(boolean logOn) { sLogSwitchOn = logOn; };

    public static void debug(String msg) {
        // TextUtils.isEmpty treats null and "" alike, so null messages are dropped instead of
        // reaching Log.
        if (sLogSwitchOn && !TextUtils.isEmpty(msg)) {
            Log.d(TAG, msg);
        }
    }



    public static void error(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            Log.e(TAG, msg);
        }
    }


    public static boolean isSwitchOn() {
        return sLogSwitchOn;
    }

    public static void observeLogSwitch(Context context) {
        Log.i(TAG , "log switch=" + sLogSwitchOn);
        try {
            Uri uri = Settings.System.getUriFor("log_switch_type");
            // Watches the setting and its descendant URIs, and each change re-reads it. Only the
            // exact string "1" turns logging on, while any other value or a missing setting turns
            // it off. Example: with the switch on from persist.sys.assert.panic, writing "0" stops
            // debug and verbose output until "1" is written.
            context.getContentResolver().registerContentObserver(uri, true, new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    String value = Settings.System.getString(context.getContentResolver(), "log_switch_type");
                    boolean logStatusNow = TextUtils.equals(value, "1");
                    // Logs only when the state actually flips, so repeated writes of the same
                    // value stay quiet.
                    if (Logger2.isLogOn() != logStatusNow) {
                        setLogOn(logStatusNow);
                        Log.i(TAG , "log switch changed, now is: " + Logger2.isLogOn());
                    }

                }
            });
        } catch (Exception e) {
            // A failed lookup or registration leaves the current switch value as it was.
            Logger2.errorWithTag(TAG , "can not get uri log_switch_type " + e.getMessage());
        }
    }

    public static void warn(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            Log.w(TAG, msg);
        }
    }

    public static void debugWithTag(String tag, String msg) {
        if (sLogSwitchOn && !TextUtils.isEmpty(msg)) {
            // The caller tag is appended to the fixed one, so tag "Net" logs under "SP.Net".
            Log.d(TAG + "." + tag, msg);
        }
    }

    public static void verboseWithTag(String tag, String msg) {
        if (sLogSwitchOn && !TextUtils.isEmpty(msg)) {
            Log.v(TAG + "." + tag, msg);
        }
    }

    public static void infoWithTag(String tag, String msg) {
        if (!TextUtils.isEmpty(msg)) {
            Log.i(TAG + "." + tag, msg);
        }
    }

    public static void warnWithTag(String tag, String msg) {
        if (!TextUtils.isEmpty(msg)) {
            Log.w(TAG + "." + tag, msg);
        }
    }

    /**
     * Passes the throwable to Log.w so its stack trace is printed. An empty message suppresses the
     * whole entry, trace included.
     */
    public static void warnWithTrace(String tag, String msg, Throwable e) {
        if (!TextUtils.isEmpty(msg)) {
            Log.w(TAG + "." + tag, msg, e);
        }
    }

    public static void errorWithTag(String tag, String msg) {
        if (!TextUtils.isEmpty(msg)) {
            Log.e(TAG + "." + tag, msg);
        }
    }

    /**
     * Forwards to debugWithTag, so like every debug-level method it is gated by the switch.
     */
    public static void debug(String tag, String msg) {
        debugWithTag(tag, msg);
    }

    public static void d(String tag, String msg) {
        debugWithTag(tag, msg);
    }

    public static void logMessage(String msg) {
        debug(msg);
    }

    public static void verbose(String msg) {
        if (sLogSwitchOn && !TextUtils.isEmpty(msg)) {
            Log.v(TAG, msg);
        }
    }

    public static void verbose(String tag, String msg) {
        verboseWithTag(tag, msg);
    }

    public static void info(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            Log.i(TAG, msg);
        }
    }

    public static void info(String tag, String msg) {
        infoWithTag(tag, msg);
    }

    public static void g(String tag, String msg) {
        infoWithTag(tag, msg);
    }

    public static void log(String msg) {
        info(msg);
    }

    public static void log(String tag, String msg) {
        infoWithTag(tag, msg);
    }

    public static void warn(String tag, String msg) {
        warnWithTag(tag, msg);
    }

    public static void warning(String tag, String msg) {
        warnWithTag(tag, msg);
    }

    public static void l(String tag, String msg) {
        warnWithTag(tag, msg);
    }

    public static void logFailure(String msg) {
        warn(msg);
    }

    public static void e(String msg) {
        error(msg);
    }

    public static void logError(String msg) {
        error(msg);
    }

    public static void error(String tag, String msg) {
        errorWithTag(tag, msg);
    }

    public static void f(String tag, String msg) {
        errorWithTag(tag, msg);
    }

    /**
     * Unlike error(tag, msg), this writes the throwable's stack trace with the message. It is not
     * gated by the switch.
     */
    public static void logError(String tag, String msg, Throwable e) {
        if (!TextUtils.isEmpty(msg)) {
            Log.e(TAG + "." + tag, msg, e);
        }
    }

}

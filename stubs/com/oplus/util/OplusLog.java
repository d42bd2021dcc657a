// Stand-in for the vendor framework's com.oplus.util.OplusLog, written to android.util.Log.
package com.oplus.util;

import android.util.Log;

public class OplusLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}

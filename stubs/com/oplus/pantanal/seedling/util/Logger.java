// Stand-in for the seedling card SDK's com.oplus.pantanal.seedling.util.Logger, written to android.util.Log.
package com.oplus.pantanal.seedling.util;

import android.util.Log;

public final class Logger {
    public static final Logger INSTANCE = new Logger();

    private Logger() {
    }

    public void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}

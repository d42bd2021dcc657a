/*
 * Writes non-empty debug messages to logcat, only while DebugConfig.debugEnabled is set.
 */
package app.rejectpolicy;

import android.text.TextUtils;
import android.util.Log;

public class RejectLog {
    public static void log(String message) {
        if (!DebugConfig.debugEnabled || TextUtils.isEmpty(message)) {
            return;
        }
        Log.d("xiaoming", message);
    }
}

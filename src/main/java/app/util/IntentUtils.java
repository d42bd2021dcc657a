/*
 * Reads the user-handle int extra, giving def when it is absent, and logs and returns -1 if
 * reading throws.
 */
package app.util;

import android.content.Intent;

import app.log.Logger2;

public final class IntentUtils {
    public static int getUserIdExtra(Intent intent, int def) {
        int userId = -1;
        try {
            userId = intent.getIntExtra("android.intent.extra.user_handle", def);
        } catch (Exception e) {
            Logger2.error("IntentUtils", "get userId error: " + e.getMessage());
        }
        return userId;
    }
}

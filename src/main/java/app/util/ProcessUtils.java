package app.util;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

/** Tells which of the app's processes the caller runs in. */
public final class ProcessUtils {
    private ProcessUtils() {
    }

    /** The main process is the one named after the application's default process. */
    public static boolean isMainProcess(Context context) {
        return TextUtils.equals(Application.getProcessName(), context.getApplicationInfo().processName);
    }
}

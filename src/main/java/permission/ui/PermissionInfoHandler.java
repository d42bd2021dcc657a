/*
 * Lazily creates a single process-wide Handler bound to a background-priority HandlerThread, so
 * messages posted to it run in order off the main thread.
 */
package permission.ui;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

public class PermissionInfoHandler extends Handler {
    private static PermissionInfoHandler sInstance;

    private PermissionInfoHandler(Looper looper) {
        super(looper);
    }

    /**
     * Synchronized so that two concurrent first calls cannot start two threads.
     */
    public static synchronized PermissionInfoHandler getInstance() {
        if (sInstance == null) {
            HandlerThread handlerThread = new HandlerThread("PermissionInfoOperator",
                    Process.THREAD_PRIORITY_BACKGROUND);
            handlerThread.start();
            sInstance = new PermissionInfoHandler(handlerThread.getLooper());
        }
        return sInstance;
    }
}

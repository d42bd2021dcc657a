package app.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

/**
 * Runs tasks one after another on a single background thread.
 */
public final class TaskDispatcher {

    public static final TaskDispatcher INSTANCE = new TaskDispatcher();
    public static final TaskDispatcher instance = INSTANCE;
    public static final TaskDispatcher dispatcher = INSTANCE;
    public static final Companion Companion = new Companion();

    private final Handler handler;

    private TaskDispatcher() {
        HandlerThread handlerThread = new HandlerThread("TaskDispatcher",
                Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    public static void execute(Runnable task) {
        INSTANCE.handler.post(task);
    }

    public void dispatch(Runnable task) {
        handler.post(task);
    }

    public void post(Runnable task) {
        handler.post(task);
    }

    public static final class Companion {
        private Companion() {
        }

        public void runOnBackground(Runnable task) {
            INSTANCE.handler.post(task);
        }
    }
}

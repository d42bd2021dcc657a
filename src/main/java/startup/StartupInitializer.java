package startup;

import app.util.TaskDispatcher;
import app.util.TaskExecutor;

/**
 * The first start-up step of every process: creates the shared background runners before the
 * start-up tasks are queued on them, so their threads exist by the time the first task comes.
 */
public final class StartupInitializer {
    public static final StartupInitializer INSTANCE = new StartupInitializer();

    private boolean initialized;

    private StartupInitializer() {
    }

    public synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        // Touching the singletons creates the dispatcher's handler thread and the executor pool.
        TaskDispatcher dispatcher = TaskDispatcher.INSTANCE;
        TaskExecutor executor = TaskExecutor.INSTANCE;
    }
}

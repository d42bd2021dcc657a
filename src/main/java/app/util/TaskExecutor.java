package app.util;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The shared executor: runs each task on a pool of background threads.
 */
public final class TaskExecutor implements Executor {

    public static final TaskExecutor INSTANCE = new TaskExecutor();
    public static final TaskExecutor executor = INSTANCE;

    private final ExecutorService pool = Executors.newCachedThreadPool();

    private TaskExecutor() {
    }

    @Override
    public void execute(Runnable task) {
        pool.execute(task);
    }

    public void post(Runnable task) {
        pool.execute(task);
    }
}

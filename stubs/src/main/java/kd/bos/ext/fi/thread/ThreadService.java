/*
 * Stand-in for the host platform (stubs/): runs background tasks on one pooled thread; the runner
 * waits for the queued tasks (awaitTasks) before it exits, while the database is still open.
 */
package kd.bos.ext.fi.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadService {
    private static final Log LOG = LogFactory.getLog(ThreadService.class);
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "fi-task");
        t.setDaemon(true);
        return t;
    });

    /** Runs the queued tasks to their end; no task is taken after. */
    public static void awaitTasks() throws InterruptedException {
        EXECUTOR.shutdown();
        EXECUTOR.awaitTermination(1, TimeUnit.MINUTES);
    }

    public static void execute(Runnable task, TaskType type, RequestContext context) {
        EXECUTOR.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOG.error("background task " + type + " failed", e);
            }
        });
    }
}

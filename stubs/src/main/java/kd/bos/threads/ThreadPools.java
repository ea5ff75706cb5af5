/* Stand-in for the host platform (stubs/): the pools made are kept, so the runner can wait for their tasks (awaitTasks). */
package kd.bos.threads;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ThreadPools {
    private static final List<ExecutorService> POOLS = new CopyOnWriteArrayList<>();

    public static ThreadPool newFixedThreadPool(String name, int size) {
        ExecutorService executor = Executors.newFixedThreadPool(size);
        POOLS.add(executor);
        return new ThreadPool(executor);
    }

    /** Runs the queued tasks of every pool to their end; no task is taken after. */
    public static void awaitTasks() throws InterruptedException {
        for (ExecutorService executor : POOLS) {
            executor.shutdown();
            executor.awaitTermination(1, TimeUnit.MINUTES);
        }
    }
}

/*
 * Fixed-size thread pool whose thread counter belongs to the pool, so every pool numbers its
 * threads from 1.
 */
package kd.bos.schedule.message;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A fixed pool whose threads are named after it.
 */
public class SchThreadPoolWrapper {
    private final ExecutorService pool;

    public SchThreadPoolWrapper(String name, int size) {
        AtomicInteger count = new AtomicInteger();
        // Threads are numbered as they are created. For example, BOSSchedule-REALTIMEJOB yields
        // BOSSchedule-REALTIMEJOB-1 first.
        pool = Executors.newFixedThreadPool(size, r -> new Thread(r, name + "-" + count.incrementAndGet()));
    }

    public void execute(Runnable task) {
        pool.execute(task);
    }

    public void shutdown() {
        pool.shutdown();
    }
}

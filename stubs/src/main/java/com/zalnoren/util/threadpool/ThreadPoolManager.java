/*
 * Stand-in for the maker's thread pool service com.zalnoren.util.threadpool.ThreadPoolManager,
 * which no registry serves: a pool that grows, so no task waits behind another.
 */
package com.zalnoren.util.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolManager {
    private ExecutorService pool = Executors.newCachedThreadPool();

    /**
     * Runs the task on a pooled thread, under the given priority and name.
     */
    public void execute(final Runnable task, final int priority, final String name) {
        pool.execute(new Runnable() {
            public void run() {
                Thread t = Thread.currentThread();
                String old = t.getName();
                t.setName(name);
                t.setPriority(Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority)));
                try {
                    task.run();
                } finally {
                    t.setName(old);
                    t.setPriority(Thread.NORM_PRIORITY);
                }
            }
        });
    }

    public void close() {
        pool.shutdown();
    }
}

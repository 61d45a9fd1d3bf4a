/*
 * Stand-in for the grid kernel's thread pool: a plain thread pool executor of grid threads.
 */
package org.renvano.grid.thread;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool.
 */
public class GridThreadPoolExecutor extends ThreadPoolExecutor {
    /**
     * @param core Core pool size.
     * @param max Maximum pool size.
     * @param keepAlive Keep-alive time of idle threads, in milliseconds.
     * @param queue Work queue.
     */
    public GridThreadPoolExecutor(int core, int max, long keepAlive, BlockingQueue<Runnable> queue) {
        super(core, max, keepAlive, TimeUnit.MILLISECONDS, queue);
    }
}

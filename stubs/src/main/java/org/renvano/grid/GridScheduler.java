/*
 * Stand-in for the grid kernel's local scheduler: runs a closure by a schedule pattern on the local
 * node.
 */
package org.renvano.grid;

/**
 * Local scheduler.
 */
public interface GridScheduler {
    /**
     * Schedules a closure. The pattern is {@code "{delay, count} * * * * *"}: the first run after
     * {@code delay} seconds, then once a minute, {@code count} runs in all.
     *
     * @param job Closure.
     * @param ptrn Schedule pattern.
     */
    public void scheduleLocal(Runnable job, String ptrn);
}

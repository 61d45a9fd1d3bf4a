/*
 * Builds standard java.util.concurrent pools whose threads all come from a VisorThreadFactory, so
 * every worker is a named daemon VisorThread that logs task failures instead of letting them
 * escape. The cached, fixed and single-thread pools are wrapped in VisorExecutorService. The
 * scheduled pool is returned as a plain ScheduledExecutorService.
 */
package org.renvano.visor.concurrent

import java.util.concurrent._

/**
 * Factory methods for thread pools whose threads are created by [[VisorThreadFactory]].
 */
object VisorExecutors {
    /**
     * Creates a thread pool that creates new threads as needed, but will reuse previously constructed threads
     * when they are available, and uses the provided ThreadFactory to create new threads when needed.
     * @param threadName Thread name.
     * @return Newly created VisorExecutorService.
     */
    def newCachedThreadPool(threadName: String): VisorExecutorService =
        VisorExecutorService(Executors.newCachedThreadPool(new VisorThreadFactory(threadName)))

    /**
     * Creates a thread pool that reuses a fixed number of threads operating off a shared unbounded queue, using the
     * provided ThreadFactory to create new threads when needed.
     * @param nThreads The number of threads in the pool.
     * @param threadName Thread name.
     * @return Newly created VisorExecutorService.
     */
    def newFixedThreadPool(nThreads: Int, threadName: String): VisorExecutorService =
        // nThreads goes straight to Executors, which rejects values below one with
        // IllegalArgumentException; the task queue behind the pool is unbounded.
        VisorExecutorService(Executors.newFixedThreadPool(nThreads, new VisorThreadFactory(threadName)))

    /**
     * Creates an Executor that uses a single worker thread operating off an unbounded queue, and uses the provided
     * ThreadFactory to create a new thread when needed.
     * @param threadName Thread name.
     * @return Newly created VisorExecutorService.
     */
    def newSingleThreadExecutor(threadName: String): VisorExecutorService =
        VisorExecutorService(Executors.newSingleThreadExecutor(new VisorThreadFactory(threadName)))

    /**
     * Creates a thread pool that can schedule commands to run after a given delay, or to execute periodically.
     * @param corePoolSize The number of threads to keep in the pool, even if they are idle.
     * @param threadName Thread name.
     * @return Newly created ScheduledExecutorService.
     */
    def newScheduledThreadPool(corePoolSize: Int, threadName: String): ScheduledExecutorService =
        // Unlike the other factories this result is not wrapped, so callers get the JDK scheduler
        // directly; a negative corePoolSize is rejected by Executors.
        Executors.newScheduledThreadPool(corePoolSize, new VisorThreadFactory(threadName))
}

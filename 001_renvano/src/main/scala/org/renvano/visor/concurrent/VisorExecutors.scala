/*
 * Builds standard java.util.concurrent pools that differ from the plain Executors ones only in
 * thread creation: every worker comes from a VisorThreadFactory named after the given string. Each
 * task therefore runs inside a daemon VisorThread, which logs uncaught failures instead of letting
 * them escape.
 */
package org.renvano.visor.concurrent

import java.util.concurrent._

/**
 * Safe ScheduledThreadPool executor - wraps all runnable into [[org.renvano.visor.concurrent.VisorThread]]
 * with basic tracing and error logging.
 */
object VisorExecutors {
    /**
     *
     * @param threadName Name for threads in created pool.
     * @return Safe cached thread pool.
     */
    def newCachedThreadPool(threadName: String): ExecutorService =
        // Each call makes its own factory, but thread numbers come from one shared counter, so two
        // pools given the same name never produce duplicate thread names.
        Executors.newCachedThreadPool(new VisorThreadFactory(threadName))

    /**
     *
     * @param nThreads Number of threads.
     * @param threadName Name for threads in created pool.
     * @return Safe fixed thread pool.
     */
    def newFixedThreadPool(nThreads: Int, threadName: String): ExecutorService =
        Executors.newFixedThreadPool(nThreads, new VisorThreadFactory(threadName))

    /**
     *
     * @param threadName Name for thread.
     * @return Safe single thread pool.
     */
    def newSingleThreadExecutor(threadName: String): ExecutorService =
        Executors.newSingleThreadExecutor(new VisorThreadFactory(threadName))

    /**
     *
     * @param corePoolSize Number of core threads.
     * @param threadName Name for threads in created pool.
     * @return Safe scheduled thread pool.
     */
    def newScheduledThreadPool(corePoolSize: Int, threadName: String): ScheduledExecutorService =
        Executors.newScheduledThreadPool(corePoolSize, new VisorThreadFactory(threadName))
}

/*
 * Creates VisorThread instances for executor pools. Threads are numbered from one counter in the
 * companion object, which all factories share, and each thread is marked as a daemon.
 */
package org.renvano.visor.concurrent

import org.renvano.grid.util.scala.impl

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * Special thread factory that produce threads for non-critical execution time parts of command line Visor.
 *
 * @param threadName Name for threads that will be created by this factory.
 */
class VisorThreadFactory(threadName: String) extends ThreadFactory {
    /**
     *
     * @param r Runnable to execute.
     * @return New thread to execute with tracing and error logging of given runnable exceptions.
     */
    @impl def newThread(r: Runnable): Thread = {
        // With threadName "log", the very first thread created by any factory is
        // "visor-log-background-thread-0"; getAndIncrement is atomic, so concurrent calls get
        // distinct numbers.
        val t = new VisorThread("visor-" + threadName + "-background-thread-" + VisorThreadFactory.THREAD_CNT.getAndIncrement, r)

        // Daemon threads do not keep the JVM alive once all other threads have finished.
        t.setDaemon(true)

        t
    }
}

object VisorThreadFactory {
    /** Thread count */
    private final val THREAD_CNT = new AtomicInteger(0)
}

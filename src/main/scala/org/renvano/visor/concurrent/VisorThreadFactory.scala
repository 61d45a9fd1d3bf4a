/*
 * Creates daemon VisorThreads named visor-<threadName>-background-thread-<n>, where n comes from
 * one counter shared by all factories, so names stay distinct across pools; being daemons, they
 * never keep the JVM from exiting.
 */
package org.renvano.visor.concurrent

import java.util.concurrent._
import java.util.concurrent.atomic._

import org.renvano.grid.util.scala.impl

/**
 * Special thread factory that produces daemon threads with specific names.
 * This factory is used by Visor thread pools.
 *
 * @param threadName Name of threads in thread pool.
 */
class VisorThreadFactory(threadName: String) extends ThreadFactory {
    /**
     * @param r Runnable for daemon thread.
     * @return Newly created thread.
     */
    @impl def newThread(r: Runnable): Thread = {
        val thread = new VisorThread(s"visor-$threadName-background-thread-${VisorThreadFactory.THREAD_CNT.getAndIncrement}", r)

        thread.setDaemon(true)

        thread
    }
}

object VisorThreadFactory {
    /** Shared counter of created threads. */
    private final val THREAD_CNT = new AtomicInteger(0)
}

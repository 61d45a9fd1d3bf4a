/*
 * Takes a thread dump on the executing node, with locked monitors and synchronizers, and pairs it
 * with the IDs of deadlocked threads.
 */
package org.renvano.visor.gui.model.inproc

import java.lang.management.ThreadInfo
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.lang.GridCallable
import org.renvano.grid.util.GridUtils
import org.renvano.grid.util.scala.impl

/**
 * This task will dump threads on node.
 */
@GridInternal
class DumpThreads extends GridCallable[(Array[ThreadInfo], Array[Long])] {
    @impl def call(): (Array[ThreadInfo], Array[Long]) = {
        // Both results come from the same management bean, one call after the other.
        val mx = GridUtils.getThreadMx

        (mx.dumpAllThreads(true, true), mx.findDeadlockedThreads())
    }
}

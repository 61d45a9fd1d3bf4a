/*
 * Provides a one-node task that captures a full thread dump of the node it runs on. It also
 * returns the IDs of any deadlocked threads.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.util.GridUtils._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.data.VisorThreadInfo
import org.renvano.grid.kernal.GridEx
import org.renvano.visor.gui.model.impl.data.VisorThreadInfoImpl

/**
 * Dump threads from node task.
 */
@GridInternal
class VisorDumpThreadTask extends VisorOneNodeTask[VisorNodeIdArg, (Array[VisorThreadInfo], Array[Long])] {
    @impl override def run(g: GridEx, arg: VisorNodeIdArg): (Array[VisorThreadInfo], Array[Long]) = {
        // Both locked monitors and locked synchronizers are requested. The second result is null
        // rather than empty when no threads are deadlocked.
        val mx = getThreadMx

        (mx.dumpAllThreads(true, true).map((t) => VisorThreadInfoImpl(t)), mx.findDeadlockedThreads)
    }
}

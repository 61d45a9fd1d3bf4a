/*
 * Takes a thread dump of the node this single-node task runs on and pairs it with the ids of
 * deadlocked threads.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.kernal.GridEx
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.util.GridUtils
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.data.VisorThreadInfo
import org.renvano.visor.gui.model.impl.data.VisorThreadInfoImpl

/**
 * Get thread dumps and deadlocks.
 */
@GridInternal
class VisorDumpThreadTask extends VisorOneNodeTask[VisorNodeIdArg, (Array[VisorThreadInfo], Array[Long])] {
    @impl protected def run(g: GridEx, arg: VisorNodeIdArg) = {
        // One thread management bean serves both the dump and the deadlock search.
        val mx = GridUtils.getThreadMx

        // The two flags ask for locked monitor and synchronizer details, and each dumped entry
        // becomes a model thread info before the arrow builds the result pair.
        mx.dumpAllThreads(true, true).map(VisorThreadInfoImpl(_)) -> mx.findDeadlockedThreads()
    }
}

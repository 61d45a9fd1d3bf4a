/*
 * Captures a thread dump on one node, pairing details of every live thread with the ids of any
 * deadlocked threads.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.data.VisorThreadInfo
import org.renvano.visor.gui.model.impl.data.VisorThreadInfoImpl

import org.renvano.grid.util.GridUtils

/**
 * Sends `dump thread` command to specified node.
 */
class VisorDumpThreadJob(arg: VisorNodeIdArg) extends VisorOneNodeJob[VisorNodeIdArg, (Array[VisorThreadInfo], Array[Long])](arg) {
    @impl protected def run(): (Array[VisorThreadInfo], Array[Long]) = {
        // dumpAllThreads(true, true) asks for locked monitors and synchronizers too, and each
        // entry is converted to VisorThreadInfo.
        val mx = GridUtils.getThreadMx

        (mx.dumpAllThreads(true, true).map(ti => VisorThreadInfoImpl(ti): VisorThreadInfo), mx.findDeadlockedThreads())
    }
}

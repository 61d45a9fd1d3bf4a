/*
 * Captures all thread infos, with locked monitors and synchronizers, paired with the ids of
 * deadlocked threads on the running node.
 */
package org.renvano.visor.gui.model.inproc

import java.lang.management.ThreadInfo

import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.lang.GridCallable
import org.renvano.grid.util.GridUtils
import org.renvano.grid.util.scala.impl
import scala.collection.JavaConversions._

/**
 * Dump threads callable.
 */
@GridInternal
private class DumpThreads extends GridCallable[(Array[ThreadInfo], Array[Long])] {
    @impl def call() = {
        val mx = GridUtils.getThreadMx

        (mx.dumpAllThreads(true, true), mx.findDeadlockedThreads())
    }
}

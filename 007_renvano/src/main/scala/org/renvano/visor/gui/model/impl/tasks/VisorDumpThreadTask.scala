/*
 * Binds VisorNodeIdArg to VisorDumpThreadJob: job builds a new job per argument, and the task
 * shares its result type of thread infos plus deadlocked thread ids.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.data.VisorThreadInfo

/**
 * Sends `dump thread` command to specified node.
 */
@GridInternal
class VisorDumpThreadTask extends VisorOneNodeTask[VisorNodeIdArg, (Array[VisorThreadInfo], Array[Long])] {
    @impl protected def job(arg: VisorNodeIdArg) = new VisorDumpThreadJob(arg)
}

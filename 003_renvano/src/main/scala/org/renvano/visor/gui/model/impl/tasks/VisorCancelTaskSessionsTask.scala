package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.resources.GridInstanceResource
import org.renvano.grid.util.scala.impl
import org.renvano.grid._

import java.util.{UUID, List => JavaList}

/**
 * Task that cancels task sessions.
 */
@GridInternal
class VisorCancelTaskSessionsTask extends VisorMultiNodeTask[VisorCancelTaskSessionsArg, Unit] {
    /**
     * Create job for task.
     *
     * @param nid Node where job will run.
     * @param arg Arguments for task job.
     * @return Job that will run task.
     */
    def job(nid: UUID, arg: VisorCancelTaskSessionsArg): GridJob = {
        // A node without an entry in sesByNode fails job creation with GridException, so jobs must
        // be mapped only to its keys.
        arg.sesByNode.get(nid) match {
            case Some(sess) =>
                // Job that cancels task sessions on node.
                new GridJobAdapter {
                    /** Injected grid. */
                    @GridInstanceResource
                    private val g: Grid = null

                    @impl def execute(): AnyRef = {
                        val locNode = g.localNode()

                        // Sessions are cancelled by task id on the node that runs this job.
                        sess.foreach(task => locNode.cancelTask(task.id))

                        null
                    }
                }

            case None =>
                throw new GridException("Cancel task sessions job got mapped to unexpected node [nodeId=" + nid +
                    ", sess=" + arg.sesByNode + ']')
        }
    }

    /**
     * Jobs return null and results are ignored, so the task yields Unit.
     */
    def reduce(results: JavaList[GridJobResult]) {
        // No-op.
    }
}

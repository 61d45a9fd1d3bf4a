/*
 * Cancels chosen task sessions on several grid nodes. The task maps one job to each node, using
 * the sessions listed for that node in sesByNode. Each job runs on its node and cancels every
 * session through that node's local compute projection. Jobs return null and reduce ignores them,
 * so the caller gets no per-node outcome.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid._
import scala.collection.mutable
import java.util.{List => JavaList, UUID}
import org.renvano.grid.compute.{GridComputeJob, GridComputeJobResult, GridComputeJobAdapter}
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.resources.GridInstanceResource
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.data.VisorTaskSession

/**
 * Arguments for `VisorCancelTaskSessionsTask`.
 *
 * @param nodeIds Task node IDs.
 * @param sesByNode Map with nodeId as key and task sessions to cancel as values.
 */
@SerialVersionUID(0L)
case class VisorCancelTaskSessionsArg(
    @impl nodeIds: Set[UUID],
    sesByNode: mutable.HashMap[UUID, mutable.Set[VisorTaskSession]]
) extends VisorMultiNodeArgument

/**
 * A job to kill selected tasks by their session IDs.
 */
@SerialVersionUID(0L)
class VisorCancelTaskSessionsJob(sess: mutable.Set[VisorTaskSession]) extends GridComputeJobAdapter {
    /**
     * Filled in by grid resource injection before execute runs, since execute dereferences it.
     */
    @GridInstanceResource
    val g: Grid = null

    @impl def execute(): AnyRef = {
        // Cancellation is scoped to the node running the job, because sesByNode groups sessions by
        // the node they belong to.
        val compute = g.forLocal().compute()

        sess.foreach(task => compute.cancelTask(task.id))

        null
    }
}

/**
 * Task to kill selected tasks by their session IDs.
 */
@GridInternal
class VisorCancelTaskSessionsTask extends VisorMultiNodeTask[VisorCancelTaskSessionsArg, Unit] {
    @impl protected def job(nid: UUID, arg: VisorCancelTaskSessionsArg): GridComputeJob = {
        // A node ID with no entry in sesByNode means nodeIds and sesByNode disagree, so mapping
        // fails instead of sending an empty job.
        arg.sesByNode.get(nid) match {
            case Some(sess) => new VisorCancelTaskSessionsJob(sess)
            case None => throw new GridException("Cancel task sessions job got mapped to unexpected node [nodeId=" +
                nid + ", sess=" + arg.sesByNode + "]")
        }
    }

    @impl def reduce(results: JavaList[GridComputeJobResult]): Unit = {
        // Nothing to reduce.
    }
}

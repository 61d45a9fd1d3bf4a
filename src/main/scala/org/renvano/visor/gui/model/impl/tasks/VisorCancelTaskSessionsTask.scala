/*
 * Cancels task sessions on chosen nodes. For a given node id, job looks up that node's sessions in
 * the argument's map and builds a job that cancels each one through the grid's local compute
 * projection. A node id missing from the map fails at mapping time. reduce discards all job
 * results, so the caller gets only Unit.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid._
import org.renvano.grid.compute._
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.resources.GridInstanceResource
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.data.VisorTaskSession

import java.util.{List => JList, UUID}
import collection.mutable

/**
 * Cancel task sessions.
 */
@GridInternal
class VisorCancelTaskSessionsTask extends VisorMultiNodeTask[VisorCancelTaskSessionsArg, Unit] {
    @impl protected def job(nid: UUID, arg: VisorCancelTaskSessionsArg): GridComputeJob = {
        arg.sesByNode.get(nid) match {
            case Some(sess) => new GridComputeJobAdapter {
                // The grid instance is injected by the GridInstanceResource annotation before
                // execute runs; execute dereferences it directly.
                @GridInstanceResource
                private val g: Grid = null

                @impl def execute(): AnyRef = {
                    val compute = g.forLocal().compute()

                    // Cancels each session by its id on this node's own projection.
                    sess.foreach(t => compute.cancelTask(t.id))

                    null
                }
            }

            // A node missing from sesByNode gets no job; the exception names the node and dumps
            // the whole map.
            case None =>
                throw new GridException("Cancel task sessions job got mapped to unexpected node [nodeId=" +
                    nid + ", sess=" + arg.sesByNode + ']')
        }
    }

    /**
     * Jobs return null, so there is nothing to merge.
     */
    @impl def reduce(results: JList[GridComputeJobResult]) = ()
}

/**
 * Cancel task sessions arguments.
 *
 * @param nodeIds Set of node ids to run the cancel job on.
 * @param sesByNode Map of task sessions by node id.
 */
case class VisorCancelTaskSessionsArg(
    @impl nodeIds: Set[UUID],
    sesByNode: mutable.HashMap[UUID, mutable.Set[VisorTaskSession]]) extends VisorMultiNodeArgument

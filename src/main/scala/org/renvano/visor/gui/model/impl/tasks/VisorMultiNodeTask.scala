/*
 * Base for Visor compute tasks that send one job to each chosen node. The map method keeps only
 * the subgrid nodes whose ids appear in the argument and builds one job for each through job. The
 * result method waits for every job to finish before reduce runs.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid._
import compute._
import java.util.{List => JList, UUID, Map => JMap}
import org.renvano.grid.util.scala.impl

import collection.JavaConverters._

/**
 * Ancestor for all Visor tasks which need set of nodes ids as argument.
 */
trait VisorMultiNodeTask[A <: VisorMultiNodeArgument, R] extends GridComputeTask[A, R] {
    /**
     * Job to run on node.
     *
     * @param nid Node id.
     * @param arg Job argument.
     */
    protected def job(nid: UUID, arg: A): GridComputeJob

    @impl def map(subgrid: JList[GridNode], arg: A): JMap[GridComputeJob, GridNode] = {
        val map = new java.util.HashMap[GridComputeJob, GridNode](subgrid.size())

        // Ids in nodeIds that are not in the subgrid get no job, and if none match, the returned
        // map is empty.
        subgrid.asScala.foreach(node => if (arg.nodeIds.contains(node.id)) map.put(job(node.id, arg), node))

        map
    }

    /**
     * Returning WAIT for every result means no job is failed over or cut short, so all results are
     * gathered before reduce.
     */
    @impl def result(res: GridComputeJobResult, rcvd: JList[GridComputeJobResult]) = GridComputeJobResultPolicy.WAIT
}

/**
 * Argument of Visor tasks that target a set of nodes.
 */
trait VisorMultiNodeArgument extends Serializable {
    /** Target node ids. */
    val nodeIds: Set[UUID]
}

/**
 * Argument holding set of target node ids.
 *
 * @param nodeIds Target node ids.
 */
case class VisorNodeIdsArg(@impl nodeIds: Set[UUID]) extends VisorMultiNodeArgument

/*
 * Fans a query out across nodes: map builds, for each node in the subgrid whose ID is in the
 * argument's nodeIds, the job the subclass creates for it. Result then waits until every job has
 * answered.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid._
import java.util
import collection.JavaConversions._
import org.renvano.grid.util.scala.impl
import org.renvano.grid.compute.{GridComputeJobResultPolicy, GridComputeJobResult, GridComputeJob, GridComputeTask}

/**
 * Base class for Visor tasks intended to query data from multiple nodes.
 */
trait VisorMultiNodeTask[A <: VisorMultiNodeArgument, R] extends GridComputeTask[A, R] {
    /**
     * Create job to run on specified node.
     *
     * @param nodeId Node ID.
     * @param arg Job execution argument.
     * @return Job to run on node.
     */
    protected def job(nodeId: util.UUID, arg: A): GridComputeJob

    @impl def map(subgrid: util.List[GridNode], arg: A): util.Map[_ <: GridComputeJob, GridNode] = {
        // Only nodes present in both the subgrid and nodeIds get a job, so an empty or unmatched
        // ID set yields an empty map.
        val map = new util.HashMap[GridComputeJob, GridNode](subgrid.size())

        for (node <- subgrid)
            if (arg.nodeIds.contains(node.id))
                map.put(job(node.id, arg), node)

        map
    }

    @impl def result(res: GridComputeJobResult, rcvd: util.List[GridComputeJobResult]) = GridComputeJobResultPolicy.WAIT
}

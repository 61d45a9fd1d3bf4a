/*
 * Sends one job to each node whose ID is in the task argument, and fails the task as a whole if
 * any job fails. The map method calls the abstract job factory once for each matching subgrid
 * node. The result method keeps waiting while jobs finish cleanly.
 */
package org.renvano.visor.gui.model.impl.tasks

import collection.JavaConversions._
import org.renvano.grid._
import java.util.{Map => JavaMap, HashMap => JavaHashMap, List => JavaList, UUID}
import org.renvano.grid.util.scala.impl

/**
 * Base class for Visor multi-node tasks.
 */
trait VisorMultiNodeTask[A <: VisorMultiNodeArgument, R] extends GridTask[A, R] {
    /**
     * Implementations should instantiate jobs passing passed in argument into them.
     *
     * @param nid Node ID to create job for.
     * @param arg Job argument.
     * @return Grid job to execute.
     */
    def job(nid: UUID, arg: A): GridJob

    /**
     * Maps a job to each node of the subgrid whose ID is contained
     * in the argument's node IDs.
     *
     * @param subgrid List of all nodes participating in this task.
     * @param arg Argument.
     * @return Map of grid jobs assigned to subgrid nodes.
     */
    @impl def map(subgrid: JavaList[GridNode], arg: A): JavaMap[GridJob, GridNode] = {
        // The subgrid size is only an upper bound, because nodes missing from the argument are
        // skipped, so the returned map may be empty.
        val nodeMap = new JavaHashMap[GridJob, GridNode](subgrid.size())

        for (node <- subgrid)
            if (arg.nodeIds.contains(node.id()))
                // Jobs are the keys here, so job must return a distinct instance on each call, or
                // one node's entry would overwrite another's.
                nodeMap.put(job(node.id(), arg), node)

        nodeMap
    }

    /**
     * Waits for more results if the remote job finished without exception,
     * otherwise fails the task.
     *
     * @param res Received remote grid executable result.
     * @param rcvd All previously received results.
     * @return Result policy that dictates how to process further upcoming
     *      job results.
     * @throws GridException If remote job threw an exception.
     */
    @impl def result(res: GridJobResult, rcvd: JavaList[GridJobResult]): GridJobResultPolicy = {
        val e = res.getException

        // WAIT lets the remaining jobs finish, while a single job exception aborts the task and is
        // kept as the cause.
        if (e == null)
            GridJobResultPolicy.WAIT
        else
            throw new GridException("Remote Visor job threw exception.", e)
    }
}

/**
 * Argument holding IDs of the nodes to run jobs on.
 *
 * @param nodeIds Node IDs.
 */
case class VisorNodeIdsArg(
    @impl nodeIds: Set[UUID]
) extends VisorMultiNodeArgument

/**
 * Argument of Visor multi-node tasks.
 */
trait VisorMultiNodeArgument {
    val nodeIds: Set[UUID]
}

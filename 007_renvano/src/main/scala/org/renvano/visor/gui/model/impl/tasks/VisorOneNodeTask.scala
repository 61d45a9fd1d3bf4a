/*
 * Sends a Visor job to exactly one node, picked by the node ID in the argument, and returns that
 * job's result as the task result. map pairs that node with the job built by the subclass's job
 * method. The single result then goes through reduce, which rethrows a job failure or casts the
 * data to R.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.util.lang.GridFunc._
import java.util.{Collections, List => JavaList, Map => JavaMap}
import org.renvano.grid._
import org.renvano.grid.compute._
import org.renvano.grid.util.scala.impl
import scala.collection.JavaConversions._

/**
 * Special type of Visor portable tasks that always executed only on one node.
 *
 * Convenient for *ping* like or *collect from one node only* operations.
 */
trait VisorOneNodeTask[T <: VisorOneNodeArgument, R] extends GridComputeTask[T, R] {
    /** Maps the job to the node with the argument's node ID. */
    @impl def map(subgrid: JavaList[GridNode], arg: T): JavaMap[GridComputeJob, GridNode] = {
        // A node ID not found in the subgrid fails the whole task with
        // GridEmptyProjectionException instead of mapping no jobs.
        subgrid.find(_.id == arg.nodeId) match {
            case Some(n) =>
                Collections.singletonMap(this.job(arg), n)
                
            case None =>
                throw new GridEmptyProjectionException(
                    s"Target node to execute Visor job not found in grid [id=${arg.nodeId}, prj=$subgrid]")
        }
    }

    protected def job(arg: T): VisorOneNodeJob[T, R]

    /** Reduces the single job result. */
    @impl def reduce(results: JavaList[GridComputeJobResult]): R = {
        // map always creates exactly one job, so exactly one result is expected.
        assert(results.size() == 1)

        reduce(first(results))
    }

    protected def reduce(res: GridComputeJobResult): R = {
        // A job exception is rethrown so the caller sees the node's failure rather than null data.
        if (res.getException != null)
            throw res.getException

        res.getData().asInstanceOf[R]
    }

    // Never failover Visor jobs and handles all exception manually.
    @impl def result(res: GridComputeJobResult, rcvd: JavaList[GridComputeJobResult]): GridComputeJobResultPolicy =
        GridComputeJobResultPolicy.WAIT
}

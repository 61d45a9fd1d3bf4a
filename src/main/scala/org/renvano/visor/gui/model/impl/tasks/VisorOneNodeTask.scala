/*
 * Runs a subclass's run logic on exactly one grid node, the one whose ID the argument carries. map
 * finds that node or fails, and wraps run in a single job that gets the grid instance injected.
 * result waits until that job finishes. reduce then unwraps its lone result or rethrows its
 * exception.
 */
package org.renvano.visor.gui.model.impl.tasks

import java.util.{List => JList, Map => JMap, Collections}

import org.renvano.grid._
import org.renvano.grid.compute.{GridComputeJobAdapter, GridComputeJobResultPolicy, GridComputeTask, GridComputeJobResult, GridComputeJob}
import org.renvano.grid.kernal.GridEx
import org.renvano.grid.resources.GridInstanceResource
import org.renvano.grid.util.lang.GridFunc._
import org.renvano.grid.util.scala.impl

import scala.collection.JavaConversions._

/**
 * Base class for Visor tasks intended to query data from one node.
 */
trait VisorOneNodeTask[T <: VisorOneNodeArgument, R] extends GridComputeTask[T, R] {
    /**
     * Actual task execution code.
     *
     * @param g Grid.
     * @param arg Task argument.
     * @return Task execution result.
     */
    def run(g: GridEx, arg: T): R =
        throw new UnsupportedOperationException("Task defines its own job: " + getClass.getName)

    /**
     * Job to run on the target node: by default the one that calls `run`.
     *
     * @param arg Task argument.
     * @return Job.
     */
    protected def job(arg: T): GridComputeJob = new GridComputeJobAdapter {
        // The grid injects its instance here before execute runs; null is only the starting
        // value.
        @GridInstanceResource
        private val g: GridEx = null

        def execute(): AnyRef = {
            run(g, arg).asInstanceOf[AnyRef]
        }
    }

    @impl def map(subgrid: JList[GridNode], arg: T): JMap[GridComputeJob, GridNode] = {
        // A missing node fails the whole task at map time rather than letting it run on some other
        // node.
        val to = subgrid find (_.id == arg.nodeId) getOrElse (
            throw new GridEmptyProjectionException(s"Target node to execute Visor job not found in grid [id=${arg.nodeId}, prj=$subgrid]")
            )

        Collections.singletonMap(job(arg), to)
    }

    @impl def reduce(results: JList[GridComputeJobResult]): R = {
        // map always creates exactly one job, so exactly one result arrives.
        assert(results.size() == 1)

        reduce(first(results))
    }

    protected def reduce(res: GridComputeJobResult): R = {
        // A job failure reaches the caller as a thrown exception, not as returned data.
        if (res.getException != null)
            throw res.getException

        res.getData[R]
    }

    @impl def result(res: GridComputeJobResult, rcvd: JList[GridComputeJobResult]) = GridComputeJobResultPolicy.WAIT
}

/*
 * Routes a Visor request to exactly one grid node. map looks in the offered subgrid for the node
 * whose id equals the argument's nodeId, and pairs it with a single job that calls the subclass's
 * run with the grid instance. result lets the task wait while that job succeeds and turns a job
 * failure into a task failure without fail-over. reduce then unwraps the one result, so subclasses
 * supply only run and an argument type carrying nodeId.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid._
import org.renvano.grid.resources._

import java.util.{UUID, List => JavaList, Map => JavaMap, Collections}
import org.renvano.grid.lang.GridFunc._
import collection.JavaConversions._
import org.renvano.grid.util.scala.impl

/**
 * Special version of [[org.renvano.grid.GridTask]] for `Visor` that executes
 * a single job on the node given by the task argument.
 */
trait VisorOneNodeTask[T <: VisorOneNodeArgument, R] extends GridTask[T, R] {
    @impl def map(subgrid: JavaList[GridNode], arg: T): JavaMap[GridJob, GridNode] = {
        // Only nodes in the projection passed to map are searched, so a live node outside it still
        // ends in the exception below.
        val node = subgrid.find(_.id == arg.nodeId)

        node match {
            case Some(n) => Collections.singletonMap(
                new GridJobAdapter() {
                    /** Auto-injected grid instance. */
                    @GridInstanceResource private val g: Grid = null

                    override def execute: AnyRef = {
                        // The value is cast to Object because execute must return AnyRef while R
                        // may be any type.
                        run(g, arg).asInstanceOf[Object];
                    }
                },
                n).asInstanceOf[JavaMap[GridJob, GridNode]]

            case None =>
                throw new GridException("Target node to execute Visor job not found in grid [id=" + arg.nodeId +
                    ", prj=" + subgrid + "]")
        }
    }

    /**
     * Runs Visor job on remote node.
     *
     * @param g Target Grid instance for node.
     * @param arg Job argument.
     */
    def run(g: Grid, arg: T): R

    @impl def reduce(results: JavaList[GridJobResult]): R = {
        // map always creates exactly one job, so exactly one result reaches here.
        assert(results.size() == 1)

        val res = first(results)

        if (res.getException != null)
            throw res.getException

        res.getData.asInstanceOf[R]
    }

    @impl def result(res: GridJobResult, rcvd: JavaList[GridJobResult]): GridJobResultPolicy = {
        val e = res.getException

        if (e == null)
            // WAIT keeps the successful result so that reduce receives it.
            GridJobResultPolicy.WAIT
        else
            // Don't perform fail-over - just wrap exception.
            throw new GridException("Remote Visor job threw exception.", e)
    }
}

/**
 * Base class for Visor tasks intended to query data from one node.
 */
trait VisorOneNodeArgument {
    /** Target node. */
    val nodeId: UUID
}

/**
 * Argument holding only the target node ID.
 *
 * @param nodeId Target node.
 */
case class VisorNodeIdArg(@impl nodeId: UUID) extends VisorOneNodeArgument

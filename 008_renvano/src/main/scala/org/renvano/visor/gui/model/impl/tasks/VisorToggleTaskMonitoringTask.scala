/*
 * Turns local recording of the Visor task events on or off on each chosen node, then tells whether
 * every node ended in the same state. Each node's job returns its resulting recordable state, and
 * reduce compares those states.
 */
package org.renvano.visor.gui.model.impl.tasks

import java.util.{List => JavaList, UUID}
import org.renvano.grid.compute.{GridComputeJobResult, GridComputeJobAdapter}
import org.renvano.grid.kernal.GridEx
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.resources.GridInstanceResource
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.impl.tasks.VisorDataCollectorTask.VISOR_TASK_EVTS

import scala.collection.JavaConversions._

/**
 * Set/clear task monitoring flag on specified nodes.
 */
@GridInternal
class VisorToggleTaskMonitoringTask
    extends VisorMultiNodeTask[VisorToggleTaskMonitoringTaskArg, Boolean] {
    @impl protected def job(nid: UUID, arg: VisorToggleTaskMonitoringTaskArg) = {
        new GridComputeJobAdapter() {
            // The grid fills in this field before execute runs, so the null initial value is never
            // used.
            @GridInstanceResource
            private final val g: GridEx = null

            @impl def execute(): Object = {
                // When this check passes, nothing is toggled and the job reports true as its
                // state.
                if (!VisorDataCollectorTask.checkExplicitTaskMonitoring(g)) {
                    if (arg.newState) g.events().enableLocal(VISOR_TASK_EVTS)
                    else
                        g.events().disableLocal(VISOR_TASK_EVTS)

                    // Return actual state.
                    g.allEventsUserRecordable(VISOR_TASK_EVTS)
                }
                else
                    true
            }
        }
    }

    @impl def reduce(results: JavaList[GridComputeJobResult]): Boolean = {
        // Check that all nodes report the same state.
        val res = results.map(_.getData[Boolean]).toSet

        // This is true only when all results are equal, whatever that value is: true, true, false
        // gives false, and all false gives true. No results give an empty set and so false.
        res.size == 1
    }
}

/**
 * Toggle task monitoring arguments.
 *
 * @param nodeIds Set of node ID to set option on.
 * @param newState New state for flag
 */
case class VisorToggleTaskMonitoringTaskArg(
    @impl nodeIds: Set[UUID],
    newState: Boolean
) extends VisorMultiNodeArgument

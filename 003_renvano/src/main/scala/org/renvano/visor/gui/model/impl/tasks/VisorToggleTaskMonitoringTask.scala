/*
 * Turns recording of the Visor task event set on or off on each chosen node. Each job enables or
 * disables those events, then returns whether all of them are now user-recordable. reduce reports
 * whether every node returned the same answer.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.kernal.processors.task.GridInternal
import java.util.{List => JList, UUID}
import org.renvano.grid._
import org.renvano.grid.kernal.GridEx
import org.renvano.grid.resources.GridInstanceResource
import org.renvano.grid.util.scala.impl
import collection.JavaConversions._

/**
 * Enable/disable monitoring of user actions on node.
 */
@GridInternal
class VisorToggleTaskMonitoringTask extends
    VisorMultiNodeTask[VisorToggleTaskMonitoringTaskArg, Boolean] {
    /**
     * Job that toggle node monitoring state on node.
     *
     * @param nid Node ID.
     * @param arg Task argument (monitoring is ON or OFF).
     */
    @impl def job(nid: UUID, arg: VisorToggleTaskMonitoringTaskArg): GridJobAdapter = new GridJobAdapter {
        // Filled in by resource injection before execute runs. The null initializer is only a
        // placeholder for the injected value.
        @GridInstanceResource
        private final val g: GridEx = null

        @impl def execute(): AnyRef = {
            if (arg.newState) g.enableEvents(VisorDataCollectorTask.VISOR_TASK_EVTS) else
                g.disableEvents(VisorDataCollectorTask.VISOR_TASK_EVTS)

            // The boolean is boxed to AnyRef because execute must return an object. reduce reads
            // it back with getData.
            g.allEventsUserRecordable(VisorDataCollectorTask.VISOR_TASK_EVTS).asInstanceOf[AnyRef]
        }
    }

    @impl def reduce(results: JList[GridJobResult]): Boolean = {
        // Building a Set collapses duplicate answers, so only the distinct values remain.
        val res = results.map(_.getData[Boolean]).toSet

        // The result is true when all nodes agree, even when all return false. Results true, true,
        // false give size 2, so the result is false. No results give size 0, which is also false.
        res.size == 1
    }
}

/**
 * Arguments for task `VisorToggleTaskMonitoringTask`.
 *
 * @param nodeIds Node Ids.
 * @param newState New monitoring state.
 */
case class VisorToggleTaskMonitoringTaskArg(
    @impl nodeIds: Set[UUID],
    newState: Boolean
    ) extends VisorMultiNodeArgument

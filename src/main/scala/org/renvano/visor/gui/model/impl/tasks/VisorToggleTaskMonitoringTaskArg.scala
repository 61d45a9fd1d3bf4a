package org.renvano.visor.gui.model.impl.tasks

import java.util.UUID
import org.renvano.grid.util.scala.impl

/**
 * Arguments for [[VisorToggleTaskMonitoringTask]].
 *
 * @param visorKey Unique key to get access to Visor node local map.
 * @param newState New state for task monitoring on node.
 *
 */
case class VisorToggleTaskMonitoringTaskArg(
    @impl nodeIds: Set[UUID],
    visorKey: String,
    newState: Boolean
)
    extends VisorMultiNodeArgument

package org.renvano.visor.gui.model.impl

import org.renvano.grid.events.GridEventAdapter
import java.util.UUID

/**
 * Event adapter to use with Visor GUI.
 *
 * @param nodeId Local node ID.
 */
private class VisorGridEventsLost(nodeId: UUID) extends GridEventAdapter(
    nodeId,
    "Some Visor events were lost and Visor may show inconsistent results. " +
    "Configure your grid to disable not important events.",
    115
)

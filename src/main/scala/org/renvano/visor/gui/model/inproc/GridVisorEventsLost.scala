package org.renvano.visor.gui.model.inproc

import org.renvano.grid.events.GridEventAdapter

import java.util.UUID

/**
 * Special event for Visor to detect that some of the events were lost.
 */
class GridVisorEventsLost(nodeId: UUID)
    extends GridEventAdapter(
        nodeId,
        "Some Visor events were lost and Visor may show inconsistent " +
        "results. Configure your grid to disable not important events.",
        115) {
}

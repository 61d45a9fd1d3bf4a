package org.renvano.visor.gui.model

import org.renvano.grid.GridNode
import org.renvano.grid.events.GridEventAdapter

// Event type 115 marks lost Visor events.
class VisorGridEventsLost(
        private[this] val node: GridNode)
    extends GridEventAdapter(node,
        "Some Visor events were lost and Visor may show inconsistent results. " +
            "Configure your grid to disable not important events.", 115) {
}

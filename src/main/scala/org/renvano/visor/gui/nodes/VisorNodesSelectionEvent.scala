package org.renvano.visor.gui.nodes

import java.util.UUID

/**
 * Visor nodes selection event.
 */
trait VisorNodesSelectionEvent {
    /**
     * Gets nodes IDs associated with this event.
     *
     * @return Nodes IDs associated with this event.
     */
    def nodeIds: Seq[UUID]

    /**
     * Gets source associated with this event.
     *
     * @return Source associated with this event.
     */
    def source: VisorNodesSelector
}

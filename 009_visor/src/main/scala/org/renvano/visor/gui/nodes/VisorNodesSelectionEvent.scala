package org.renvano.visor.gui.nodes

import java.util.UUID

/**
 * Provides information about changes in nodes selection.
 */
trait VisorNodesSelectionEvent {
    /** Current node selection. */
    def nodeIds: Seq[UUID]

    /** Source of this event. */
    def source: VisorNodesSelector
    
    /** `Empty selection` considered as `selection all`. */
    def emptyAsAll: Boolean
}

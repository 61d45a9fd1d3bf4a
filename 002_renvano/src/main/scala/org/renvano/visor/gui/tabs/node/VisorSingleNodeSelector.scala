package org.renvano.visor.gui.tabs.node

import java.util.UUID

import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelector}

/**
 * Selector for a single node.
 */
class VisorSingleNodeSelector(nid: UUID) extends VisorNodesSelector {
    private val nodeIds = Seq(nid)

    /**
     * Programmatic selection of current node.
     */
    def selectNode(sel: Boolean) {
        val evt = new VisorNodesSelectionEvent {
            val source = VisorSingleNodeSelector.this

            // If node doesn't exist - always deselect.
            val nodeIds =
                // Looked up when the event is built, so a node that has left gives an empty
                // selection.
                VisorGuiModel.cindy.nodesById.get(nid) match {
                    case None => Seq.empty
                    
                    // Qualified with the outer instance, because the inner val of the same name
                    // would otherwise refer to itself.
                    case Some(_) => VisorSingleNodeSelector.this.nodeIds
                }

            // Empty selection doesn't mean all nodes.
            override val emptyAsAll = false
        }

        fireNodesChanged(evt)
    }
}

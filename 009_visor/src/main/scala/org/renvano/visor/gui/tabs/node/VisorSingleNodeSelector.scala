/*
 * Selects one fixed node ID. selectNode fires a selection event that lists the node only while the
 * model knows it, and otherwise an empty list with emptyAsAll false.
 */
package org.renvano.visor.gui.tabs.node

import org.renvano.visor.gui.model.VisorGuiModel.cindy
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelector}

import java.util.UUID

/**
 * Selector of a single node.
 */
class VisorSingleNodeSelector(nid: UUID) extends VisorNodesSelector {
    /** Selected node IDs. */
    private[this] val nodeIds = Seq(nid)

    /**
     * Fire nodes changed with newly selected nodes
     */
    def selectNode(sel: Boolean) {
        val evt = new VisorNodesSelectionEvent {
            val source = VisorSingleNodeSelector.this

            // The sel argument is not read: the event's node IDs depend only on whether nid is
            // present in nodesById.
            val nodeIds = cindy.nodesById.get(nid) match {
                case None => Seq.empty
                case Some(node) => VisorSingleNodeSelector.this.nodeIds
            }

            val emptyAsAll = false
        }

        fireNodesChanged(evt)
    }
}

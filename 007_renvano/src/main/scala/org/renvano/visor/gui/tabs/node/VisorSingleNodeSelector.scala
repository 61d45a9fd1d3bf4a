package org.renvano.visor.gui.tabs.node

import java.util.UUID

import org.renvano.visor.gui.common.VisorRelatedPanelObserver
import org.renvano.visor.gui.model.VisorGuiModel

/**
 * Notifies observers about last clicked node from available in model.
 */
class VisorSingleNodeSelector(nid: UUID) extends VisorRelatedPanelObserver[UUID] {
    private[this] val nodeIds = Seq(nid)

    /**
     * Selects given node.
     */
    def selectNode() {
        fireFiltered(VisorGuiModel.cindy.nodesById.get(nid) match {
            // A node missing from the model fires an empty selection instead of its stale id.
            case None => Seq.empty[UUID]
            case Some(_) => nodeIds
        })
    }
}

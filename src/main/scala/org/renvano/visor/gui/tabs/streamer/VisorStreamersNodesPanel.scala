/*
 * Lists nodes for the streamers tab, either narrowed to nodes hosting selected streamers or
 * showing every node in owner mode. Both paths clear the selection, swap the model's filter, then
 * force an update.
 */
package org.renvano.visor.gui.tabs.streamer

import java.util.UUID
import org.renvano.visor.gui.common.VisorMasterPanel
import org.renvano.visor.gui.common.table.VisorTableSelectionMode
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorNode
import org.renvano.visor.gui.nodes.panels.VisorNodesPanel

/**
 * ==Overview==
 * Visor streamers nodes list.
 *
 * ==Usage==
 * Use [[onMasterChanged()]] to populate this list.
 */
final class VisorStreamersNodesPanel extends VisorNodesPanel(
    "Nodes With Streamers:",
    VisorTableSelectionMode.MULTIPLE,
    Seq(
        "No Nodes With Streamers",
        "Were any streamers configured?"
    )
) with VisorMasterPanel[String, UUID] {
    /**
     * Master view changed.
     */
    def onMasterChanged(parents: Seq[String]) {
        clearSelection()

        // A node stays only if a streamer it hosts is named in parents. Nodes with no streamer
        // entry fall back to an empty sequence and are hidden, and empty parents hides all nodes.
        mdl.filter = (n: VisorNode) => {
            VisorGuiModel.cindy.streamers.getOrElse(n.id, Seq.empty).exists(s => parents.contains(s.name))
        }

        forceUpdate()
    }

    /**
     * Switch to owner mode.
     */
    override def switch() {
        clearSelection()

        filterTf.clear()

        // Accept-all predicate, so owner mode shows every node.
        mdl.filter = (_: VisorNode) => {
            true
        }

        forceUpdate()
    }
}

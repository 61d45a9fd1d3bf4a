package org.renvano.visor.gui.tabs.data

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.table.VisorTableSelectionMode
import org.renvano.visor.gui.model.data.VisorNode
import org.renvano.visor.gui.nodes.panels.VisorNodesPanel

/**
 * Panel for caches nodes.
 */
class VisorCachesNodesPanel(title: String, filter: VisorNode => Boolean = (node: VisorNode) => true)
    extends VisorNodesPanel(title, VisorTableSelectionMode.MULTIPLE,
        Seq("No Nodes With Caches", "Make sure you connected to the right grid."), filter)
    with VisorCachesSelectionListener {
    /** Whether nodes selection driver or not. */
    var isNodesSelectionDriver = true

    /**
     * Listener for caches selection events.
     *
     * @param e Caches selection change event.
     */
    @impl override def onCachesSelectionChange(e: VisorCachesSelectionEvent) {
        // Refreshes the node list for the new cache selection first. When caches drive the
        // selection, any earlier node selection is then dropped.
        forceUpdate()

        if (!isNodesSelectionDriver)
            clearSelection()
    }
}

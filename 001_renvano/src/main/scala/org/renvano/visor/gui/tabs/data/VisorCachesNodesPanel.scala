/*
 * Node table with multiple selection that reacts to changes in cache selection; the default filter
 * accepts every node.
 */
package org.renvano.visor.gui.tabs.data

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.table.VisorTableSelectionMode
import org.renvano.visor.gui.model.data.VisorNode
import org.renvano.visor.gui.nodes.panels.VisorNodesPanel

/**
 * Panel to select nodes on which selected caches are configured.
 * @param title Panel title.
 * @param filter Nodes filter.
 */
class VisorCachesNodesPanel(
    title: String,
    filter: (VisorNode) => Boolean = (_) => true
) extends VisorNodesPanel(
    title,
    VisorTableSelectionMode.MULTIPLE,
    Seq("No Nodes With Caches", "Make sure you connected to the right grid."),
    filter
) with VisorCachesSelectionListener {
    /** Driver flag (by default `true`). */
    var isNodesSelectionDriver = true

    @impl def onCachesSelectionChange(e: VisorCachesSelectionEvent) {
        forceUpdate()

        // Node selection is cleared after each cache change only when nodes are not the driver, so
        // a node selection survives only while it drives.
        if (!isNodesSelectionDriver)
            clearSelection()
    }
}

package org.renvano.visor.gui.tabs.data

import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.common.VisorMasterPanel
import org.renvano.visor.gui.nodes.panels.VisorNodesPanel
import java.util.UUID
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.table.VisorTableSelectionMode

/**
 * Caches nodes panel.
 *
 * @param title Title.
 */
class VisorCachesNodesPanel(title: String) extends VisorNodesPanel(
    title,
    VisorTableSelectionMode.MULTIPLE,
    Seq("Topology Is Empty", "Make sure you connected to the right grid.")
) with VisorMasterPanel[String, UUID] {
    /**
     * Master changed default implementation.
     *
     * @param cacheNames Selected caches names.
     */
    @impl def onMasterChanged(cacheNames: Seq[String]) {
        // Filter nodes.
        mdl.filter = (n) => VisorGuiModel.cindy.caches.get(n.id) match {
            // Nodes without cache data, or caching none of the selected names, are hidden. An
            // empty selection hides every node.
            case Some(caches) => !caches.isEmpty && caches.exists(cacheNames contains _.name)
            case None => false
        }

        // Force nodes panel update.
        forceUpdate()
    }

    /**
     * Default implementation of switching mode.
     */
    override def switch() {
        clearSelection()

        filterTf.clear()
        // Drops the cache filter so every node shows again.
        mdl.filter = n => true

        forceUpdate()
    }
}

/*
 * A nodes panel with multiple selection and an optional node filter that accepts every node by
 * default; it redraws itself whenever a cache selection changes.
 */
package org.renvano.visor.gui.tabs.data

import org.renvano.visor.gui.common.table.VisorTableSelectionMode
import org.renvano.visor.gui.model.VisorNode
import org.renvano.visor.gui.nodes.panels.VisorNodesPanel
import org.renvano.grid.util.scala.impl

/**
 * Cache nodes panel.
 *
 * @param title Panel title.
 * @param filter Nodes filter.
 */
class VisorCachesNodesPanel(
    title: String,
    filter: (VisorNode) => Boolean = _ => true
) extends VisorNodesPanel(
    title,
    VisorTableSelectionMode.MULTIPLE,
    Seq("No Nodes With Caches", "Make sure you connected to the right grid."),
    filter
) with VisorCachesSelectionListener {
    /** Selection change handler. */
    @impl def onChange(e: VisorCachesSelectionEvent) {
        // The event's content is not read here; any selection change simply forces the panel to
        // refresh.
        forceUpdate()
    }
}

/*
 * Multi-select nodes panel for the tasks tab that listens both for driver changes and for task
 * session selection. When sessions are the driver, each session selection change refreshes this
 * panel.
 */
package org.renvano.visor.gui.tabs.compute

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.table.VisorTableSelectionMode
import org.renvano.visor.gui.model.VisorNode
import org.renvano.visor.gui.nodes.panels.VisorNodesPanel

/**
 * Nodes panel that is used in tasks tab.
 */
final class VisorTasksNodesPanel(title: String = "Nodes",
    filter: VisorNode => Boolean) extends VisorNodesPanel(title, VisorTableSelectionMode.MULTIPLE,
    Seq("No Nodes With Tasks", "Were any tasks executed?"), filter) with VisorTasksDriverSelectionListener
    with VisorTasksSessionsSelectionListener {
    /** Indicates whether or not nodes selection panel is driver. */
    @volatile var isNodesDriver: Boolean = false

    @impl def onDriverChange(isNodesDriver: Boolean) {
        this.isNodesDriver = isNodesDriver

        // Drops the old selection because it was made under the other driver.
        clearSelection()
        forceUpdate()
    }

    @impl def onTasksSessionsSelectionChange(e: VisorTasksSessionsSelectionEvent) {
        // When this panel is the driver, its contents come from its own selection, so session
        // changes are ignored.
        if (!isNodesDriver)
            forceUpdate()
    }
}

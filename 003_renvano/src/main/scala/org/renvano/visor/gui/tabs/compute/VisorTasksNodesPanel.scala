/*
 * Holds a nodes table with multiple selection that tracks whether nodes or sessions drive the
 * selection. While sessions drive, each session selection change clears this table's selection and
 * forces a refresh.
 */
package org.renvano.visor.gui.tabs.compute

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.table.VisorTableSelectionMode
import org.renvano.visor.gui.model.data.VisorNode
import org.renvano.visor.gui.nodes.panels.VisorNodesPanel

/**
 * Nodes panel.
 */
final class VisorTasksNodesPanel(title: String = "Nodes:", filter: (VisorNode) => Boolean)
    extends VisorNodesPanel(
        title,
        VisorTableSelectionMode.MULTIPLE,
        Seq("No Nodes With Tasks", "Were any tasks executed?"),
        filter) with VisorTasksDriverSelectionListener with VisorTasksSessionsSelectionListener {
    // Whether nodes or sessions panel is driving.
    @volatile var isNodesDriver = false

    /**
     * Driver was changed.
     */
    @impl def onDriverChange(isNodesDriver: Boolean) {
        // The new role is stored before onToggleDriver runs, so later session events see it.
        this.isNodesDriver = isNodesDriver

        onToggleDriver()
    }

    /**
     * Selection has changed in sessions table.
     */
    @impl def onTasksSessionsSelectionChange(e: VisorTasksSessionsSelectionEvent) {
        // When nodes drive, session changes are ignored so the user's node selection is kept.
        if (!isNodesDriver) {
            clearSelection()

            forceUpdate()
        }
    }
}

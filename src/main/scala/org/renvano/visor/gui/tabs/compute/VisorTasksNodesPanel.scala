package org.renvano.visor.gui.tabs.compute

import org.renvano.grid._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorNode
import org.renvano.visor.gui.nodes.panels.VisorNodesPanel
import org.renvano.visor.gui.common.table.VisorTableSelectionMode._

import java.util.UUID

/**
 * Visor tasks nodes panel.
 */
final class VisorTasksNodesPanel(title: String = "Nodes:") extends VisorNodesPanel(title, MULTIPLE,
    Seq("No Nodes With Tasks", "Were any tasks executed?")) with VisorMasterPanel[GridUuid, UUID] {
    /** Updates UI innards when parent master view changes. */
    @impl def onMasterChanged(parents: Seq[GridUuid]) {
        // Invalidate internal state.
        clearSelection()

        // Keep only nodes that ran at least one session whose id is among the selected parents; an
        // empty parent selection hides every node.
        mdl.filter = (n: VisorNode) => {
            VisorGuiModel.cindy.sessions.filter(s => parents.contains(s.id)).exists(_.nodeIds.contains(n.id))
        }

        // Update panel.
        forceUpdate()
    }

    /** Switch away from these panel. */
    override def switch() {
        clearSelection()
        filterTf.clear()

        // Accept every node again, undoing the restriction set by onMasterChanged.
        mdl.filter = (_) => true

        // Update panel.
        forceUpdate()
    }

    /** Resets last selection and marks panel as updated. */
    def updateRelated() {
        lastSelUuids = Seq(null)

        updated()
    }
}

package org.renvano.visor.gui.tabs.mongo

import org.renvano.visor.gui.common.table.VisorTableSelectionMode._
import org.renvano.visor.gui.common.VisorDrivable
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorNode
import org.renvano.visor.gui.nodes.panels.VisorNodesPanel
import org.renvano.grid.util.scala.impl

/**
 * MongoDB accelerator nodes panel.
 */
class VisorMongoNodesPanel extends VisorNodesPanel("MongoDB Accelerator Nodes:", MULTIPLE,
    Seq("No Nodes With MongoDB Accelerator", "Make sure you connected to the right grid.")) with
    VisorMongoDatabasesSelectionListener with VisorDrivable {

    /** Last databases selected by user. */
    private var lastDatabases = Seq.empty[String]

    /**
     * Node filter: nodes with MongoDB accelerator, limited to the last selected databases
     * unless this panel is the driver or nothing is selected.
     *
     * @param n Node to check.
     */
    private[this] def filter(n: VisorNode): Boolean =
        // The driver panel, or an empty selection, shows every node with an accelerator, ignoring
        // the last selected databases.
        if (isDriver || lastDatabases.isEmpty)
            VisorGuiModel.cindy.mongos.keySet.contains(n.id)
        else {
            VisorGuiModel.cindy.mongos.get(n.id) match {
                // Keeps the node if it holds at least one of the selected databases.
                case Some(m) => lastDatabases.intersect(m.metrics.databaseMetrics.map(_.name)).nonEmpty
                case None => false
            }
        }

    // The filter reads isDriver and lastDatabases on each call, so forceUpdate applies their
    // current values.
    this.mdl.filter = filter _

    /**
     * @param e Databases selection change event.
     */
    @impl def onMongoDatabasesSelectionChanged(e: VisorMongoDatabasesSelectionEvent) {
        // The driver panel ignores selection events and keeps showing all accelerator nodes.
        if (!isDriver) {
            lastDatabases = e.databases

            clearSelection()

            forceUpdate()
        }
    }

    /**
     * Becoming or ceasing to be the driver switches the filter branch, so rows are filtered again.
     */
    @impl def onDriverChange() {
        forceUpdate()
    }
}

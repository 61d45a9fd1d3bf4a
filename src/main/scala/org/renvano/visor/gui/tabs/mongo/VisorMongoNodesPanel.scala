/*
 * Shows the grid nodes that run the MongoDB Accelerator and lets several be selected at once. When
 * a database selection event arrives, the panel narrows the list to nodes holding collections of
 * those databases. When the panel is the driver, or nothing is selected, it shows every node known
 * to the Mongo model. The filter is installed on the panel model at construction, and the
 * selection and driver callbacks then force updates that re-run it.
 */
package org.renvano.visor.gui.tabs.mongo

import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.nodes.panels.VisorNodesPanel
import org.renvano.visor.gui.common.table.VisorTableSelectionMode._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.data.VisorNode
import org.renvano.visor.gui.common.VisorDrivable

/**
 * Nodes panel with support for driver.
 */
class VisorMongoNodesPanel extends VisorNodesPanel(
    "MongoDB Accelerator Nodes",
    MULTIPLE,
    Seq(
        "No Nodes With MongoDB Accelerator",
        "Make sure you connected to the right grid."
    )
) with VisorMongoDatabasesSelectionListener with VisorDrivable {
    /**
     * Database names from the last event received while not the driver; an empty sequence means no
     * narrowing.
     */
    private[this] var lastDatabases = Seq.empty[String]

    /**
     * Filter by `dbName`.
     *
     * @param n Node to filter.
     * @return `True` if Node is not filtered out.
     */
    private[this] def filter(n: VisorNode) =
        // Example: selected ["a","b"] and the node's collection dbNames ["b","c"] intersect to
        // ["b"], which is non-empty, so the node is shown.
        if (!isDriver && lastDatabases.nonEmpty) {
            VisorGuiModel.cindy.mongos.get(n.id) match {
                case Some(m) =>
                    lastDatabases.intersect(
                        m.metrics.collectionMetrics.map(_.dbName)
                    ).nonEmpty
                // A node absent from the Mongo model is always hidden while a selection applies.
                case None => false
            }
        }
        else
            VisorGuiModel.cindy.mongos.keySet.contains(n.id)

    /**
     * MongoDatabase selection listener callback.
     *
     * @param e MongoDatabase selection change event.
     */
    @impl def onMongoDatabasesSelectionChanged(e: VisorMongoDatabasesSelectionEvent) {
        // Events arriving while this panel is the driver are dropped, so lastDatabases keeps its
        // earlier value and applies again once it stops being the driver.
        if (!isDriver) {
            lastDatabases = e.databases

            forceUpdate()
        }
    }

    /**
     * Callback for driver changes.
     */
    @impl def onDriverChange() {
        // A driver change alone switches which filter branch runs, so the list must be rebuilt.
        forceUpdate()
    }

    // Show only nodes that pass the databases filter.
    {
        // Runs once during construction, after lastDatabases is initialised.
        mdl.filter = (n: VisorNode) => filter(n)
    }
}

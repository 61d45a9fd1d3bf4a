/*
 * Node table driven by a master panel of Data Region names. A master selection change makes the
 * table show only nodes whose region metrics include a selected name. Calling switch clears the
 * selection and text filter and shows every node again.
 */
package org.renvano.visor.gui.tabs.data

import java.util.UUID

import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.gui.common.VisorMasterPanel
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorNode
import org.renvano.visor.gui.nodes.panels.VisorNodesPanel

/**
 * Table with nodes, filtered by selected Data Regions.
 *
 * @param title Table title.
 */
class VisorDataRegionMetricsNodesPanel(title: String)
    extends VisorNodesPanel(
        title,
        "MemoryMetricsTab",
        Seq("Topology Is Empty", "Make sure you connected to the right grid."))
    with VisorMasterPanel[String, UUID] {
    /** Change filter for nodes table on Data Regions selection changes. */
    @impl def onMasterChanged(policies: Seq[String]) {
        // For example, with policies Seq("A"), a node whose metrics hold regions "A" and "B" is
        // kept. A node with no metrics entry is always hidden.
        mdl.filter = (n: VisorNode) ⇒ {
            VisorGuiModel.cindy.dataRegionMetrics.get(n.id) match {
                case Some(mm) ⇒ mm.nonEmpty && mm.exists(c ⇒ policies.contains(c.getName))
                case None => false
            }
        }

        forceUpdate()
    }

    override def switch() {
        clearSelection()

        filterTf.clear()

        // Drops the region filter set by onMasterChanged, so all nodes are listed.
        mdl.filter = (_: VisorNode) ⇒ true

        forceUpdate()
    }
}

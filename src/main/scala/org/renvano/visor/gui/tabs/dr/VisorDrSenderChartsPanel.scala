package org.renvano.visor.gui.tabs.dr

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.VisorChartPanel
import org.renvano.visor.gui.charts.models.{VisorDrSenderDataNodesChartModel, VisorDrSenderHubsChartModel}
import org.renvano.visor.gui.common.VisorRelatedPanelObserver2
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

import javax.swing.JTabbedPane

import java.util.UUID

/**
 * Data replication sender charts panel.
 *
 * @param dataNodes Data nodes panel observer.
 * @param sndHubs Sender hubs panel observer.
 * @param prefGrp Preferences group.
 * @param owner Parent tabbed pane.
 */
class VisorDrSenderChartsPanel(
    dataNodes: VisorRelatedPanelObserver2[UUID, String],
    sndHubs: VisorRelatedPanelObserver2[UUID, String],
    prefGrp: String,
    owner: JTabbedPane)
    extends VisorChartPanel(owner) {
    assert(dataNodes != null)
    assert(sndHubs != null)

    private[this] val dataNodesMdl = new VisorDrSenderDataNodesChartModel(prefGrp)
    private[this] val sndHubsMdl = new VisorDrSenderHubsChartModel(prefGrp)

    // Each model is registered with its observer here and removed in cleanup, so these two pairs
    // must stay matched.
    dataNodes.addRelated(dataNodesMdl)
    sndHubs.addRelated(sndHubsMdl)

    // Add controls and chart panel to content.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,grow]15[fill,grow]", "[][fill,grow]").
        add(header(dataNodesMdl, "Data Nodes Metrics")).
        add(header(sndHubsMdl, "Sender Hubs Metrics")).
        add(chart(dataNodesMdl)).
        add(chart(sndHubsMdl))

    /**
     * Clean-up panel.
     */
    @impl def cleanup() {
        // Clearing and removing listeners come before unregistering the models.
        clear()
        removeListeners()

        // The same model instances registered in the constructor must be passed here; a new
        // instance would leave the registered one attached.
        dataNodes.removeRelated(dataNodesMdl)
        sndHubs.removeRelated(sndHubsMdl)
    }
}

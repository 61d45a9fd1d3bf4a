/*
 * Shows two time-line charts side by side, one for data-node metrics and one for receiver-hub
 * metrics, each drawn from its own chart model. Each model is registered as a listener on its
 * related panel, so those panels feed it data, and each chart is built on its model after that
 * registration. updateCharts redraws both charts and clear empties them. cleanup clears them,
 * detaches the charts' listeners and unregisters both models, undoing what the constructor set up.
 */
package org.renvano.visor.gui.tabs.dr

import javax.swing.JTabbedPane

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.VisorChartPanel
import org.renvano.visor.gui.charts.models.{VisorDrReceiverDataNodesChartModel, VisorDrReceiverHubsChartModel}
import org.renvano.visor.gui.charts.timeline.VisorTimeLineChart
import org.renvano.visor.gui.common.VisorRelatedPanelObserver2
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

import java.util.UUID

/**
 * Receiver metrics charts panel.
 *
 * @param dataNodes Data nodes panel.
 * @param rcvHubs Receiver hubs panel.
 * @param prefGrp Preference group.
 * @param owner Owner tabbed pane.
 */
class VisorDrReceiverChartsPanel(
    dataNodes: VisorRelatedPanelObserver2[UUID, String],
    rcvHubs: VisorRelatedPanelObserver2[UUID, Byte],
    prefGrp: String,
    owner: JTabbedPane
) extends VisorChartPanel(owner) {
    // Both related panels are used at once, when the constructor registers the models, and again
    // by cleanup.
    assert(dataNodes != null)
    assert(rcvHubs != null)

    /** Models. */
    private[this] val dataNodesMdl = new VisorDrReceiverDataNodesChartModel(prefGrp)
    private[this] val rcvHubsMdl = new VisorDrReceiverHubsChartModel(prefGrp)

    // Register models as listeners of related panels.
    dataNodes.addRelated(dataNodesMdl)
    // cleanup is the only place these registrations are removed, so the panel should be cleaned up
    // before it is dropped.
    rcvHubs.addRelated(rcvHubsMdl)

    /** Charts. */
    private[this] val nodesChart = new VisorTimeLineChart(dataNodesMdl)
    private[this] val rcvHubsChart = new VisorTimeLineChart(rcvHubsMdl)

    // Layout charts.
    VisorMigLayoutHelper.apply(this, "ins 0, wrap", "[fill,grow]15[fill,grow]", "[][fill,grow]")
        .add(panel(dataNodesMdl, "Data Nodes Metrics"))
        .add(panel(rcvHubsMdl, "Receiver Hubs Metrics"))
        .add(nodesChart)
        .add(rcvHubsChart)

    /**
     * Each chart refreshes its own series from its own model, and the two refreshes do not depend
     * on each other.
     */
    @impl override protected def updateCharts() {
        nodesChart.updateChartSeries()
        rcvHubsChart.updateChartSeries()
    }

    @impl override def clear() {
        nodesChart.clear()
        rcvHubsChart.clear()
    }

    @impl override def cleanup() {
        // Clears first, then removes the listeners in the reverse order of the constructor's
        // setup.
        clear()

        nodesChart.removeListeners()
        rcvHubsChart.removeListeners()

        // Stop listening to panel events.
        dataNodes.removeRelated(dataNodesMdl)
        rcvHubs.removeRelated(rcvHubsMdl)
    }
}

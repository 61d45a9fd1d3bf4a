/*
 * Shows two timeline charts side by side, one for job counts and one for job execution times, each
 * under a banner holding a period chooser and a legend. toggleTaskMonitoringEnabled switches the
 * panel between two states. Enabling runs init, which registers both chart models with the source
 * observer and with this panel, passes them the node IDs and activates the banners. Disabling runs
 * cleanup, which clears the charts, removes their listeners, unregisters the models from the
 * source and deactivates the banners. updateCharts redraws the series only while the global model
 * reports task monitoring as enabled.
 */
package org.renvano.visor.gui.tabs.compute

import javax.swing.JTabbedPane
import org.renvano.visor.gui.charts.models._
import org.renvano.visor.gui.charts.timeline._
import org.renvano.visor.gui.charts.VisorChartPanel
import org.renvano.visor.gui.common.{VisorMasterPanelObserver, VisorRelatedPanelObserver}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorGuiModel
import java.util.UUID
import org.renvano.grid.util.scala.impl

/**
 * "Task monitoring" panel.
 */
class VisorTasksChartsPanel(
    src: VisorRelatedPanelObserver[UUID],
    prefGrp: String,
    owner: JTabbedPane
) extends VisorChartPanel(owner) with VisorMasterPanelObserver[UUID] {
    /** Data model for charts with jobs count. */
    private[this] val countsMdl = new VisorJobCountsChartModel(prefGrp)

    /** Data model for charts with jobs time.  */
    private[this] val timesMdl = new VisorJobTimesChartModel(prefGrp)

    /** Chart with job counts. */
    private[this] val countsChart = new VisorTimeLineChart(countsMdl)

    /** Chart with job execution times. */
    private[this] val timesChart = new VisorTimeLineChart(timesMdl)

    /** Chart banner, chart period combobox and legends panel. */
    private[this] val (cntChartBanner, cntChooser, cntLegend) = build(countsMdl, "Count Metrics")

    /** Chart banner, chart period combobox and legends panel. */
    private[this] val (timeChartBanner, timeChooser, timeLegend) = build(timesMdl, "Time Metrics")

    // Layout charts on panel.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,50%]15[fill,50%]", "[][fill,grow]")
        .add(cntChartBanner)
        .add(timeChartBanner)
        .add(countsChart)
        .add(timesChart)

    /**
     * Update charts callback.
     */
    @impl override protected def updateCharts() {
        // When task monitoring is off, neither chart's series is updated, so the charts keep
        // whatever they last showed.
        if (VisorGuiModel.cindy.taskMonitoringEnabled) {
            countsChart.updateChartSeries()
            timesChart.updateChartSeries()
        }
    }

    /**
     * Clear charts callback.
     */
    @impl override def clear() {
        // Both charts are always cleared together, so the count and time views stay in step.
        countsChart.clear()
        timesChart.clear()
    }

    /**
     * Cleanup resources.
     */
    def cleanup() {
        // Clear this panel.
        clear()

        // Stop listen to charts.
        countsChart.removeListeners()
        // Listeners are removed only after both charts have been cleared.
        timesChart.removeListeners()

        // Stop monitoring all related entities.
        src.removeRelated(countsMdl)
        // This undoes the two src.addRelated calls made in init.
        src.removeRelated(timesMdl)

        // Disable chart banners.
        setActive(false)
    }

    /**
     * On task monitoring toggle handler.
     *
     * @param state `True` if task monitoring enabled.
     * @param nids Nodes Ids where task monitoring should be enabled or disabled.
     */
    def toggleTaskMonitoringEnabled(state: Boolean, nids: Seq[UUID]) {
        // true runs init with the given node IDs, and false runs cleanup; the node IDs are ignored
        // when disabling.
        if (state)
            init(nids)
        else
            cleanup()
    }

    /**
     * Sets monitored nodes in existing charts.
     *
     * @param nids Sequence of node IDs where task monitoring enabled.
     */
    private def init(nids: Seq[UUID]) {
        // Start monitoring all related entities.
        src.addRelated(countsMdl)
        // Both models are registered, so the source observer tracks each of them as a related
        // entity.
        src.addRelated(timesMdl)

        // To start listen mode changes.
        addRelated(countsMdl)
        addRelated(timesMdl)

        // Add listening for created charts.
        countsMdl.onRelatedChanged(nids)
        // The node IDs passed in go straight to each model, giving both charts their initial set
        // of monitored nodes.
        timesMdl.onRelatedChanged(nids)

        // Set initial state for chart banners.
        setActive(true)
    }

    /**
     * Enable/disable chart banner.
     *
     * @param active `True` to enable banner controls.
     */
    def setActive(active: Boolean) {
        // Each banner's period chooser and legend are switched together. init passes true and
        // cleanup passes false.
        cntChooser.spanEnabled(active)
        cntLegend.legendsActive(active)

        timeChooser.spanEnabled(active)
        timeLegend.legendsActive(active)
    }
}

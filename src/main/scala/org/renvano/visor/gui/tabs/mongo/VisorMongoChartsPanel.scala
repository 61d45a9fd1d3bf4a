package org.renvano.visor.gui.tabs.mongo

import javax.swing._

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.models.{VisorMongoCountersChartModel, VisorMongoTimesChartModel}
import org.renvano.visor.gui.charts.timeline._
import org.renvano.visor.gui.charts.{VisorChartPanel, VisorChartPopupUtils}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.nodes.VisorNodesSelector

/**
 * Panel with charts for mongo queries metrics.
 *
 * @param colsSelector Collections selector.
 * @param nodesSelector Nodes selector.
 * @param owner Owner tabbed pane.
 * @param prefGroup Preferences prefix.
 */
class VisorMongoChartsPanel(
    colsSelector: VisorMongoCollectionsSelector,
    nodesSelector: VisorNodesSelector,
    owner: JTabbedPane,
    prefGroup: String) extends VisorChartPanel {
    /** Model with throughput metrics. */
    private[this] val throughputMdl = new VisorMongoCountersChartModel(prefGroup)

    /** Model with execution time metrics. */
    private[this] val timeMdl = new VisorMongoTimesChartModel(prefGroup)

    // Both models follow collection and node selection; cleanup removes these same four
    // registrations, so a listener added here needs a matching removal there.
    colsSelector.addMongoCollectionsSelectionListener(throughputMdl)
    colsSelector.addMongoCollectionsSelectionListener(timeMdl)

    nodesSelector.addNodesSelectionListener(throughputMdl)
    nodesSelector.addNodesSelectionListener(timeMdl)

    /** Chart for throughput metrics. */
    private[this] val throughputChart = new VisorTimeLineChart(throughputMdl)

    /** Chart for execution time metrics. */
    private[this] val timeChart = new VisorTimeLineChart(timeMdl)

    /** Chart header panel with span chooser and popup link. */
    private[this] def panel(m: VisorTimeLineChartModel, name: String): JPanel =
        // The span chooser and popup link sit centred between the pushes, 20 pixels apart.
        VisorMigLayoutHelper(new JPanel(), "ins 0", "push[]20[fill]push").
            add(new VisorTimeLineChartSpanChooser(m)).
            add(VisorChartPopupUtils.link(m, name, owner)).
            container

    // With "wrap" after two columns, the two header panels fill the first row and the two charts
    // the second; only the chart row grows, so add order must stay headers then charts.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,50%]15[fill,50%]", "[][fill,grow]").
        add(panel(throughputMdl, "Operations Throughput")).
        add(panel(timeMdl, "Operations Time")).
        // Throughput chart.
        add(throughputChart).
        // Execution time chart.
        add(timeChart)

    /**
     * Updates charts series.
     */
    @impl def updateCharts() {
        // Update panels.
        throughputChart.updateChartSeries()
        timeChart.updateChartSeries()
    }

    /**
     * Clears charts.
     */
    @impl def clear() {
        // Clear panels.
        throughputChart.clear()
        timeChart.clear()
    }

    /**
     * Clears charts and unregisters listeners.
     */
    @impl def cleanup() {
        clear()

        // Unregister listeners.
        throughputChart.removeListeners()
        timeChart.removeListeners()

        // Remove listeners from collections selector.
        colsSelector.removeMongoCollectionsSelectionListener(throughputMdl)
        // Removal must name the same model instances that were registered in the constructor.
        colsSelector.removeMongoCollectionsSelectionListener(timeMdl)

        // Remove listeners from nodes selector.
        nodesSelector.removeNodesSelectionListener(throughputMdl)
        nodesSelector.removeNodesSelectionListener(timeMdl)
    }
}

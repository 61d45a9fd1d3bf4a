package org.renvano.visor.gui.tabs.data

import org.renvano.visor.gui.charts.models.{VisorCachesOperationsChartModel, VisorCachesSizesChartModel}
import javax.swing.{JTabbedPane, JPanel}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.charts.{VisorChartPopupUtils, VisorChartPanel}
import org.renvano.visor.gui.charts.timeline.{VisorTimeLineChartSpanChooser, VisorTimeLineChartModel, VisorTimeLineChart}
import org.renvano.visor.gui.nodes.VisorNodesSelector
import org.renvano.grid.util.scala.impl

/**
 * Time line charts panel for caches.
 */
class VisorCachesChartsPanel(
    nodesSrc: VisorNodesSelector,
    cachesSrc: VisorCachesSelector,
    prefGroup: String,
    owner: JTabbedPane) extends VisorChartPanel {
    assert(nodesSrc != null)
    assert(cachesSrc != null)

    /** Operations metrics chart model. */
    private[this] val mdlOprMetrics = new VisorCachesOperationsChartModel(prefGroup)

    /** Size metrics chart model. */
    private[this] val mdlSizeMetrics = new VisorCachesSizesChartModel(prefGroup)

    // Each model listens to both node and cache selection. cleanup() must undo all four
    // subscriptions, or the sources keep notifying models of a discarded panel.
    nodesSrc.addNodesSelectionListener(mdlOprMetrics)
    cachesSrc.addCachesSelectionListener(mdlOprMetrics)

    nodesSrc.addNodesSelectionListener(mdlSizeMetrics)
    cachesSrc.addCachesSelectionListener(mdlSizeMetrics)

    /** Operations metrics time line chart. */
    private[this] val chartOprMetrics = new VisorTimeLineChart(mdlOprMetrics)

    /** Size metrics time line chart. */
    private[this] val chartSizeMetrics = new VisorTimeLineChart(mdlSizeMetrics)

    /**
     * Update charts data.
     */
    @impl protected def updateCharts() {
        chartOprMetrics.updateChartSeries()
        chartSizeMetrics.updateChartSeries()
    }

    /**
     * Clears time line for charts.
     */
    @impl override def clear() {
        chartOprMetrics.clear()
        chartSizeMetrics.clear()
    }

    /**
     * Cleanup resources and subscriptions.
     */
    @impl override def cleanup() {
        // Clears the timelines first, then detaches chart listeners, then unsubscribes each model
        // from both selectors, mirroring the subscriptions made at construction.
        clear()

        chartOprMetrics.removeListeners()
        chartSizeMetrics.removeListeners()

        nodesSrc.removeNodesSelectionListener(mdlOprMetrics)
        cachesSrc.removeCachesSelectionListener(mdlOprMetrics)

        nodesSrc.removeNodesSelectionListener(mdlSizeMetrics)
        cachesSrc.removeCachesSelectionListener(mdlSizeMetrics)
    }

    /**
     * Creates panel for chart.
     *
     * @param m Model for chart.
     * @param name Chart name to show in popup menu.
     * @return Panel with chart control.
     */
    private[this] def panel(m: VisorTimeLineChartModel, name: String): JPanel = {
        // The push gaps center the span chooser and popup link as a pair, 20 pixels apart, with no
        // insets.
        VisorMigLayoutHelper(new JPanel(), "ins 0", "push[]20[fill]push").add(new VisorTimeLineChartSpanChooser(m)).
            add(VisorChartPopupUtils.link(m, name, owner)).container.asInstanceOf[JPanel]
    }

    // Two 50% columns, 15 pixels apart, wrapping after two components. Row one holds the control
    // panels and row two the charts, which grow vertically. The add order decides cell placement.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,50%]15[fill,50%]", "[][fill,grow]").
        add(panel(mdlOprMetrics, "Operations Metrics")).
        add(panel(mdlSizeMetrics, "Size Metrics")).
        add(chartOprMetrics).
        add(chartSizeMetrics)
}

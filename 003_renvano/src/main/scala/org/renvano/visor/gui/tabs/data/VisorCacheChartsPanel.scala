package org.renvano.visor.gui.tabs.data

import org.renvano.visor.gui.charts.models._
import javax.swing._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.{VisorChartPopupUtils, VisorChartPanel}
import org.renvano.visor.gui.charts.timeline.{VisorTimeLineChartSpanChooser, VisorTimeLineChart, VisorTimeLineChartModel}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.nodes.VisorNodesSelector

/**
 * Time line charts panel for single cache.
 */
class VisorCacheChartsPanel(
    cacheName: String,
    nodesSrc: VisorNodesSelector,
    prefGroup: String,
    owner: JTabbedPane) extends VisorChartPanel {
    assert(cacheName != null)
    assert(nodesSrc != null)

    /** Operations metrics chart model. */
    private[this] val mdlOprMetrics = new VisorCacheOperationsChartModel(cacheName, prefGroup)

    /** Size charts data model. */
    private[this] val mdlSizeMetrics = new VisorCacheSizesChartModel(cacheName, prefGroup)

    // Both models subscribe to node selection here; cleanup() must remove them, or nodesSrc keeps
    // notifying them after this panel is discarded.
    nodesSrc.addNodesSelectionListener(mdlOprMetrics)
    nodesSrc.addNodesSelectionListener(mdlSizeMetrics)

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
        // Clears the chart timelines before detaching listeners and unsubscribing the models from
        // node selection.
        clear()

        chartOprMetrics.removeListeners()
        chartSizeMetrics.removeListeners()

        nodesSrc.removeNodesSelectionListener(mdlOprMetrics)
        nodesSrc.removeNodesSelectionListener(mdlSizeMetrics)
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

    // Two columns of 50% each, 15 pixels apart, wrapping after two components. Row one holds the
    // control panels and row two the charts, which grow to fill the height. The add order sets
    // which cell each one lands in.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,50%]15[fill,50%]", "[][fill,grow]").
        add(panel(mdlOprMetrics, "Operations Metrics")).
        add(panel(mdlSizeMetrics, "Size Metrics")).
        add(chartOprMetrics).
        add(chartSizeMetrics)
}

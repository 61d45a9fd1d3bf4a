/*
 * Shows two time-line charts of cache metrics side by side, one for average operations and one for
 * sizes. Each chart's model is fed by both the node source and the cache selector, so picking
 * nodes or caches changes what is plotted. The parent chart panel calls updateCharts to redraw
 * both series. cleanup undoes every registration made at construction and must run when the panel
 * is discarded, or the sources keep notifying the models.
 */
package org.renvano.visor.gui.tabs.data

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.models.VisorCachesSizesChartModel
import org.renvano.visor.gui.charts.models.VisorCachesOperationsChartModel
import org.renvano.visor.gui.charts.timeline.VisorTimeLineChart
import org.renvano.visor.gui.charts.VisorChartPanel
import org.renvano.visor.gui.common.VisorRelatedPanelObserver
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import java.util.UUID
import javax.swing.JTabbedPane

/**
 * Caches charts panel.
 */
class VisorCachesChartsPanel(
    nodesSrc: VisorRelatedPanelObserver[UUID],
    cachesSrc: VisorCachesSelector,
    prefGrp: String,
    owner: JTabbedPane
) extends VisorChartPanel(owner) {
    assert(nodesSrc != null)
    assert(cachesSrc != null)

    /** Operations metrics model. */
    private[this] val oprMetricsMdl = new VisorCachesOperationsChartModel(prefGrp)

    /** Size metrics model. */
    private[this] val sizeMetricsMdl = new VisorCachesSizesChartModel(prefGrp)

    nodesSrc.addRelated(oprMetricsMdl)
    cachesSrc.addCachesSelectionListener(oprMetricsMdl)

    nodesSrc.addRelated(sizeMetricsMdl)
    cachesSrc.addCachesSelectionListener(sizeMetricsMdl)

    /** Operations chart. */
    private[this] val chartOprMetrics = new VisorTimeLineChart(oprMetricsMdl)

    /** Size chart. */
    private[this] val chartSizeMetrics = new VisorTimeLineChart(sizeMetricsMdl)

    // Sets up two equal columns 15 px apart, where wrap starts a new row after every two cells.
    // The titled header panels therefore fill the first row, and the charts fill the second row,
    // which takes the remaining height.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,50%]15[fill,50%]", "[][fill,grow]")
        .add(panel(oprMetricsMdl, "Average Operations Metrics"))
        .add(panel(sizeMetricsMdl, "Size Metrics"))
        .add(chartOprMetrics)
        .add(chartSizeMetrics)

    @impl override protected def updateCharts() {
        chartOprMetrics.updateChartSeries()
        chartSizeMetrics.updateChartSeries()
    }

    @impl override def clear() {
        chartOprMetrics.clear()
        chartSizeMetrics.clear()
    }

    @impl override def cleanup() {
        clear()

        chartOprMetrics.removeListeners()
        chartSizeMetrics.removeListeners()

        nodesSrc.removeRelated(oprMetricsMdl)
        cachesSrc.removeCachesSelectionListener(oprMetricsMdl)

        nodesSrc.removeRelated(sizeMetricsMdl)
        cachesSrc.removeCachesSelectionListener(sizeMetricsMdl)
    }
}

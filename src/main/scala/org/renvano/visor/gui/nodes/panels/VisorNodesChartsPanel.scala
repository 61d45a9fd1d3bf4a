/*
 * Shows two side-by-side timeline charts for nodes: average CPU and heap usage, and heap sizes.
 * Each chart draws from its own model, built with the node filter and preference group and
 * registered with src through addRelated. The `build` call returns a banner, a span chooser and a
 * legend for each chart. Refresh and clear calls go to both charts in the same way. `cleanup` also
 * detaches the charts' listeners and unregisters both models, so it belongs at the end of the
 * panel's life.
 */
package org.renvano.visor.gui.nodes.panels

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.{VisorChartLegend, VisorChartPanel}
import org.renvano.visor.gui.charts.models.{VisorHeapChartModel, VisorCpuHeapChartModel}
import org.renvano.visor.gui.charts.timeline.{VisorTimeLineChart, VisorTimeLineChartSpanChooser}
import org.renvano.visor.gui.common.VisorRelatedPanelObserver
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.data.VisorNode
import javax.swing.JTabbedPane
import java.util.UUID

/**
 * Charts panel of the node.
 */
class VisorNodesChartsPanel(src: VisorRelatedPanelObserver[UUID], filter: VisorNode => Boolean = _ => true,
    prefGrp: String, owner: JTabbedPane) extends VisorChartPanel(owner) {
    /** CPU and Heap used model. */
    private[this] val cpuMdl = new VisorCpuHeapChartModel(filter, prefGrp)

    /** Heap sizes model. */
    private[this] val heapMdl = new VisorHeapChartModel(filter, prefGrp)

    // Both models stay registered with src until `cleanup` removes them with `removeRelated`.
    src.addRelated(cpuMdl)
    src.addRelated(heapMdl)

    /** CPU and Heap used timeline chart. */
    private[this] val cpuChart = new VisorTimeLineChart(cpuMdl)

    /** Heap sizes timeline chart. */
    private[this] val heapChart = new VisorTimeLineChart(heapMdl)

    /** CPU and heap chart banner. */
    private[this] val (cpuChartBanner, cpuChooser, cpuLegend) = build(cpuMdl, "Average CPU And Heap Usage")

    /** Heap sizes chart banner. */
    private[this] val (heapChartBanner, heapChooser, heapLegend) = build(heapMdl, "Heap Sizes")

    // The two column constraints split the width 50/50 with a 15-pixel gap, and `wrap` breaks rows
    // after two components. So the banners form the top row and the charts fill the growing bottom
    // row.
    VisorMigLayoutHelper(
        this,
        "ins 0, wrap",
        "[fill,50%]15[fill,50%]",
        "[][fill,grow]"
    ).
        add(cpuChartBanner).
        add(heapChartBanner).
        add(cpuChart).
        add(heapChart)

    @impl override protected def updateCharts() {
        cpuChart.updateChartSeries()
        heapChart.updateChartSeries()
    }

    @impl override def clear() {
        cpuChart.clear()
        heapChart.clear()
    }

    @impl override def cleanup() {
        clear()

        cpuChart.removeListeners()
        heapChart.removeListeners()

        src.removeRelated(cpuMdl)
        src.removeRelated(heapMdl)
    }

    /**
     * @param active Active state to set.
     */
    def setActive(active: Boolean) {
        // The same flag switches the span chooser and legend of both charts, so the two stay in
        // step.
        cpuChooser.spanEnabled(active)
        cpuLegend.legendsActive(active)

        heapChooser.spanEnabled(active)
        heapLegend.legendsActive(active)
    }
}

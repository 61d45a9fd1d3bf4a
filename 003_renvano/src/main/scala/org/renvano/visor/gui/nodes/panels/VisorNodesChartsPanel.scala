/*
 * Shows two side-by-side time-line charts, CPU and heap usage and heap sizes, for the nodes of a
 * selector, keeping only nodes that pass the filter (by default every node). Each chart's model is
 * registered as a selection listener on src when the panel is built, so both charts follow the
 * selector's selection. Above each chart sits a banner with a span chooser and a chart link.
 * updateCharts, clear and setActive always act on both charts at once, and cleanup detaches
 * everything that construction attached.
 */
package org.renvano.visor.gui.nodes.panels

import javax.swing._

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts._
import org.renvano.visor.gui.charts.VisorChartPopupUtils._
import org.renvano.visor.gui.charts.models.{VisorCpuHeapChartModel, VisorHeapChartModel}
import org.renvano.visor.gui.charts.timeline._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.data.VisorNode
import org.renvano.visor.gui.nodes.VisorNodesSelector

/**
 * Charts panel.
 */
class VisorNodesChartsPanel(
    src: VisorNodesSelector,
    filter: (VisorNode) => Boolean = (n: VisorNode) => true,
    prefGroup: String,
    owner: JTabbedPane
) extends VisorChartPanel {
    /** Creates chart banner with span chooser and chart link, returns it with chooser and legend. */
    private[this] def panel(m: VisorTimeLineChartModel, name: String): (JPanel, VisorTimeLineChartSpanChooser, VisorChartLegend) = {
        val chooser = new VisorTimeLineChartSpanChooser(m)

        val (link, legend)  = linkAndLegend(m, name, owner)

        val container = VisorMigLayoutHelper(new JPanel(), "ins 0", "push[]20[fill]push").add(chooser).add(link).container.asInstanceOf[JPanel]

        (container, chooser, legend)
    }

    /** Model for CPU & Heap chart. */
    private[this] val cpuMdl = new VisorCpuHeapChartModel(filter, prefGroup)

    /** Model for Heap usage chart. */
    private[this] val heapMdl = new VisorHeapChartModel(filter, prefGroup)

    // Registered during construction; if the cleanup removal is dropped, src keeps both models
    // alive after the panel is gone.
    src.addNodesSelectionListener(cpuMdl)
    src.addNodesSelectionListener(heapMdl)

    /** CPU usage & Heap usage chart. */
    private[this] val cpuChart = new VisorTimeLineChart(cpuMdl)

    /** Heap usage chart. */
    private[this] val heapChart = new VisorTimeLineChart(heapMdl)

    /**
     * Fields initialize in order, so this must stay below cpuMdl and heapMdl or panel would
     * receive null models.
     */
    private[this] val (cpuChartBanner, cpuChooser, cpuLegend) = panel(cpuMdl, "CPU And Heap Usage")

    private[this] val (heapChartBanner, heapChooser, heapLegend) = panel(heapMdl, "Heap Sizes")

    // With "wrap" and two column constraints, rows hold two cells: banners fill the first row and
    // charts the second, which grows to take remaining height.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,50%]15[fill,50%]", "[][fill,grow]")
        .add(cpuChartBanner).add(heapChartBanner)
        .add(cpuChart).add(heapChart)

    @impl protected def updateCharts() {
        cpuChart.updateChartSeries()
        heapChart.updateChartSeries()
    }

    @impl def clear() {
        cpuChart.clear()
        heapChart.clear()
    }

    @impl def cleanup() {
        // Series are emptied before the listeners are detached.
        clear()

        cpuChart.removeListeners()
        heapChart.removeListeners()

        src.removeNodesSelectionListener(cpuMdl)
        src.removeNodesSelectionListener(heapMdl)
    }

    /**
     * Only the span choosers and legends change; chart data and selection listening are
     * unaffected.
     */
    def setActive(active: Boolean) {
        cpuChooser.spanEnabled(active)
        cpuLegend.legendsActive(active)

        heapChooser.spanEnabled(active)
        heapLegend.legendsActive(active)
    }
}

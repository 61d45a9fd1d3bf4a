/*
 * Shows CPU-and-heap and heap time-line charts, each under a bar with its span chooser and legend.
 * Both models listen to the node selector and see only nodes passing the filter. Construction
 * registers them with the selector, so cleanup must be called when the panel is discarded.
 */
package org.renvano.visor.gui.nodes.panels

import javax.swing.JPanel
import org.renvano.visor.gui.charts.models._
import org.renvano.visor.gui.common.charts.timeline.{VisorTimeLineChartSpanChooser, VisorTimeLineChart, VisorTimeLineChartModel}
import org.renvano.visor.gui.common.charts.VisorChartLegend
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorNode
import org.renvano.visor.gui.nodes.VisorNodesSelector

/**
 * Nodes charts panel with selected range.
 *
 * @param src Nodes selector.
 * @param filter Optional filter for nodes prior aggregation. Only nodes passing the filter
 *      will be taken into account. 
 */
class VisorNodesChartsPanel(src: VisorNodesSelector, filter: VisorNode ⇒ Boolean = _ ⇒ true) extends JPanel {
    /**
     * CPU & heap chart model.
     */
    private val cpuHeapModel = new VisorCpuHeapChartModel(filter)
    
    /**
     * Heap chart model.
     */
    private val heapModel  = new VisorHeapChartModel(filter)
    
    src.addListener(cpuHeapModel)
    src.addListener(heapModel)
    
    /**
     * CPU & heap chart view.
     */
    private val cpuHeapChart = new VisorTimeLineChart(cpuHeapModel)
    
    /**
     * Heap chart view.
     */
    private val heapChart = new VisorTimeLineChart(heapModel)
    
    // Two column specs plus "wrap" start a new row after every two components. The control bars
    // fill the first row and the charts fill the second, growing row, in half-width columns with a
    // 15-pixel gap.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,50%]15[fill,50%]", "[][fill,grow]")
        .add(panel(cpuHeapModel))
        .add(panel(heapModel))
        .add(cpuHeapChart)
        .add(heapChart)

    /**
     * @param m Chart model.
     */
    private[this] def panel(m: VisorTimeLineChartModel): JPanel = {
        VisorMigLayoutHelper(new JPanel, "ins 0", "push[]20[fill]push")
            .add(new VisorTimeLineChartSpanChooser(m))
            .add(new VisorChartLegend(m))
            .container
    }

    /**
     * Cleanups charts panel.
     */
    def cleanup() {
        // Listeners are removed before the charts are cleaned up, so no selection event reaches a
        // model whose chart is being torn down.
        src.removeListener(cpuHeapModel)
        src.removeListener(heapModel)
        
        cpuHeapChart.cleanup()
        heapChart.cleanup()
    }
}

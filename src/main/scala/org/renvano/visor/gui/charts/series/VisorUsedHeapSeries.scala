package org.renvano.visor.gui.charts.series

import java.util.UUID

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.VisorChartDefaults._
import org.renvano.visor.gui.model.data.VisorNodeMetrics
import org.renvano.visor.gui.VisorFormat._
import org.renvano.visor.gui.VisorGuiUtils.xmlElementToString

/**
 * Used heap in MB line chart series.
 *
 * @param nids Node IDs.
 */
class VisorUsedHeapSeries(
    nids: Seq[UUID],
    prefGroup: String,
    chartPrefName: String
) extends VisorHeapAvgSeries(nids) {
    @impl val name = "Used Heap {MB:sb}"
    @impl val tooltip = xmlElementToString(
        <html>Average <b>Used Heap</b> Size<br/>For Selected or All Nodes</html>
    )
    @impl val style = HEAP_USED_SERIES_STYLE
    @impl def selectedPrefName = "%s.%s.%s.selected" format (prefGroup, chartPrefName, "usedHeap")
    @impl def crosshair = (x: Double, y: Double) => (formatTipTime(x.toLong), "Heap used: " + memory(y.round))

    @impl protected def heap(nm: VisorNodeMetrics): Double = nm.heapMemoryUsed
}

package org.renvano.visor.gui.charts.series

import java.util.UUID

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.VisorChartDefaults._
import org.renvano.visor.gui.model.data.VisorNodeMetrics
import org.renvano.visor.gui.VisorGuiUtils.xmlElementToString

/**
 * Heap taken in % line chart series.
 *
 * @param nids Node IDs.
 */
class VisorTakenHeapSeries(
    nids: Seq[UUID],
    prefGroup: String,
    chartPrefName: String
) extends VisorHeapAvgSeries(nids) {
    @impl val name = "Heap {%:sb}"
    @impl val tooltip = xmlElementToString(
        <html>Average <b>Heap Utilization</b> %<br/>For Selected or All Nodes</html>
    )
    @impl val style = HEAP_TAKEN_SERIES_STYLE
    @impl def selectedPrefName = "%s.%s.%s.selected" format (prefGroup, chartPrefName, "heap")
    @impl def crosshair = (x: Double, y: Double) => (formatTipTime(x.toLong), "Heap usage: " + y.round + '%')

    @impl protected def heap(nm: VisorNodeMetrics): Double = {
        val usdMem = nm.heapMemoryUsed
        val maxMem = nm.heapMemoryMaximum

        if (maxMem > 0) usdMem.toDouble / maxMem * 100 else 0
    }
}

package org.renvano.visor.gui.charts.series

import java.util.UUID

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.VisorChartDefaults._
import org.renvano.visor.gui.model.data.VisorNodeMetrics
import org.renvano.visor.gui.{VisorFormat, VisorGuiUtils}

/**
 * Live chart series for maximum available memory.
 *
 * @param nids Nodes IDS to take data from.
 * @param prefGroup Group name for settings.
 * @param chartPrefName Chart settings to save selected series.
 */
class VisorMaxHeapChartSeries(nids: Seq[UUID], prefGroup: String, chartPrefName: String)
    extends VisorHeapAvgSeries(nids) {
    @impl val name = "Max Heap {MB:sb}"

    @impl val tooltip = VisorGuiUtils.xmlElementToString(
        <html>Average <b>Maximum Heap</b> Size<br/>For Selected or All Nodes</html>
    )

    @impl val style = HEAP_MAX_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "maxHeap")

    @impl def crosshair = (x: Double, y: Double) =>
        (formatTipTime(x.toLong), "Heap max: " + VisorFormat.memory(y.round))

    @impl override protected def heap(nm: VisorNodeMetrics) = nm.heapMemoryMaximum
}

package org.renvano.visor.gui.charts.series

import com.jidesoft.chart.model.ChartPoint
import java.util.UUID
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.VisorChartDefaults._
import org.renvano.visor.gui.model.data.VisorNodeMetrics
import org.renvano.visor.gui.VisorFormat

/**
 * ==Overview==
 * Various series for heap size and heap size distribution charts.
 */

/**
 * Average heap series.
 *
 * @param nids Set of node IDs to track. If empty - take all available nodes.
 */
abstract class VisorHeapAvgSeries(nids: Seq[UUID]) extends VisorHeapSeries(nids) {
    @impl override protected def point(metrics: (Long, Map[UUID, VisorNodeMetrics])) = {
        val (x, y, cnt) = calc(metrics)

        new ChartPoint(x, if (cnt > 0) y / cnt else 0.0)
    }
}

/**
 * Average used heap series.
 *
 * @param nids Sequence node IDs to track.
 * @param prefGrp Value for group portion of preferences.
 * @param chartPrefName Heap chart preferences names' prefix.
 */
class VisorUsedHeapAvgSeries(nids: Seq[UUID], prefGrp: String, chartPrefName: String) extends VisorHeapAvgSeries(nids) {
    @impl val name = "Average Used Heap {MB:sb}"

    @impl override val tooltip =
        <html>Average <b>Used Heap</b> Size<br/>For Selected Or All Nodes</html>

    @impl val style = HEAP_AVG_USED_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "usedHeap")

    @impl def crosshair = (x: Double, y: Double) => {
        (
            formatTipTime(x.toLong),
            s"Average {Used Heap:b} Size: ${VisorFormat.memory(y.round)}"
        )
    }

    @impl protected def heap(nm: VisorNodeMetrics): Double = nm.heapMemoryUsed
}

/**
 * Average max heap series.
 *
 * @param nids Sequence node IDs to track.
 * @param prefGrp Value for group portion of preferences.
 * @param chartPrefName Heap chart preferences names' prefix.
 */
class VisorMaxHeapAvgSeries(nids: Seq[UUID], prefGrp: String, chartPrefName: String) extends VisorHeapAvgSeries(nids) {
    @impl val name = "Average Max Heap {MB:sb}"

    @impl override val tooltip =
        <html>Average <b>Maximum Heap</b> Size<br/>For Selected Or All Nodes</html>

    @impl val style = HEAP_AVG_MAX_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "maxHeap")

    @impl def crosshair = (x: Double, y: Double) => {
        (
            formatTipTime(x.toLong),
            s"Average {Max Heap:b} Size: ${VisorFormat.memory(y.round)}"
        )
    }

    @impl protected def heap(nm: VisorNodeMetrics): Double = nm.heapMemoryMaximum
}

/**
 * Average committed heap series.
 *
 * @param nids Sequence node IDs to track.
 * @param prefGrp Value for group portion of preferences.
 * @param chartPrefName Heap chart preferences names' prefix.
 */
class VisorCommittedHeapAvgSeries(nids: Seq[UUID], prefGrp: String, chartPrefName: String) extends VisorHeapAvgSeries(nids) {
    @impl val name = "Average Committed Heap {MB:sb}"

    @impl override val tooltip =
        <html>Average <b>Committed Heap</b> Size<br/>For Selected Or All Nodes</html>

    @impl val style = HEAP_AVG_COMMITTED_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "allocHeap")

    @impl def crosshair = (x: Double, y: Double) => {
        (
            formatTipTime(x.toLong),
            s"Average {Committed Heap:b} Size: ${VisorFormat.memory(y.round)}"
        )
    }

    @impl protected def heap(nm: VisorNodeMetrics): Double = nm.heapMemoryCommitted
}

/**
 * Average taken heap series.
 *
 * @param nids Sequence node IDs to track.
 * @param prefGrp Value for group portion of preferences.
 * @param chartPrefName Heap chart preferences names' prefix.
 */
class VisorTakenHeapAvgSeries(nids: Seq[UUID], prefGrp: String, chartPrefName: String) extends VisorHeapAvgSeries(nids) {
    @impl val name = "Heap {%:sb}"

    @impl override val tooltip =
        <html>Average <b>Heap Usage</b> %<br/>For Selected Or All Nodes</html>

    @impl val style = HEAP_AVG_TAKEN_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "heap")

    @impl def crosshair = (x: Double, y: Double) => {
        (
            formatTipTime(x.toLong),
            s"Average {Heap Usage:b}: ${y.round}%"
        )
    }

    @impl protected def heap(nm: VisorNodeMetrics): Double = {
        val usdMem = nm.heapMemoryUsed
        val maxMem = nm.heapMemoryMaximum

        if (maxMem > 0) usdMem.toDouble / maxMem * 100 else 0.0
    }
}

/**
 * Total heap series.
 *
 * @param nids Set of node IDs to track. If empty - take all available nodes.
 */
abstract class VisorHeapTotalSeries(nids: Seq[UUID]) extends VisorHeapSeries(nids) {
    @impl override protected def point(metrics: (Long, Map[UUID, VisorNodeMetrics])) = {
        val (x, y, _) = calc(metrics)

        new ChartPoint(x, y)
    }
}

/**
 * Total used heap series.
 *
 * @param nids Sequence node IDs to track.
 * @param prefGrp Value for group portion of preferences.
 * @param chartPrefName Heap chart preferences names' prefix.
 */
class VisorUsedHeapTotalSeries(nids: Seq[UUID], prefGrp: String, chartPrefName: String) extends VisorHeapTotalSeries(nids) {
    @impl val name = "Total Used Heap {MB:sb}"

    @impl override val tooltip =
        <html>Total <b>Used Heap</b> Size<br/>For Selected Or All Nodes</html>

    @impl override val style = HEAP_TOTAL_USED_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "usedHeapTotal")

    @impl def crosshair = (x: Double, y: Double) => {
        (
            formatTipTime(x.toLong),
            s"Total {Used Heap:b} Size: ${VisorFormat.memory(y.round)}"
        )
    }

    @impl protected def heap(nm: VisorNodeMetrics): Double = nm.heapMemoryUsed
}

/**
 * Total max heap series.
 *
 * @param nids Sequence node IDs to track.
 * @param prefGrp Value for group portion of preferences.
 * @param chartPrefName Heap chart preferences names' prefix.
 */
class VisorMaxHeapTotalSeries(nids: Seq[UUID], prefGrp: String, chartPrefName: String) extends VisorHeapTotalSeries(nids) {
    @impl val name = "Total Max Heap {MB:sb}"

    @impl override val tooltip =
        <html>Total <b>Maximum Heap</b> Size<br/>For Selected Or All Nodes</html>

    @impl val style = HEAP_TOTAL_MAX_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "maxHeapTotal")

    @impl def crosshair = (x: Double, y: Double) => {
        (
            formatTipTime(x.toLong),
            s"Total {Max Heap:b} Size: ${VisorFormat.memory(y.round)}"
        )
    }

    @impl protected def heap(nm: VisorNodeMetrics): Double = nm.heapMemoryMaximum
}

/**
 * Total committed heap series.
 *
 * @param nids Sequence node IDs to track.
 * @param prefGrp Value for group portion of preferences.
 * @param chartPrefName Heap chart preferences names' prefix.
 */
class VisorCommittedHeapTotalSeries(nids: Seq[UUID], prefGrp: String, chartPrefName: String) extends VisorHeapTotalSeries(nids) {
    @impl val name = "Total Committed Heap {MB:sb}"

    @impl override val tooltip =
        <html>Total <b>Committed Heap</b> Size<br/>For Selected Or All Nodes</html>

    @impl val style = HEAP_TOTAL_COMMITTED_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "committedHeapTotal")

    @impl def crosshair = (x: Double, y: Double) => {
        (
            formatTipTime(x.toLong),
            s"Total {Committed Heap:b} Size: ${VisorFormat.memory(y.round)}"
        )
    }

    @impl protected def heap(nm: VisorNodeMetrics): Double = nm.heapMemoryCommitted
}

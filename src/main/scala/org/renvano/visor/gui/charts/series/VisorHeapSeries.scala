package org.renvano.visor.gui.charts.series

import org.renvano.visor.gui.charts.VisorChartDefaults._

import com.jidesoft.chart.model.{Chartable, ChartPoint}
import java.util.UUID
import org.renvano.visor.gui.charts.timeline.VisorTimeLineChartSeries
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorFormat._
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.model.VisorGuiModel.cindy
import org.renvano.visor.gui.model.data.VisorNodeMetrics
import scala.collection.immutable.IndexedSeq
import scala.collection.mutable.{ArrayBuffer, Map => MutableMap}

/**
 * Abstract series of points for heap memory usage.
 */
abstract class VisorHeapSeries(nids: Seq[UUID]) extends VisorTimeLineChartSeries {
    assert(nids != null)
 
    // Abstract method to take heap from metrics.
    protected def heap(nm: VisorNodeMetrics): Double

    protected def calc(metrics: (Long, Map[UUID, VisorNodeMetrics])): (Long, Double, Int) = {
        val heapPerJvm = MutableMap.empty[(String, Int), Double]
        
        metrics._2.foreach(kv => {
            val nid = kv._1
            val nm = kv._2

            if (nids.contains(nid)) {
                val nextHeap = heap(nm)

                // Count heap once per JVM of each host, keeping the largest value reported by its nodes.
                val prevHeap = heapPerJvm.getOrElse((nm.hostId, nm.jvmPid), nextHeap)
                
                heapPerJvm.put((nm.hostId, nm.jvmPid), math.max(nextHeap, prevHeap))
            }
        })
        
        (metrics._1, heapPerJvm.values.sum, heapPerJvm.size)
    }

    protected def point(metrics: (Long, Map[UUID, VisorNodeMetrics])): Chartable

    @impl def latestPoint: Chartable = {
        cindy.nodesLastMetrics match {
            case Some(metrics) => point(metrics)
            case None => new ChartPoint(0, 0)
        }
    }

    @impl def rangePoints(min: Double, max: Double): IndexedSeq[Chartable]  = {
        assert(max >= min)

        val hist = cindy.nodesHistoryByTime

        hist.read[IndexedSeq[Chartable]](() => {
            val seq = new ArrayBuffer[Chartable](hist.size)

            hist.filter(kv => kv._1 >= min && kv._1 <= max).foreach(kv => seq += point(kv))

            seq.toIndexedSeq
        })
    }
}

/**
 * Abstract series of points for average heap memory usage.
 */
abstract class VisorHeapAvgSeries(nids: Seq[UUID]) extends VisorHeapSeries(nids) {
    @impl override protected def point(metrics: (Long, Map[UUID, VisorNodeMetrics])): ChartPoint = {
        val (x, y, cnt) = calc(metrics)
        
        new ChartPoint(x, if (cnt > 0) y / cnt else 0)
    }
}

/**
 * Average committed heap series.
 */
class VisorCommittedHeapAvgSeries(nids: Seq[UUID], prefGroup: String, chartPrefName: String)
    extends VisorHeapAvgSeries(nids) {
    @impl val name = "Average Committed Heap {MB:sb}"
    @impl val tooltip = xmlElementToString(
        <html>Average <b>Committed Heap</b> Size<br/>For Selected of All Nodes</html>
    )
    @impl val style = HEAP_AVG_COMMITTED_SERIES_STYLE
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "allocHeap")
    @impl def crosshair = (x: Double, y: Double) =>
        (formatTipTime(x.toLong), "Average {Committed Heap:b} Size: " + memory(y.round))

    @impl protected override def heap(nm: VisorNodeMetrics): Double = nm.heapMemoryCommitted
}

/**
 * Average max heap series.
 */
class VisorMaxHeapAvgSeries(nids: Seq[UUID], prefGroup: String, chartPrefName: String)
    extends VisorHeapAvgSeries(nids) {
    @impl val name = "Average Max Heap {MB:sb}"
    @impl val tooltip = xmlElementToString(
        <html>Average <b>Maximum Heap</b> Size<br/>For Selected or All Nodes</html>
    )
    @impl val style = HEAP_AVG_MAX_SERIES_STYLE
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "maxHeap")
    @impl def crosshair = (x: Double, y: Double) =>
        (formatTipTime(x.toLong), "Average {Max Heap:b} Size: " + memory(y.round))

    @impl protected override def heap(nm: VisorNodeMetrics): Double = nm.heapMemoryMaximum
}

/**
 * Average taken heap series.
 */
class VisorTakenHeapAvgSeries(nids: Seq[UUID], prefGroup: String, chartPrefName: String)
    extends VisorHeapAvgSeries(nids) {
    @impl val name = "Heap {%:sb}"
    @impl val tooltip = xmlElementToString(
        <html>Average <b>Heap Usage</b> %<br/>For Selected or All Nodes</html>
    )
    @impl val style = HEAP_AVG_TAKEN_SERIES_STYLE
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "heap")
    @impl def crosshair = (x: Double, y: Double) =>
        (formatTipTime(x.toLong), "Average {Heap Usage:b}: " + y.round + '%')

    @impl protected override def heap(nm: VisorNodeMetrics) = {
        val usdMem = nm.heapMemoryUsed
        val maxMem = nm.heapMemoryMaximum

        if (maxMem > 0) usdMem.toDouble / maxMem * 100 else 0
    }
}

/**
 * Average used heap series.
 */
class VisorUsedHeapAvgSeries(nids: Seq[UUID], prefGroup: String, chartPrefName: String)
    extends VisorHeapAvgSeries(nids) {
    @impl val name = "Average Used Heap {MB:sb}"
    @impl val tooltip = xmlElementToString(
        <html>Average <b>Used Heap</b> Size<br/>For Selected or All Nodes</html>
    )
    @impl val style = HEAP_AVG_USED_SERIES_STYLE
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "usedHeap")
    @impl def crosshair = (x: Double, y: Double) =>
        (formatTipTime(x.toLong), "Average {Used Heap:b} Size: " + memory(y.round))

    @impl protected override def heap(nm: VisorNodeMetrics): Double = nm.heapMemoryUsed
}

/**
 * Abstract series of points for total heap memory usage.
 */
abstract class VisorHeapTotalSeries(nids: Seq[UUID]) extends VisorHeapSeries(nids) {
    @impl override protected def point(metrics: (Long, Map[UUID, VisorNodeMetrics])) = {
        val (x, y, _) = calc(metrics)

        new ChartPoint(x, y)
    }
}

/**
 * Total committed heap series.
 */
class VisorCommittedHeapTotalSeries(nids: Seq[UUID], prefGroup: String, chartPrefName: String)
    extends VisorHeapTotalSeries(nids) {
    @impl val name = "Total Committed Heap {MB:sb}"
    @impl val tooltip = xmlElementToString(
        <html>Total <b>Committed Heap</b> Size<br/>For Selected of All Nodes</html>
    )
    @impl val style = HEAP_TOTAL_COMMITTED_SERIES_STYLE
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "committedHeapTotal")
    @impl def crosshair = (x: Double, y: Double) =>
        (formatTipTime(x.toLong), "Total {Committed Heap:b} Size: " + memory(y.round))

    @impl override protected def heap(nm: VisorNodeMetrics): Double = nm.heapMemoryCommitted
}

/**
 * Total max heap series.
 */
class VisorMaxHeapTotalSeries(nids: Seq[UUID], prefGroup: String, chartPrefName: String)
    extends VisorHeapTotalSeries(nids) {
    @impl val name = "Total Max Heap {MB:sb}"
    @impl val tooltip = xmlElementToString(
        <html>Total <b>Maximum Heap</b> Size<br/>For Selected or All Nodes</html>
    )
    @impl val style = HEAP_TOTAL_MAX_SERIES_STYLE
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "maxHeapTotal")
    @impl def crosshair = (x: Double, y: Double) =>
        (formatTipTime(x.toLong), "Total {Max Heap:b} Size: " + memory(y.round))

    @impl protected override def heap(nm: VisorNodeMetrics): Double = nm.heapMemoryMaximum
}

/**
 * Total used heap series.
 */
class VisorUsedHeapTotalSeries(nids: Seq[UUID], prefGroup: String, chartPrefName: String)
    extends VisorHeapTotalSeries(nids) {
    @impl val name = "Total Used Heap {MB:sb}"
    @impl val tooltip = xmlElementToString(
        <html>Total <b>Used Heap</b> Size<br/>For Selected or All Nodes</html>
    )
    @impl val style = HEAP_TOTAL_USED_SERIES_STYLE
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "usedHeapTotal")
    @impl def crosshair = (x: Double, y: Double) =>
        (formatTipTime(x.toLong), "Total {Used Heap:b} Size: " + memory(y.round))

    @impl protected override def heap(nm: VisorNodeMetrics): Double = nm.heapMemoryUsed
}

package org.renvano.visor.gui.charts.series

import java.util.UUID

import com.jidesoft.chart.model.{Chartable, ChartPoint}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.charts.timeline.VisorTimeLineChartSeries
import org.renvano.visor.gui.charts.VisorChartDefaults._
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.{VisorDrReceiverCacheMetrics, VisorCache}

import scala.collection.mutable.ArrayBuffer

/**
 * Base abstract class for all data center replication charts.
 */
abstract class VisorDrReceiverDataNodeSeries(nids: Seq[UUID], caches: Seq[String]) extends VisorTimeLineChartSeries {
    /**
     * Calculates throughput on history interval.
     *
     * @param prev Previous point in history.
     * @param curr Current points in history
     * @return Throughput
     */
    private[this] def throughput(prev: (Long, Map[UUID, Seq[VisorCache]]), curr: (Long, Map[UUID, Seq[VisorCache]])): Double = {
        val timeDiff = curr._1 - prev._1

        if (timeDiff > 0) {
            val valueDiff = calc(curr._2) - calc(prev._2)

            valueDiff * 1000 / timeDiff
        } else
            0
    }

    /**
     * Returns needed value from metrics.
     *
     * @param m Metrics.
     */
    protected def metric(m: VisorDrReceiverCacheMetrics): Double

    /**
     * Sums the metric over the selected caches of the selected nodes.
     *
     * @param metrics Caches by node ID.
     * @return Summed metric value.
     */
    protected def calc(metrics: Map[UUID, Seq[VisorCache]]) = metrics.filterKeys(nid => nids.contains(nid)).values.flatten
        .filter(cache => caches.contains(cache.name)).flatMap(_.drReceiveMetrics).map(metric).sum

    /**
     * Gets latest data point.
     *
     * @return Chart data point.
     */
    @impl def latestPoint: ChartPoint = {
        val x = VisorGuiModel.cindy.lastUpdate
        val hist = VisorGuiModel.cindy.cacheHistoryByTime

        hist.read(
            if (hist.size > 1) {
                val lastMetrics = hist.takeRight(2)

                val y = throughput(lastMetrics.head, lastMetrics.last)

                new ChartPoint(x, y)
            }
            else new ChartPoint(x, 0))
    }

    /**
     * Gets chart points for given range.
     *
     * @param min Lower bound of range.
     * @param max Upper bound of range.
     * @return Chart data points for given range.
     */
    @impl def rangePoints(min: Double, max: Double): Seq[Chartable] = {
        assert(max >= min)

        var buf = ArrayBuffer.empty[Chartable]
        val hist = VisorGuiModel.cindy.cacheHistoryByTime

        hist.read{
            val range = hist.filter(kv => kv._1 >= min && kv._1 <= max)

            if (range.size > 1) {
                for (idx <- 1 until range.length) {
                    val curr = range(idx)
                    val prev = range(idx - 1)

                    val y = throughput(prev, curr)

                    buf :+= new ChartPoint(curr._1, y)
                }
            }
        }

        buf.toSeq
    }
}

/**
 * Entries Received series.
 */
class VisorDrReceiverDataNodeEntriesSeries(nids: Seq[UUID], caches: Seq[String], prefGrp: String, chartPrefName: String)
    extends VisorDrReceiverDataNodeSeries(nids, caches) {
    @impl val name = "Entries Received {per sec:sb}"
    @impl val tooltip: String = xmlElementToString(
        <html><b>Entries Received</b> From Receiver Hub Per Second</html>
    )
    @impl val style = DR_RECEIVE_DATA_NODE_ENTRIES_RECEIVED_SERIES_STYLE
    @impl def selectedPrefName: String = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "entriesReceived")

    @impl def crosshair = (x: Double, y: Double) => (formatTipTime(x.toLong), "Entries Received: " + y.round +
        " per sec")

    @impl protected def metric(m: VisorDrReceiverCacheMetrics) = m.entriesReceived
}

/**
 * Conflict New series.
 *
 */
class VisorDrReceiverDataNodeConflictsNewSeries(nids: Seq[UUID], caches: Seq[String], prefGrp: String, chartPrefName: String)
    extends VisorDrReceiverDataNodeSeries(nids, caches) {
    @impl val name: String = "Conflict New {per sec:sb}"
    @impl val tooltip: String = xmlElementToString(
        <html>Conflicts <b>Resolved By Using New Value</b> Per Second</html>
    )
    @impl val style = DR_RECEIVE_DATA_NODE_CONFLICT_NEW_SERIES_STYLE
    @impl def selectedPrefName: String = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "conflictNew")

    @impl def crosshair = (x: Double, y: Double) => (formatTipTime(x.toLong), "Conflict New: " + y.round + " per sec")

    @impl protected def metric(m: VisorDrReceiverCacheMetrics) = m.conflictNew
}

/**
 * Conflict Old series.
 *
 */
class VisorDrReceiverDataNodeConflictsOldSeries(nids: Seq[UUID], caches: Seq[String], prefGrp: String, chartPrefName: String)
    extends VisorDrReceiverDataNodeSeries(nids, caches) {
    @impl val name: String = "Conflict Old {per sec:sb}"
    @impl val tooltip: String = xmlElementToString(
        <html>Conflicts <b>Resolved By Using Old Value</b> Per Second</html>
    )
    @impl val style = DR_RECEIVE_DATA_NODE_CONFLICT_OLD_SERIES_STYLE
    @impl def selectedPrefName: String = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "conflictOld")

    @impl def crosshair = (x: Double, y: Double) => (formatTipTime(x.toLong), "Conflict Old: " + y.round + " per sec")

    @impl protected def metric(m: VisorDrReceiverCacheMetrics) = m.conflictOld
}

/**
 * Conflict Merge series.
 *
 */
class VisorDrReceiverDataNodeConflictsMergeSeries(nids: Seq[UUID], caches: Seq[String], prefGrp: String, chartPrefName: String)
    extends VisorDrReceiverDataNodeSeries(nids, caches) {
    @impl val name: String = "Conflict Merge {per sec:sb}"
    @impl val tooltip: String = xmlElementToString(
        <html>Conflicts <b>Resolved By Merging Values</b> Per Second</html>
    )
    @impl val style = DR_RECEIVE_DATA_NODE_CONFLICT_MERGE_SERIES_STYLE
    @impl def selectedPrefName: String = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "conflictMerge")

    @impl def crosshair = (x: Double, y: Double) => (formatTipTime(x.toLong), "Conflict Merge: "  + y.round + " per sec")

    @impl protected def metric(m: VisorDrReceiverCacheMetrics) = m.conflictMerge
}

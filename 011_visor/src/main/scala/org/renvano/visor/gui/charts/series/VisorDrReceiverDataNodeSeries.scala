package org.renvano.visor.gui.charts.series

import com.jidesoft.chart.model.{Chartable, ChartPoint}
import com.jidesoft.chart.style.ChartStyle
import java.util.UUID
import org.renvano.grid.kernal.visor.gui.dto.VisorDrReceiverCacheMetrics
import org.renvano.grid.kernal.visor.gui.dto.VisorCache
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.timeline.VisorTimeLineChartSeries
import org.renvano.visor.gui.charts.VisorChartDefaults._
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.VisorFormat
import scala.collection.mutable
import scala.xml.Elem

/**
  * Abstract DR receiver data node series implementation.
  *
  */
abstract class VisorDrReceiverDataNodeSeries(
    private[this] val nids: Seq[UUID],
    private[this] val caches: Seq[String]
) extends VisorTimeLineChartSeries {
    /**
      * Constructor
      *
      * @param nids Selected node ids.
      * @param caches Selected caches.
      */

    /**
      * Calculate data node metric from cache metrics snapshot.
      */
    protected def calc(metrics: scala.collection.immutable.Map[UUID, Seq[VisorCache]]): Double = {
       metrics.filterKeys(nid ⇒ nids.contains(nid)).values.flatten.filter(c ⇒
           caches.contains(c.name)).map(_.drReceiveMetrics).map(metric(_)).sum
    }

    private[this] def throughput(
       prev: (Long, scala.collection.immutable.Map[UUID, Seq[VisorCache]]),
       curr: (Long, scala.collection.immutable.Map[UUID, Seq[VisorCache]])
    ): Double = {
        val timeDiff = curr._1 - prev._1

        if (timeDiff > 0) {
            val a = calc(curr._2)
            val b = calc(prev._2)

            val valueDiff = if (a >= b) a - b else a

            valueDiff * 1000 / timeDiff
        }
        else
            0.0
    }

    /**
      * Value of specific metric for nodes and caches.
      *
      * @param m Cache receiver metrics.
      * @return Value of metric.
      */
    protected def metric(m: VisorDrReceiverCacheMetrics): Double

    /**
      * Throughput point for the two most recent snapshots.
      */
    @impl override def latestPoint: ChartPoint = {
        val x = VisorGuiModel.cindy.lastUpdate()
        val hist = VisorGuiModel.cindy.cacheHistoryByTime()

        if (hist.size > 1) {
            val lastMetrics = hist.takeRight(2)

            val y = throughput(lastMetrics.head, lastMetrics.last)

            new ChartPoint(x, y)
        }
        else
            new ChartPoint(x, 0d)
    }

    /**
      * Throughput points for snapshots within the given time range.
      */
    @impl override def rangePoints(min: Double, max: Double): mutable.ArrayBuffer[Chartable] = {
        assert(max >= min)

        val hist = VisorGuiModel.cindy.cacheHistoryByTime().filter(kv ⇒ kv._1 >= min && kv._1 <= max)

        val buf = new mutable.ArrayBuffer[Chartable](hist.size)

        if (hist.size > 1) {
            val len = hist.length

            for (idx ← 1 to len - 1) {
                val curr = hist(idx)
                val prev = hist(idx - 1)

                val y = throughput(prev, curr)

                buf += new ChartPoint(curr._1, y)
            }
        }

        buf
    }
}

/**
  * Entries received series implementation.
  *
  */
class VisorDrReceiverDataNodeEntriesSeries(
    private[this] val nids: Seq[UUID],
    private[this] val caches: Seq[String],
    private[this] val prefGrp: String,
    private[this] val chartPrefName: String
) extends VisorDrReceiverDataNodeSeries(nids, caches) {
    /**
      * Value of specific metric for nodes and caches.
      *
      * @param m Cache receiver metrics.
      * @return Value of metric.
      */
    @impl override protected def metric(m: VisorDrReceiverCacheMetrics): Double = {
        m.entriesReceived
    }

    @impl val name: String = "Entries Received {per sec:sb}"

    @impl val tooltip: Elem = <html><b>Entries Received</b> From Receiver Hub Per Second</html>

    @impl val style: ChartStyle = DR_RCV_DATA_NODE_ENTRIES_RECEIVED_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected" format (prefGrp, chartPrefName, "entriesReceived")

    @impl override def crosshair = (x: Double, y: Double) ⇒ (formatTipTime(x.toLong),
        "Entries Received: " + VisorFormat.number(y.round) + " Per Sec")
}

/**
  * Conflicts resolved to a new value series implementation.
  *
  */
class VisorDrReceiverDataNodeConflictsNewSeries(
    private[this] val nids: Seq[UUID],
    private[this] val caches: Seq[String],
    private[this] val prefGrp: String,
    private[this] val chartPrefName: String
) extends VisorDrReceiverDataNodeSeries(nids, caches) {
    /**
      * Value of specific metric for nodes and caches.
      *
      * @param m Cache receiver metrics.
      * @return Value of metric.
      */
    @impl override protected def metric(m: VisorDrReceiverCacheMetrics): Double = {
        m.conflictNew
    }

    @impl val name: String = "Conflict New {per sec:sb}"

    @impl val tooltip: Elem =
        <html>Conflicts <b>Resolved By Using New Value</b> Per Second</html>

    @impl val style: ChartStyle = DR_RCV_DATA_NODE_CONFLICT_NEW_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected" format (prefGrp, chartPrefName, "conflictNew")

    @impl override def crosshair = (x: Double, y: Double) ⇒ (formatTipTime(x.toLong),
        "Conflict New: " + VisorFormat.number(y.round) + " Per Sec")
}

/**
  * Conflicts resolved to an old value series implementation.
  *
  */
class VisorDrReceiverDataNodeConflictsOldSeries(
    private[this] val nids: Seq[UUID],
    private[this] val caches: Seq[String],
    private[this] val prefGrp: String,
    private[this] val chartPrefName: String
) extends VisorDrReceiverDataNodeSeries(nids, caches) {
    /**
      * Value of specific metric for nodes and caches.
      *
      * @param m Cache receiver metrics.
      * @return Value of metric.
      */
    @impl override protected def metric(m: VisorDrReceiverCacheMetrics): Double = {
        m.conflictOld
    }

    @impl val name: String = "Conflict Old {per sec:sb}"

    @impl val tooltip: Elem =
        <html>Conflicts <b>Resolved By Using Old Value</b> Per Second</html>

    @impl val style: ChartStyle = DR_RCV_DATA_NODE_CONFLICT_OLD_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected" format (prefGrp, chartPrefName, "conflictOld")

    @impl override def crosshair = (x: Double, y: Double) ⇒ (formatTipTime(x.toLong),
        "Conflict Old: " + VisorFormat.number(y.round) + " Per Sec")
}

/**
  * Conflicts resolved by merge series implementation.
  *
  */
class VisorDrReceiverDataNodeConflictsMergeSeries(
    private[this] val nids: Seq[UUID],
    private[this] val caches: Seq[String],
    private[this] val prefGrp: String,
    private[this] val chartPrefName: String
) extends VisorDrReceiverDataNodeSeries(nids, caches) {
    /**
      * Value of specific metric for nodes and caches.
      *
      * @param m Cache receiver metrics.
      * @return Value of metric.
      */
    @impl override protected def metric(m: VisorDrReceiverCacheMetrics): Double = {
        m.conflictMerge
    }

    @impl val name: String = "Conflict Merge {per sec:sb}"

    @impl val tooltip: Elem =
        <html>Conflicts <b>Resolved By Merging Values</b> Per Second</html>

    @impl val style: ChartStyle = DR_RCV_DATA_NODE_CONFLICT_MERGE_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected" format (prefGrp, chartPrefName, "conflictMerge")

    @impl override def crosshair = (x: Double, y: Double) ⇒ (formatTipTime(x.toLong),
        "Conflict Merge: " + VisorFormat.number(y.round) + " Per Sec")
}

package org.renvano.visor.gui.charts.series

import com.jidesoft.chart.model.{ChartPoint, Chartable}
import java.util.UUID

import org.renvano.grid.kernal.visor.gui.dto.{VisorCache, VisorDrSenderCacheMetrics}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorFormat
import org.renvano.visor.gui.charts.VisorChartDefaults._
import org.renvano.visor.gui.charts.timeline.VisorTimeLineChartSeries
import org.renvano.visor.gui.model.VisorGuiModel

import scala.collection.mutable.ArrayBuffer
import scala.xml.Elem

/**
 * Base abstract implementation for Visor DR Sender data node per-second chart series.
 */
abstract class VisorDrSenderDataNodeSeries(nids: Seq[UUID], caches: Seq[String])
    extends VisorTimeLineChartSeries {
    /** Calculate difference and divide it by time frame in seconds. */
    private[this] def throughput(prev: (Long, Map[UUID, Seq[VisorCache]]), curr: (Long, Map[UUID, Seq[VisorCache]])): Double = {
        val timeDiff = curr._1 - prev._1

        if (timeDiff > 0) {
            val a = calc(curr._2)
            val b = calc(prev._2)

            // If the value went down, the current value is taken as the difference.
            val valueDiff = if (a >= b) a - b else a

            
            valueDiff * 1000 / timeDiff
        }
        else
            0.0
    }

    /**
     * Metric supplier.
     *
     * @param m DR Sender metrics.
     * @return Metric value.
     */
    protected def metric(m: VisorDrSenderCacheMetrics): Double

    /**
     * Calculate metric for given nodes and caches.
     *
     * @param metrics Metrics to calculate total from.
     * @return Metric value for given nodes and caches.
     */
    protected def calc(metrics: Map[UUID, Seq[VisorCache]]): Double = {
        metrics
            .filterKeys(nid => nids.contains(nid)).values
            .flatten
            .filter(c => caches.contains(c.name)).map(_.drSendMetrics)
            .map(metric).sum
    }

    @impl def latestPoint: ChartPoint = {
        val x = VisorGuiModel.cindy.lastUpdate

        val hist = VisorGuiModel.cindy.cacheHistoryByTime

        if (hist.size > 1) {
            val lastMetrics = hist.takeRight(2)

            val y = throughput(lastMetrics.head, lastMetrics.last)

            new ChartPoint(x, y)
        }
        else
            new ChartPoint(x, 0.0)
    }

    @impl def rangePoints(min: Double, max: Double) = {
        assert(max >= min)

        val hist = VisorGuiModel.cindy.cacheHistoryByTime.filter(kv => kv._1 >= min && kv._1 <= max)

        val buf = new ArrayBuffer[Chartable](hist.size)

        if (hist.size > 1)
            for ((curr, idx) <- hist.zipWithIndex.slice(1, hist.length)) {
                val prev = hist(idx - 1)

                val y = throughput(prev, curr)

                buf += new ChartPoint(curr._1, y)
            }

        buf
    }
}

/**
 * Visor DR Sender data node batches sent per-second chart series.
 */
class VisorDrSenderDataNodeBatchesSentSeries(
    nids: Seq[UUID],
    caches: Seq[String],
    prefGrp: String,
    chartPrefName: String
) extends VisorDrSenderDataNodeSeries(nids, caches) {
    @impl val name = "Batches Sent {per sec:sb}"
    @impl val tooltip: Elem = {<html><b>Batches Sent</b> For Data Replication Per Second</html>}
    
    @impl val style = DR_SND_DATA_NODE_BATCHES_SENT_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "batchesSent")

    @impl def crosshair = (x: Double, y: Double) => {
        (formatTipTime(x.toLong), "Batches Sent: " + VisorFormat.number(y.round) + " Per Sec")
    }
    
    @impl override protected def metric(m: VisorDrSenderCacheMetrics): Double = m.batchesSent
}

/**
 * Visor DR Sender data node batches acked per-second chart series.
 */
class VisorDrSenderDataNodeBatchesAckedSeries(
    nids: Seq[UUID],
    caches: Seq[String],
    prefGrp: String,
    chartPrefName: String
) extends VisorDrSenderDataNodeSeries(nids, caches) {
    @impl val name = "Batches Acked {per sec:sb}"
    @impl val tooltip: Elem = {<html><b>Batches With Received Acknowledgement</b> Per Second</html>}
    
    @impl val style = DR_SND_DATA_NODE_BATCHES_ACKED_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "batchesAcked")

    @impl def crosshair = (x: Double, y: Double) => {
        (formatTipTime(x.toLong), "Batches Acked: " + VisorFormat.number(y.round) + " Per Sec")
    }
    
    @impl override protected def metric(m: VisorDrSenderCacheMetrics): Double = m.batchesAcked
}

/**
 * Visor DR Sender data node entries sent per-second chart series.
 */
class VisorDrSenderDataNodeEntriesSentSeries(
    nids: Seq[UUID],
    caches: Seq[String],
    prefGrp: String,
    chartPrefName: String
) extends VisorDrSenderDataNodeSeries(nids, caches) {
    @impl val name = "Entries Sent {per sec:sb}"
    @impl val tooltip: Elem = {<html><b>Entries Sent</b> For Data Replication Per Second</html>}
    
    @impl val style = DR_SND_DATA_NODE_ENTRIES_SENT_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "entriesSent")

    @impl def crosshair = (x: Double, y: Double) => {
        (formatTipTime(x.toLong), "Entries Sent: " + VisorFormat.number(y.round) + " Per Sec")
    }
    
    @impl override protected def metric(m: VisorDrSenderCacheMetrics): Double = m.entriesSent
}

/**
 * Visor DR Sender data node entries acked per-second chart series.
 */
class VisorDrSenderDataNodeEntriesAckedSeries(
    nids: Seq[UUID],
    caches: Seq[String],
    prefGrp: String,
    chartPrefName: String
) extends VisorDrSenderDataNodeSeries(nids, caches) {
    @impl val name = "Entries Acked {per sec:sb}"
    @impl val tooltip: Elem = {<html><b>Entries With Received Acknowledgement</b> Per Second</html>}
    
    @impl val style = DR_SND_DATA_NODE_ENTRIES_ACKED_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "entriesAcked")

    @impl def crosshair = (x: Double, y: Double) => {
        (formatTipTime(x.toLong), "Entries Acked: " + VisorFormat.number(y.round) + " Per Sec")
    }
    
    @impl override protected def metric(m: VisorDrSenderCacheMetrics): Double = m.entriesAcked
}

package org.renvano.visor.gui.charts.series

import java.util.UUID

import com.jidesoft.chart.model.{ChartPoint, Chartable}
import com.jidesoft.chart.style.ChartStyle
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.charts.timeline.VisorTimeLineChartSeries
import org.renvano.visor.gui.charts.VisorChartDefaults._
import org.renvano.visor.gui.model.data.VisorDrSenderCacheMetrics
import org.renvano.visor.gui.model.VisorGuiModel.cindy._
import org.renvano.visor.gui.model.data.VisorCache

import scala.collection.mutable.ArrayBuffer

/**
 * Abstract throughput series for DR sender statistics on data node.
 *
 * @param nids Node ids.
 * @param caches Caches to show metrics for.
 */
abstract class VisorDrSenderDataNodeSeries(nids: Seq[UUID], caches: Seq[String]) extends VisorTimeLineChartSeries  {
    /**
     * Throughput function.
     *
     * @param prev Tuple with previous point data: timestamp and DR sender cache metrics.
     * @param curr Tuple with current point data: timestamp and DR sender cache metrics.
     */
    private[this] def throughput(prev: (Long, Map[UUID, Seq[VisorCache]]), curr: (Long, Map[UUID, Seq[VisorCache]])): Double = {
        val timeDiff = curr._1 - prev._1

        if (timeDiff > 0) {
            val valueDiff = calc(curr._2) - calc(prev._2)

            // We have to calculate metric change per second.
            // Note that timeDiff is in milliseconds.
            valueDiff * 1000 / timeDiff
        }
        else
            0.0
    }

    /**
     * Calculate value these series is based on.
     *
     * @param m DR sender cache metrics.
     * @return Value to display.
     */
    protected def metric(m: VisorDrSenderCacheMetrics): Double

    /**
     * Calculate the value from the caches metrics this series is based on.
     *
     * @param metrics Caches by node ids.
     * @return Value to display in chart.
     */
    protected def calc(metrics: Map[UUID, Seq[VisorCache]]): Double =
        metrics.filterKeys(nids.contains).values.flatten.filter(c => caches.contains(c.name)).flatMap(_.drSendMetrics)
            .map(metric).sum

    /**
     * Calculate last data point to display.
     */
    @impl def latestPoint: ChartPoint = {
        val x = lastUpdate
        val hist = cacheHistoryByTime

        hist.read {() =>
            if (hist.size > 1) {
                val lastMetrics = hist.takeRight(2)

                val y = throughput(lastMetrics.head, lastMetrics.last)

                new ChartPoint(x, y)
            }
            else
                new ChartPoint(x, 0d)
        }
    }

    /**
     * Calculate points to display.
     *
     * @param min Start of the interval.
     * @param max End of the interval.
     * @return Data points to display.
     */
    @impl def rangePoints(min: Double, max: Double): Seq[Chartable] = {
        assert(max >= min)

        var buf = ArrayBuffer.empty[Chartable]

        val all = cacheHistoryByTime

        all.read {() =>
            val hist = all.filter((v: (Long, Any)) => v._1 >= min && v._1 <= max)

            if (hist.size > 1) {
                val len = hist.length

                for (idx <- 1 until len) {
                    val curr = hist(idx)
                    val prev = hist(idx - 1)

                    val x = curr._1
                    val y = throughput(prev, curr)

                    buf = buf :+ new ChartPoint(x, y)
                }
            }
        }

        buf.toSeq
    }
}

/** DR sender data node batches sent series. */
class VisorDrSenderDataNodeBatchesSentSeries(
    nids: Seq[UUID],
    caches: Seq[String],
    prefGrp: String,
    chartPrefName: String
) extends VisorDrSenderDataNodeSeries(nids, caches) {
    @impl val name = "Batches Sent {per sec:sb}"
    @impl val tooltip = xmlElementToString(<html><b>Batches Sent</b> For Data Replication Per Second</html>)
    @impl val style: ChartStyle = DR_SEND_DATA_NODE_BATCHES_SENT_SERIES_STYLE

    @impl def selectedPrefName: String = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "batchesSent")

    @impl def crosshair: (Double, Double) => (String, String) =
        (x, y) => {
            (formatTipTime(x.longValue()), "Batches Sent: " + y.round + " per sec")
        }

    @impl protected def metric(m: VisorDrSenderCacheMetrics): Double = m.batchesSent
}

/** DR sender data node batches acknowledged series. */
class VisorDrSenderDataNodeBatchesAckedSeries(
    nids: Seq[UUID],
    caches: Seq[String],
    prefGrp: String,
    chartPrefName: String
) extends VisorDrSenderDataNodeSeries(nids, caches) {
    @impl val name = "Batches Acked {per sec:sb}"
    @impl val tooltip = xmlElementToString(<html><b>Batches With Received Acknowledgement</b> Per Second</html>)
    @impl val style: ChartStyle = DR_SEND_DATA_NODE_BATCHES_ACKED_SERIES_STYLE

    @impl def selectedPrefName: String = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "batchesAcked")

    @impl def crosshair: (Double, Double) => (String, String) =
        (x, y) => {
            (formatTipTime(x.longValue()), "Batches Acked: " + y.round + " per sec")
        }

    @impl protected def metric(m: VisorDrSenderCacheMetrics): Double = m.batchesAcked
}

/** DR sender data node entries sent series. */
class VisorDrSenderDataNodeEntriesSentSeries(
    nids: Seq[UUID],
    caches: Seq[String],
    prefGrp: String,
    chartPrefName: String
) extends VisorDrSenderDataNodeSeries(nids, caches) {
    @impl val name = "Entries Sent {per sec:sb}"
    @impl val tooltip = xmlElementToString(<html><b>Entries Sent</b> For Data Replication Per Second</html>)
    @impl val style: ChartStyle = DR_SEND_DATA_NODE_ENTRIES_SENT_SERIES_STYLE

    @impl def selectedPrefName: String = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "entriesSent")

    @impl def crosshair: (Double, Double) => (String, String) =
        (x, y) => {
            (formatTipTime(x.longValue()), "Entries Sent: " + y.round + " per sec")
        }

    @impl protected def metric(m: VisorDrSenderCacheMetrics): Double = m.entriesSent
}

/** DR sender data node entries acknowledged series. */
class VisorDrSenderDataNodeEntriesAckedSeries(
    nids: Seq[UUID],
    caches: Seq[String],
    prefGrp: String,
    chartPrefName: String
) extends VisorDrSenderDataNodeSeries(nids, caches) {
    @impl val name = "Entries Acked {per sec:sb}"
    @impl val tooltip = xmlElementToString(<html><b>Entries With Received Acknowledgement</b> Per Second</html>)
    @impl val style: ChartStyle = DR_SEND_DATA_NODE_ENTRIES_ACKED_SERIES_STYLE

    @impl def selectedPrefName: String = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "entriesAcked")

    @impl def crosshair: (Double, Double) => (String, String) =
        (x, y) => {
            (formatTipTime(x.longValue()), "Entries Acked: " + y.round + " per sec")
        }

    @impl protected def metric(m: VisorDrSenderCacheMetrics): Double = m.entriesAcked
}

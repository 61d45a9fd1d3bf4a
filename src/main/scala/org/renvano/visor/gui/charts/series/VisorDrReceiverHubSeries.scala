package org.renvano.visor.gui.charts.series

import scala.collection.mutable.ArrayBuffer
import com.jidesoft.chart.model._
import java.util.UUID
import org.renvano.visor.gui.charts.timeline.VisorTimeLineChartSeries
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.charts.VisorChartDefaults._
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorDrReceiverHubInMetrics
import org.renvano.visor.gui.model.data.VisorDr
import org.renvano.grid.util.scala.impl

/**
 * DR receiver hub series base class.
 */
abstract class VisorDrReceiverHubSeries(nids: Seq[UUID], rmtDC: Seq[Byte]) extends VisorTimeLineChartSeries {
    /**
     * Gets static per second rate between previous and current values.
     *
     * @param prev Pair of timestamp and previous value
     * @param curr Pair of timestamp and current value
     * @return Static value calculated per second.
     */
    private[this] def throughput(prev: (Long, Map[UUID, VisorDr]), curr: (Long, Map[UUID, VisorDr])): Double = {
        val timeDiff = curr._1 - prev._1

        if (timeDiff > 0) {
            val valueDiff = calc(curr._2) - calc(prev._2)

            valueDiff * 1000 / timeDiff
        }
        else
            0
    }

    /**
     * Get metric to display.
     *
     * @param m In-bound metrics.
     * @return Metric to display.
     */
    protected def metric(m: VisorDrReceiverHubInMetrics): Double

    /**
     * Calculate current metric.
     *
     * @param metrics DR metrics by node ID.
     * @return Summary value.
     */
    protected def calc(metrics: Map[UUID, VisorDr]): Double = {
        metrics.filterKeys(nid => nids.contains(nid)).values.flatMap(v => v.receiverHubInMetrics).flatMap(m =>
            m.filterKeys(dc => rmtDC.contains(dc)).values).map(metric(_)).sum
    }

    /**
     * Gets latest data point.
     */
    @impl def latestPoint: ChartPoint = {
        val x = VisorGuiModel.cindy.lastUpdate
        val hist = VisorGuiModel.cindy.drHubsMetricsHistory

        hist.read (
            if (hist.size > 1) {
                val lastMetrics = hist.takeRight(2)

                val y = throughput(lastMetrics.head, lastMetrics.last)

                new ChartPoint(x, y)
            }
            else
                new ChartPoint(x, 0.0)
        )
    }

    /**
     * Gets range data points.
     *
     * @param min Minimum timestamp.
     * @param max Maximum timestamp.
     */
    @impl def rangePoints(min: Double, max: Double): Seq[Chartable] = {
        assert(max >= min)

        var buf = ArrayBuffer.empty[Chartable]

        val all = VisorGuiModel.cindy.drHubsMetricsHistory

        all.read {
            val hist = all.filter((t) => t._1 >= min && t._1 <= max)

            if (hist.size > 1) {
                val len = hist.length

                // Per second rate calculation.
                for (idx <- 1 until len) {
                    val curr = hist(idx)
                    val prev = hist(idx - 1)

                    val x = curr._1
                    val y = throughput(prev, curr)

                    buf :+= new ChartPoint(x, y)
                }
            }
        }

        buf.toSeq
    }
}

/**
 * Batches received per second series.
 *
 * @param nids Node IDs to build series for.
 * @param rmtDC Data center id.
 * @param prefGrp Preferences group to load from.
 * @param chartPrefName Chart name.
 */
class VisorDrReceiverHubBatchesReceivedSeries(
    nids: Seq[UUID],
    rmtDC: Seq[Byte],
    prefGrp: String,
    chartPrefName: String
) extends VisorDrReceiverHubSeries(nids, rmtDC) {
    @impl val name = "Batches Received {per sec:sb}"

    @impl val tooltip = xmlElementToString(<html><b>Batches Received</b> Per Second</html>)

    @impl val style = DR_RECEIVE_HUB_BATCHES_RECEIVED_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "batchesReceived")

    @impl def crosshair: (Double, Double) => (String, String) = (x, y) =>
        (formatTipTime(x.toLong), "Batches Received: " + y.round + " per sec")

    @impl override protected def metric(m: VisorDrReceiverHubInMetrics): Double = m.batchesReceived
}

/**
 * Entries received per second series.
 *
 * @param nids Node IDs to build series for.
 * @param rmtDC Data center id.
 * @param prefGrp Preferences group to load from.
 * @param chartPrefName Chart name.
 */
class VisorDrReceiverHubEntriesReceivedSeries(
    nids: Seq[UUID],
    rmtDC: Seq[Byte],
    prefGrp: String,
    chartPrefName: String
) extends VisorDrReceiverHubSeries(nids, rmtDC) {
    @impl val name = "Entries Received {per sec:sb}"

    @impl val tooltip = xmlElementToString(<html><b>Entries Received</b> Per Second</html>)

    @impl val style = DR_RECEIVE_HUB_NODE_ENTRIES_RECEIVED_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "entriesReceived")

    @impl def crosshair: (Double, Double) => (String, String) = (x, y) =>
        (formatTipTime(x.toLong), "Entries Received: " + y.round + " per sec")

    @impl override protected def metric(m: VisorDrReceiverHubInMetrics): Double = m.entriesReceived
}

/**
 * Bytes received per second series.
 *
 * @param nids Node IDs to build series for.
 * @param rmtDC Data center id.
 * @param prefGrp Preferences group to load from.
 * @param chartPrefName Chart name.
 */
class VisorDrReceiverHubBytesReceivedSeries(
    nids: Seq[UUID],
    rmtDC: Seq[Byte],
    prefGrp: String,
    chartPrefName: String
) extends VisorDrReceiverHubSeries(nids, rmtDC) {
    @impl val name = "Bytes Received {per sec:sb}"

    @impl val tooltip = xmlElementToString(<html><b>Bytes Received</b> Per Second</html>)

    @impl val style = DR_RECEIVE_HUB_BYTES_RECEIVED_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "bytesReceived")

    @impl def crosshair: (Double, Double) => (String, String) = (x, y) =>
        (formatTipTime(x.toLong), "Bytes Received: " + y.round + " per sec")

    @impl override protected def metric(m: VisorDrReceiverHubInMetrics): Double = m.bytesReceived
}

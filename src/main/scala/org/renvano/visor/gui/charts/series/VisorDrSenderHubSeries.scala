package org.renvano.visor.gui.charts.series

import java.util.UUID

import com.jidesoft.chart.model.{ChartPoint, Chartable}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.timeline.VisorTimeLineChartSeries
import org.renvano.visor.gui.charts.VisorChartDefaults
import org.renvano.visor.gui.model.data.{VisorDr, VisorDrSenderHubInMetrics}
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.model.VisorGuiModel

/**
 * Hub charts base class.
 *
 * @param nids Hub node IDs.
 * @param caches Hub caches.
 */
abstract class VisorDrSenderHubSeries(
    nids: Seq[UUID],
    caches: Seq[String]
) extends VisorTimeLineChartSeries {
    /**
     * Calculate throughput per second.
     *
     * @param prev Previous date and metrics.
     * @param curr Current date and metrics.
     */
    private[this] def throughput(
        prev: (Long, Map[UUID, VisorDr]),
        curr: (Long, Map[UUID, VisorDr])
    ): Double = {
        val timeDiff = curr._1 - prev._1

        if (timeDiff > 0) {
            val valueDiff = calc(curr._2) - calc(prev._2)

            valueDiff * 1000 / timeDiff
        }
        else
            0
    }

    /**
     * Extract interested metric from data center metrics.
     *
     * @param m Data center metrics.
     */
    protected def metric(m: VisorDrSenderHubInMetrics): Double

    /**
     * @param metrics Current metrics.
     */
    protected def calc(metrics: Map[UUID, VisorDr]) =
        metrics
            .filterKeys(nids.contains)
            .values
            .flatMap(_.senderHubInMetrics)
            .flatMap(_.filterKeys(caches.contains).values)
            .map(m ⇒ metric(m))
            .sum

    /**
     * Get latest power chart point.
     */
    @impl def latestPoint: ChartPoint = {
        val x = VisorGuiModel.cindy.lastUpdate
        val hist = VisorGuiModel.cindy.drHubsMetricsHistory

        hist.read {
            if (hist.size > 1) {
                val lastMetrics = hist.takeRight(2)

                val y = throughput(lastMetrics.head, lastMetrics.last)

                new ChartPoint(x, y)
            }
            else
                new ChartPoint(x, 0.0)
        }
    }

    /**
     * @param min Minimal X value.
     * @param max Maximum X value.
     */
    @impl def rangePoints(min: Double, max: Double): Seq[Chartable] = {
        assert(max >= min)

        val buf = collection.mutable.ArrayBuffer.empty[ChartPoint]

        val all = VisorGuiModel.cindy.drHubsMetricsHistory

        all.read {
            val hist = all.filter(kv ⇒ kv._1 >= min && kv._1 <= max)

            if (hist.size > 1) {
                var idx = 1

                val len = hist.length

                // Re-construct points with per-second metrics.
                while (idx < len) {
                    val curr = hist(idx)
                    val prev = hist(idx - 1)

                    val y = throughput(prev, curr)

                    buf += new ChartPoint(curr._1, y)

                    idx += 1
                }
            }
        }

        buf.toSeq
    }
}

/**
 * ==Overview==
 * Visor GUI time line chart series.
 */
class VisorDrSenderHubBatchesReceivedSeries(
    nids: Seq[UUID],
    caches: Seq[String],
    prefGrp: String,
    chartPrefName: String
) extends VisorDrSenderHubSeries(nids, caches) {
    /**
     * Series name.
     */
    @impl val name = "Batches Received {per sec:sb}"

    /**
     * Series tooltip
     */
    @impl val tooltip = VisorGuiUtils.xmlElementToString(
        <html><b>Batches Received</b> Per Second</html>
    )

    /**
     * Series style.
     */
    @impl val style = VisorChartDefaults.DR_SEND_HUB_BATCHES_RECEIVED_SERIES_STYLE

    /**
     * Preference name for series 'selected' state.
     */
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "batchesReceived")

    /**
     * Generates tooltip for point under cursor.
     */
    @impl def crosshair = (x: Double, y: Double) =>
        (VisorChartDefaults.formatTipTime(x.toLong), "Batches Received: " + y.round + " per sec")

    @impl protected def metric(m: VisorDrSenderHubInMetrics): Double = m.batchesReceived
}

/**
 * ==Overview==
 * Visor GUI time line chart series.
 */
class VisorDrSenderHubEntriesReceivedSeries(
    nids: Seq[UUID],
    caches: Seq[String],
    prefGrp: String,
    chartPrefName: String
) extends VisorDrSenderHubSeries(nids, caches) {
    /**
     * Series name.
     */
    @impl val name = "Entries Received {per sec:sb}"

    /**
     * Series tooltip
     */
    @impl val tooltip = VisorGuiUtils.xmlElementToString(
        <html><b>Entries Received</b> Per Second</html>
    )

    /**
     * Series style.
     */
    @impl val style = VisorChartDefaults.DR_SEND_HUB_ENTRIES_RECEIVED_SERIES_STYLE

    /**
     * Preference name for series 'selected' state.
     */
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "entriesReceived")

    /**
     * Generates tooltip for point under cursor.
     */
    @impl def crosshair = (x: Double, y: Double) =>
        (VisorChartDefaults.formatTipTime(x.toLong), "Entries Received: " + y.round + " per sec")

    @impl protected def metric(m: VisorDrSenderHubInMetrics): Double = m.entriesReceived
}

/**
 * ==Overview==
 * Visor GUI time line chart series.
 */
class VisorDrSenderHubBytesReceivedSeries(
    nids: Seq[UUID],
    caches: Seq[String],
    prefGrp: String,
    chartPrefName: String
) extends VisorDrSenderHubSeries(nids, caches) {
    /**
     * Series name.
     */
    @impl val name = "Bytes Received {per sec:sb}"

    /**
     * Series tooltip
     */
    @impl val tooltip = VisorGuiUtils.xmlElementToString(
        <html><b>Bytes Received</b> Per Second</html>
    )

    /**
     * Series style.
     */
    @impl val style = VisorChartDefaults.DR_SEND_HUB_BYTES_RECEIVED_SERIES_STYLE

    /**
     * Preference name for series 'selected' state.
     */
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "bytesReceived")

    /**
     * Generates tooltip for point under cursor.
     */
    @impl def crosshair = (x: Double, y: Double) =>
        (VisorChartDefaults.formatTipTime(x.toLong), "Bytes Received: " + y.round + " per sec")

    @impl protected def metric(m: VisorDrSenderHubInMetrics): Double = m.bytesReceived
}

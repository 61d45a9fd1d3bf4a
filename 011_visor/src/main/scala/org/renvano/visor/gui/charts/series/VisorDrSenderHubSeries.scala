package org.renvano.visor.gui.charts.series

import java.util.UUID

import com.jidesoft.chart.model.{Chartable, ChartPoint}
import org.renvano.grid.kernal.visor.gui.dto.{VisorDr, VisorDrSenderHubInMetrics}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.timeline.VisorTimeLineChartSeries
import org.renvano.visor.gui.model.VisorGuiModel

import scala.collection.JavaConversions._
import scala.collection.immutable
import scala.collection.mutable.ArrayBuffer

/**
  * DR sender hub series with latest point and range logic.
  *
  * @param nids Selected nodes IDs to get data for series.
  * @param caches Selected cache names to get data for series.
  */
abstract class VisorDrSenderHubSeries(nids: Seq[UUID], caches: Seq[String]) extends VisorTimeLineChartSeries {
    /**
      * Computes per second change of the metric between two snapshots.
      *
      * @param prev Previous metrics snapshot.
      * @param curr Current metrics snapshot.
      */
    private[this] def throughput(prev: (Long, immutable.Map[UUID, VisorDr]),
        curr: (Long, immutable.Map[UUID, VisorDr])): Double = {
        val timeDiff = curr._1 - prev._1

        // Equal or out-of-order timestamps give 0 instead of dividing by zero or going negative.
        if (timeDiff > 0) {
            val a = calc(curr._2)
            val b = calc(prev._2)

            // A drop in the summed counter is taken as a restart from zero, so the current value
            // is the whole change; for example 40 after 900 gives 40, not -860.
            val valueDiff = if (a >= b) a - b else a

            // Timestamps are taken as milliseconds; for example 500 more over 2000 ms gives 250
            // per second.
            valueDiff * 1000 / timeDiff
        }
        else 0
    }

    /**
      * Gets metric value from sender hub incoming metrics.
      *
      * @param m Sender hub incoming metrics.
      */
    protected def metric(m: VisorDrSenderHubInMetrics): Double

    /**
      * Sums metric over selected nodes and caches.
      *
      * @param metrics DR metrics by node ID.
      */
    protected def calc(metrics: immutable.Map[UUID, VisorDr]): Double =
        (metrics filterKeys nids.contains)
            .values
            .map(_.senderHubInMetrics())
            .flatMap(m => (m filterKeys caches.contains).values)
            .map(metric)
            .sum

    /**
      * Gets latest point.
      */
    @impl def latestPoint: ChartPoint  = {
        val x = VisorGuiModel.cindy.lastUpdate

        val hist = VisorGuiModel.cindy.drHubsMetricsHistory

        // At least two snapshots are needed to compute throughput.
        if (hist.size > 1) {
            // Relies on history being ordered by time.
            val lastMetrics = hist.takeRight(2)

            val y = throughput(lastMetrics.head, lastMetrics.last)

            new ChartPoint(x, y)
        }
        else
            new ChartPoint(x, 0)

    }

    /**
      * Gets all points in range.
      *
      * @param min Range start.
      * @param max Range end.
      */
    @impl def rangePoints(min: Double, max: Double): ArrayBuffer[Chartable] = {
        assert(max >= min)

        // Filter history by x.
        val hist = VisorGuiModel.cindy.drHubsMetricsHistory.filter(kv => kv._1 >= min && kv._1 <= max)

        val buf = new ArrayBuffer[Chartable](hist.size)

        if (hist.size > 1) {
            // Calculate deltas.
            for (idx <- 1 until hist.length) {
                val curr = hist(idx)

                // The first snapshot in range has no predecessor inside the range, so n snapshots
                // yield n-1 points, and fewer than two yield an empty buffer.
                val prev = hist(idx - 1)

                val y = throughput(prev, curr)

                buf += new ChartPoint(curr._1, y)
            }
        }

        buf
    }
}

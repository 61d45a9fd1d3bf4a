/*
 * Produces time-line chart points for one GGFS metric. For each history snapshot it takes the
 * entries of the given node IDs, keeps only GGFS instances whose names are selected, and merges
 * them into one aggregated GGFS with aggregateFromNodes. The metric function then turns the
 * aggregated metrics into the Y value. latestPoint reads the model's last metrics, rangePoints
 * walks the time-keyed history, and crosshair formats tooltip text from a point's time and value.
 */
package org.renvano.visor.gui.charts.series

import java.lang.Math._
import java.util.UUID

import com.jidesoft.chart.model.{ChartPoint, Chartable}
import com.jidesoft.chart.style.ChartStyle
import org.renvano.grid.ggfs.GridGgfsMode._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.VisorChartDefaults._
import org.renvano.visor.gui.charts.timeline.VisorTimeLineChartSeries
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorGgfs
import org.renvano.visor.gui.model.data.VisorGgfsMetrics
import org.renvano.visor.gui.model.impl.data.VisorGgfsImpl
import org.renvano.visor.gui.model.impl.data.VisorGgfsMetricsImpl

/**
  * Metrics GGFS series.
  *
  * @param name Series name.
  * @param tooltip Name in tooltip.
  * @param style Chart style.
  * @param selectedGgfss Selected GGFS instances.
  * @param nodeIds IDs of currently running nodes.
  * @param tipVal Formatter for Y value in tooltip.
  * @param metric Visor GGFS metric.
  */
class VisorGgfsMetricsSeries(
    @impl val name: String,
    @impl val tooltip: String,
    @impl val style: ChartStyle,
    override val selectedPrefName: String,
    selectedGgfss: Seq[String],
    nodeIds: Seq[UUID],
    tipVal: Double => String,
    metric: VisorGgfsMetrics => Long
) extends VisorTimeLineChartSeries {
    // With JVM assertions enabled, a null argument fails here, at construction, rather than later
    // inside chart callbacks.
    assert(name != null)
    assert(tooltip != null)
    assert(style != null)
    assert(selectedGgfss != null)
    assert(nodeIds != null)
    assert(tipVal != null)
    assert(metric != null)

    /**
      * Aggregates metrics from nodes.
      *
      * @param name Name of aggregated GGFS.
      * @param ggfsSeq Input metrics.
      * @return Aggregated GGFS.
      */
    private[this] def aggregateFromNodes(name: String, ggfsSeq: Iterable[VisorGgfs]): VisorGgfsImpl = {
        val sz = ggfsSeq.size

        // The empty case is handled separately because the other branch reads ggfsSeq.head and
        // divides by sz. Both would fail on an empty sequence, so default metrics in PRIMARY mode
        // are returned instead.
        sz match {
            case 0 =>
                new VisorGgfsImpl(
                    name,
                    PRIMARY,
                    VisorGgfsMetricsImpl.DFLT_METRICS,
                    None,
                    secondaryFileSysConfigured = false,
                    None
                )

            // Most counters are summed across nodes, but folder and file counts are divided by sz
            // below, so they are averaged with integer truncation. For example, 10 and 11 files on
            // two nodes give 21 / 2 = 10, while total space sizes of 100 and 200 give 300.
            case _ =>
                // Aggregate metrics.
                val m = ggfsSeq.map(_.metrics).foldLeft((0L, 0L, 0, 0, 0, 0, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L))((a, b) =>
                    (a._1 + b.totalSpaceSize, a._2 + b.usedSpaceSize, a._3 + b.foldersCount, a._4 + b.filesCount,
                        a._5 + b.filesOpenedForRead, a._6 + b.filesOpenedForWrite, a._7 + b.blocksRead,
                        a._8 + b.blocksReadRemote, a._9 + b.blocksWrite, a._10 + b.blocksWriteRemote,
                        a._11 + b.bytesRead, a._12 + b.bytesReadTime, a._13 + b.bytesWrite, a._14 + b.bytesWriteTime)
                )

                // Get last not empty endpoint.
                val tcpEndpoint = ggfsSeq.map(_.tcpEndpoint)
                    .foldLeft(None: Option[(String, Int)])((a, b) => if (b.isDefined) b else a)

                // Get first SecondaryFileSystemConfigured
                val secondaryFileSysConfigured = ggfsSeq.map(_.secondaryFileSystemConfigured).headOption.getOrElse(false)

                // Mode and connection host come from the first GGFS in the sequence; later
                // entries' values for these fields are ignored.
                new VisorGgfsImpl(
                    name,
                    ggfsSeq.head.mode,
                    new VisorGgfsMetricsImpl(
                        m._1, m._2, m._3 / sz, m._4 / sz, m._5, m._6, m._7, m._8, m._9,
                        m._10, m._11, m._12, m._13, m._14),
                    tcpEndpoint,
                    secondaryFileSysConfigured,
                    ggfsSeq.head.connectionHost
                )
        }
    }

    /**
      * @return Creates cross hair generator.
      */
    @impl def crosshair: (Double, Double) => (String, String) =
        (x, y) => (formatTipTime(x.toLong), tipVal(y))

    /**
      * @return Gets properly aggregated last chart point.
      */
    @impl def latestPoint: Chartable = {
        // With no entries, the point stays at (0, 0). x keeps the largest timestamp seen, while y
        // is overwritten on each pass, so it holds the value from the last entry iterated.
        var x = 0L
        var y = 0L

        VisorGuiModel.cindy.ggfsLastMetrics().foreach(hist => {
            x = max(x, hist._1)

            val ggfsMap = hist._2

            // Node IDs missing from the snapshot are skipped by the Option returned from get. Each
            // present value is itself a collection of GGFS, which flatten merges into one
            // sequence.
            val nodesMetrics = nodeIds.flatMap(ggfsMap.get)
                .flatten
                .filter(g => selectedGgfss.contains(g.name))

            y = metric(aggregateFromNodes(name, nodesMetrics).metrics)
        })

        new ChartPoint(x, y)
    }

    /**
      * @param min Minimum value of range.
      * @param max Maximum value of range.
      * @return Chart points for given range.
      */
    @impl def rangePoints(min: Double, max: Double): IndexedSeq[Chartable] = {
        assert(max >= min)

        var seq = IndexedSeq.empty[Chartable]

        // Read guarded by model only data that we are interesting in.
        val hist = VisorGuiModel.cindy.ggfsHistoryByTime

        // Points are appended in the history's iteration order, and both range bounds are
        // inclusive.
        hist.read {
            hist.foreach(h => {
                val x = h._1

                if (x >= min && x <= max) {
                    val ggfsMap = h._2

                    val nodesMetrics = nodeIds.flatMap(ggfsMap.get)
                        .flatten
                        .filter(g => selectedGgfss.contains(g.name))

                    // A timestamp in range always yields a point. If no selected GGFS is present
                    // at that time, the value comes from the default metrics of the empty case.
                    val y = metric(aggregateFromNodes(name, nodesMetrics).metrics)

                    seq = seq :+ new ChartPoint(x, y)
                }
            })
        }

        seq
    }
}

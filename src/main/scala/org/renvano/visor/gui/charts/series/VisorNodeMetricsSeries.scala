package org.renvano.visor.gui.charts.series

import java.util.UUID
import collection.mutable.ArrayBuffer
import com.jidesoft.chart.model.{Chartable, ChartPoint}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.timeline.{VisorSeriesAggregate, VisorTimeLineChartSeries}
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorNodeMetrics

/**
  * ==Overview==
  * Timeline chart series for node metrics.
  *
  * ==Usage==
  * To use this series create anonymous class with `metric(nm: VisorNodeMetrics)` method
  * implementation returning value for this series.
  */
abstract class VisorNodeMetricsSeries(
    nids: Seq[UUID],
    aggregate: VisorSeriesAggregate = VisorSeriesAggregate.AVG) extends VisorTimeLineChartSeries {
    assert(nids != null)

    /**
      * Returns metric value for this series.
      *
      * @param nm Node metrics snapshot to get metric from.
      */
    protected def metric(nm: VisorNodeMetrics): Double

    @impl def latestPoint: Chartable = {
        val last = VisorGuiModel.cindy.nodesLastMetrics

        // Starts at the model's last update, and later metric time stamps only move it forward.
        var x = VisorGuiModel.cindy.lastUpdate

        var y: Double = 0

        var cnt = 0

        // Each node is checked against every entry of the latest metrics map, so cnt counts node
        // and time pairs, and a node found under several time stamps adds to y more than once.
        nids.foreach(id =>
            for ((t, m) <- last) {
                m.get(id) match {
                    case Some(nm) =>
                        // Consider latest time stamp only.
                        x = math.max(x, t)

                        y = aggregate.add(y, metric(nm))

                        cnt += 1
                    case None => // No-op.
                }
        })

        new ChartPoint(x, aggregate.avg(y, cnt))
    }

    @impl def rangePoints(min: Double, max: Double): ArrayBuffer[Chartable] = {
        assert(max >= min)

        val hist = VisorGuiModel.cindy.nodesHistoryByTime

        var buf = new ArrayBuffer[Chartable](hist.size)

        // Both bounds are inclusive.
        for (kv <- hist if kv._1 >= min && kv._1 <= max) {
            val x = kv._1

            var y: Double = 0

            val metrics = kv._2

            var cnt = 0

            nids.withFilter(metrics.contains).foreach(id =>
                metrics.get(id) match {
                    case Some(nm) =>
                        y = aggregate.add(y, metric(nm))

                        cnt += 1
                    case None => // No-op.
                })

            // A point is added for every time in range, even when no node has metrics there and
            // cnt is zero.
            buf += new ChartPoint(x, aggregate.avg(y, cnt))
        }

        buf
    }
}

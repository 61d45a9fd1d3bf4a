package org.renvano.visor.gui.charts.series

import java.util.UUID

import com.jidesoft.chart.model.{ChartPoint, Chartable}
import com.jidesoft.chart.style.ChartStyle
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.charts.VisorChartDefaults._
import org.renvano.visor.gui.common.charts.timeline.VisorTimeLineChartSeries
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.plaf.VisorTheme._

/**
  * Streamers current waiting count chart series.
  */
class VisorStreamersWaitingCurrentCount(
    nids: Seq[UUID],
    streamers: Seq[String]) extends VisorTimeLineChartSeries {
    assert(nids != null)

    /** Series name. */
    val name = "Current Waiting"

    /** Series tooltip. */
    val tooltip = s"<html>Current <b>Waiting Executions</b><br>For Selected or All Nodes</html>"

    /** Series style. */
    val style: ChartStyle = lineStyle(transparent(STREAMERS_WAITING_CURRENT_COUNT_SERIES_COLOR, 200))

    /**
     * Y is rounded because waiting counts are whole numbers.
     */
    @impl override def crosshair(): (Double, Double) => (String, String) = {
        (x: Double, y: Double) => {
            (formatTipTime(x.toLong), "Current waiting: " + y.round)
        }
    }

    /**
      * Gets sequence of chart points for given `min` and `max` interval.
      *
      * @param min Left bound for X axis.
      * @param max Right bound for X axis.
      * @return Data series for given interval.
      */
    @impl override def rangePoints(min: Double, max: Double): IndexedSeq[Chartable] = {
        assert(max >= min)

        var seq = IndexedSeq.empty[Chartable]

        val hist = VisorGuiModel.cindy.streamersHistory

        // Both bounds are inclusive, so a sample exactly at `min` or `max` is plotted.
        hist.mutex.synchronized(hist.toSeq).withFilter(kv => kv._1 >= min && kv._1 <= max).foreach(kv => {
            // Sums waiting counts over every selected node and streamer at one sample time. An
            // empty `streamers` means all streamers, but an empty `nids` always yields 0. For
            // example, nodes with 3 and 4 waiting give a point of 7.
            val v = kv._2.
                filterKeys(uuid => nids.contains(uuid)).
                values.
                flatten.
                filter(s => streamers.isEmpty || streamers.contains(s.name)).
                map(_.metrics().waiting()).sum

            // Points keep the iteration order of `streamersHistory`.
            seq :+= new ChartPoint(kv._1, v)
        })

        seq
    }

    /**
      * Gets latest available data item for this series.
      *
      * @return Latest available chart data point for this series.
      */
    @impl override def latestPoint(): Chartable = {
        val v = VisorGuiModel.cindy.streamers.
            filterKeys(nid => nids.contains(nid)).
            values.
            flatten.
            filter(s => streamers.isEmpty || streamers.contains(s.name)).
            map(_.metrics().waiting()).
            sum

        // Uses the model's last update time as X, not a per-streamer time.
        new ChartPoint(VisorGuiModel.cindy.lastUpdate, v)
    }
}

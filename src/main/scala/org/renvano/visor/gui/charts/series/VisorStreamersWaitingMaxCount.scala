package org.renvano.visor.gui.charts.series

import java.util.UUID
import com.jidesoft.chart.model.{ChartPoint, Chartable}
import com.jidesoft.chart.style.ChartStyle
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.charts.VisorChartDefaults
import org.renvano.visor.gui.common.charts.timeline.VisorTimeLineChartSeries
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.plaf.VisorTheme

/**
 * Chart series - Maximum number of waiting streamer executions.
 *
 * @param nids Selected nodes where values should be taken.
 * @param streamers Selected streamers.
 */
class VisorStreamersWaitingMaxCount(
    nids: Seq[UUID],
    streamers: Seq[String]) extends VisorTimeLineChartSeries {
    assert(nids != null)

    /** Series name. */
    val name = "Maximum Waiting"

    /** Series tooltip. */
    val tooltip = "<html>Maximum <b>Waiting Executions</b><br>For Selected or All Nodes</html>"

    /** Series style. */
    val style: ChartStyle =
        VisorChartDefaults.lineStyle(transparent(VisorTheme.STREAMERS_WAITING_MAX_COUNT_SERIES_COLOR, 200))

    /**
     * Crosshair resolver. Takes X and returns formatted text for crosshair label.
     *
     * @return Crosshair resolver.
     */
    @impl def crosshair() = (x: Double, y: Double) => (VisorChartDefaults.formatTipTime(x.toLong),
        "Maximum waiting: " + y.round)

    /**
     * Gets latest chart point.
     *
     * @return Last available chart point.
     */
    @impl def latestPoint(): Chartable = {
        val hist = VisorGuiModel.cindy.streamersHistory

        var maxWaiting = 0

        hist.mutex.synchronized(hist.toSeq) foreach(kv => {
            val vals =
                // Only the selected nodes count, and an empty streamers list means every streamer
                // counts; the waiting counts that remain are summed per history entry.
                kv._2.filterKeys(nids.contains).values.flatten.filter(p => streamers.isEmpty ||
                    streamers.contains(p.name)).map(_.metrics.waiting)

            val waiting = if (vals.nonEmpty) vals.sum else 0

            // The maximum runs over every history entry seen so far, so the value is never a
            // per-entry total.
            maxWaiting = math.max(maxWaiting, waiting)
        })

        // Placed at the last update time, carrying the maximum over the whole history.
        new ChartPoint(VisorGuiModel.cindy.lastUpdate, maxWaiting)
    }

    /**
     * Gets chart data for given range.
     *
     * @param min Minimal value (inclusive).
     * @param max Maximum value (inclusive).
     * @return Resulting sequence can be empty but never `null`.
     */
    @impl def rangePoints(min: Double, max: Double) = {
        // Both bounds are inclusive, so min may equal max.
        assert(max >= min)

        var seq = IndexedSeq.empty[Chartable]

        val hist = VisorGuiModel.cindy.streamersHistory

        var maxWaiting = 0

        hist.mutex.synchronized(hist.toSeq) foreach(kv => {
            val vals =
                kv._2.filterKeys(nids.contains).values.flatten.filter(p => streamers.isEmpty ||
                    streamers.contains(p.name)).map(_.metrics.waiting)

            val waiting = if (vals.nonEmpty) vals.sum else 0

            maxWaiting = math.max(maxWaiting, waiting)

            // Entries before min are not plotted but still raise the running maximum. For example,
            // sums 3, 5, 2 give points 3, 5, 5.
            if (kv._1 >= min && kv._1 <= max)
                seq :+= new ChartPoint(kv._1, maxWaiting)
        })

        seq
    }
}

package org.renvano.visor.gui.charts.series

import java.util.UUID
import org.renvano.grid.util.scala.impl
import com.jidesoft.chart.model.{ChartPoint, Chartable}
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.charts.VisorChartDefaults._
import org.renvano.visor.gui.model.VisorGuiModel._
import com.jidesoft.chart.style.ChartStyle

/**
 * ==Overview==
 * Visor active max count streamer series.
 *
 * ==Usage==
 * To create series with peak values for all nodes with streamers.
 * {{{
 * new VisorStreamersActiveMaxCountSeries(nids, streamers, prefGroup, chartPrefName)
 * }}}
 * Node IDs and streamer names select the data shown by the series.
 *
 * @param nids Sequence of nodes IDs.
 * @param streamers Sequence of streamers.
 * @param prefGroup Group for data series chart preferences name.
 * @param chartPrefName Chart preferences name.
 */
class VisorStreamersActiveMaxCountSeries(
    nids: Seq[UUID],
    streamers: Seq[String],
    prefGroup: String,
    chartPrefName: String
) extends VisorStreamersSeries(nids, streamers) {
    /** Series name. */
    @impl val name: String = "Maximum Active"

    /** Tooltip to show in series chooser. */
    @impl val tooltip: String = xmlElementToString(
        <html>Maximum <b>Active Executions</b><br/>For Selected or All Nodes</html>
    )

    /** Series style. */
    @impl val style: ChartStyle = STREAMERS_ACTIVE_MAX_COUNT_SERIES_STYLE

    /** Series preferences 'selected' name. */
    @impl def selectedPrefName: String = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "maxActive")

    /**
     * Gets crosshair info for given coordinates.
     *
     * @return Function that returns crosshair info.
     */
    @impl def crosshair: (Double, Double) => (String, String) = {
        (x, y) =>
            val time = formatTipTime(x.toLong)
            val value = y.round

            (time, "Maximum active: " + value)
    }

    /**
     * Generates single data point to be shown on series chooser panel.
     */
    @impl def latestPoint: Chartable = {
        var both = (0L, 0L)

        val hist = cindy.streamersHistory

        hist.mutex.synchronized {
            for (minMaxVals <- hist) {
                val vals =
                    minMaxVals._2.
                        filterKeys(nids.contains).
                        values.
                        flatten.
                        filter(s => streamers.isEmpty || streamers.contains(s.name)).
                        map(s => s.metrics.active)

                val v = if (vals.nonEmpty) vals.sum else 0

                both = (math.max(both._1, cindy.lastUpdate), math.max(both._2, v))
            }
        }

        val (x, y) = both

        new ChartPoint(x, y)
    }

    /**
     * Generates data points for given range (both inclusive).
     *
     * @param min Minimum value for X axis. Inclusive.
     * @param max Maximum value for X axis. Inclusive.
     * @return Sequence of points that will be painted on the screen.
     */
    @impl def rangePoints(min: Double, max: Double): IndexedSeq[Chartable] = {
        assert(max >= min)

        var maxActive = 0
        var pts = IndexedSeq.empty[Chartable]

        val hist = cindy.streamersHistory

        hist.mutex.synchronized {
            for (minMaxVals <- hist) {
                val vals =
                    minMaxVals._2.
                        filterKeys(nids.contains).
                        values.
                        flatten.
                        filter(s => streamers.isEmpty || streamers.contains(s.name)).
                        map(s => s.metrics.active)

                val v = if (vals.nonEmpty) vals.sum else 0

                // Update maximum active.
                maxActive = math.max(maxActive, v)

                // Add point only for interval requested.
                if (minMaxVals._1 >= min && minMaxVals._1 <= max)
                    pts :+= new ChartPoint(minMaxVals._1, maxActive)
            }
        }

        pts
    }
}

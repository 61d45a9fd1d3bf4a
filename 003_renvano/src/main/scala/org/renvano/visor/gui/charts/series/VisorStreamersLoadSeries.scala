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
 * Visor streamer load series.
 *
 * ==Usage==
 * To create series with values of streamer load for all nodes with streamers.
 * {{{
 * new VisorStreamersLoadSeries(nids, streamers, prefGroup, chartPrefName)
 * }}}
 * Node IDs and streamer names select the data shown by the series.
 *
 * @param nids Sequence of nodes IDs.
 * @param streamers Sequence of streamers.
 * @param prefGroup Group for data series chart preferences name.
 * @param chartPrefName Chart preferences name.
 */
class VisorStreamersLoadSeries(
    nids: Seq[UUID],
    streamers: Seq[String],
    prefGroup: String,
    chartPrefName: String
) extends VisorStreamersSeries(nids, streamers) {
    /** Series name. */
    @impl val name: String = "Load {%:sb}"

    /** Tooltip to show in series chooser. */
    @impl val tooltip: String = xmlElementToString(
        <html>Current <b>Streamer Load</b><br/>For Selected or All Nodes</html>
    )

    /** Series style. */
    @impl val style: ChartStyle = STREAMERS_LOAD_SERIES_STYLE

    /** Series preferences 'selected' name. */
    @impl def selectedPrefName: String = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "load")

    /**
     * Gets crosshair info for given coordinates.
     *
     * @return Function that returns crosshair info.
     */
    @impl def crosshair: (Double, Double) => (String, String) = {
        (x, y) =>
            val time = formatTipTime(x.toLong)
            val value = y.round

            (time, "Streamer load: " + value + '%')
    }

    /**
     * Generates single data point to be shown on series chooser panel.
     */
    @impl def latestPoint: Chartable = {
        var acc = (0L, 0L, 0L)

        cindy.streamers.filterKeys(nids.contains).values.flatten.
            filter(s => streamers.isEmpty || streamers.contains(s.name)).
            map(s => s.metrics).foreach(m => acc = {
            val (lastUpdate, totalActive, totalCap) = acc

            (
                math.max(lastUpdate, cindy.lastUpdate),
                totalActive + m.active,
                if (m.capacity != -1 && totalCap != -1) totalCap + m.capacity else -1
            )
        })

        val (x, a, c) = acc

        // Load is known only for a positive total capacity.
        val y = if (c > 0) a.toDouble / c * 100 else 0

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

        var pts = IndexedSeq.empty[Chartable]

        val hist = cindy.streamersHistory

        hist.mutex.synchronized {
            // Add points only for interval requested.
            for (minMaxVals <- hist.filter(kv => kv._1 >= min && kv._1 <= max)) {
                var acc = (0, 0)

                minMaxVals._2.filterKeys(nids.contains).values.flatten.
                    filter(s => streamers.isEmpty || streamers.contains(s.name)).
                    map(s => s.metrics).foreach(m => acc = {
                    val (totalActive, totalCap) = acc

                    (
                        totalActive + m.active,
                        if (m.capacity != -1 && totalCap != -1) totalCap + m.capacity else -1
                    )
                })

                val (a, c) = acc

                pts :+= new ChartPoint(minMaxVals._1, if (c > 0) a.toDouble / c * 100 else 0)
            }
        }

        pts
    }
}

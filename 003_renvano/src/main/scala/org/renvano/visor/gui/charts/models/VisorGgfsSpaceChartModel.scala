package org.renvano.visor.gui.charts.models

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.timeline.{VisorTimeLineChartSeries, VisorTimeLineChartModel}
import org.renvano.visor.gui.charts.VisorChartDefaults._
import org.renvano.visor.gui.plaf.VisorTheme._
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.VisorFormat
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.gui.charts.series.VisorGgfsMetricsSeries
import org.renvano.visor.gui.charts.axis.VisorMbChartAxis
import org.renvano.visor.gui.tabs.ggfs.{VisorGgfsSelectionEvent, VisorGgfsSelectionListener}

/**
 * GGFS space (total, used and free) time line chart model.
 *
 * @param prefGroup Preferences group.
 */
class VisorGgfsSpaceChartModel(prefGroup: String) extends VisorTimeLineChartModel with VisorGgfsSelectionListener {
    // Preference name of this chart.
    @impl val prefName = "ggfsSpace"

    // Chart data span preferences name.
    @impl val spanPrefName = "%s.%s.span" format (prefGroup, prefName)

    @volatile private[this] var curSeries = makeSeries(Seq.empty)

    if (curSeries != null)
        curSeries(2).setSelected(VisorPreferences.getBoolProperty(curSeries(2).selectedPrefName(), false))

    @impl val yAxis = new VisorMbChartAxis

    @impl def series = curSeries

    // This chart does not have pointer feature.
    @impl def pointTipFormat = null

    // Keeps a 100 MB upper bound for an empty chart, otherwise adds 5% headroom.
    override def filterYAxis(min: Double, max: Double) = {
        (min, if (max <= 1) 100 * 1024 * 1024 else (max * 1.05).ceil)
    }

    @impl def onGgfsSelectionChange(e: VisorGgfsSelectionEvent) {
        curSeries = makeSeries(e.fss)

        fireModelChanged()
    }

    /**
     * Creates new series for selected GGFSs.
     *
     * @param fss Sequence of selected GGFSs.
     * @return New series.
     */
    private[this] def makeSeries(fss: Seq[String]): Seq[VisorTimeLineChartSeries] = {
        val newSeries = IndexedSeq(
            new VisorGgfsMetricsSeries(
                "Total Capacity",
                xmlElementToString(<html><b>Total Capacity</b> For Selected GGFS</html>),
                VisorGgfsSpaceChartModel.TOTAL_CAPACITY_STYLE,
                "%s.%s.%s.selected" format (prefGroup, prefName, "totalCapacity"),
                fss,
                (y: Double) => "Total Capacity: " + VisorFormat.memory(y.round),
                _.totalSpaceSize
            ),
            new VisorGgfsMetricsSeries(
                "Used Space",
                xmlElementToString(<html><b>Used Space</b> For Selected GGFS</html>),
                VisorGgfsSpaceChartModel.USED_SPACE_STYLE,
                "%s.%s.%s.selected" format(prefGroup, prefName, "usedSpace"),
                fss,
                (y: Double) => "Used Space: " + VisorFormat.memory(y.round),
                _.usedSpaceSize
            ),
            new VisorGgfsMetricsSeries(
                "Free Space",
                xmlElementToString(<html><b>Free Space</b> For Selected GGFS</html>),
                VisorGgfsSpaceChartModel.FREE_SPACE_STYLE,
                "%s.%s.%s.selected" format(prefGroup, prefName, "freeSpace"),
                fss,
                (y: Double) => "Free Space: " + VisorFormat.memory(y.round),
                _.freeSpaceSize
            )
        )

        retainSeries(series, newSeries)

        newSeries
    }
}

/**
 * Companion object.
 */
object VisorGgfsSpaceChartModel {
    /** Total capacity series style. */
    private final val TOTAL_CAPACITY_STYLE = colorFillStyle(
        transparent(GGFS_TOTAL_CAPACITY_SERIES_COLOR, 200),
        transparent(GGFS_TOTAL_CAPACITY_SERIES_COLOR, 70)
    )

    /** Used space series style. */
    private final val USED_SPACE_STYLE = colorFillStyle(
        transparent(GGFS_USED_SPACE_SERIES_COLOR, 200),
        transparent(GGFS_USED_SPACE_SERIES_COLOR, 70)
    )

    /** Free space series style. */
    private final val FREE_SPACE_STYLE = colorFillStyle(
        transparent(GGFS_FREE_SPACE_SERIES_COLOR, 200),
        transparent(GGFS_FREE_SPACE_SERIES_COLOR, 70)
    )
}

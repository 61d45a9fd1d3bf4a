/*
 * Supplies a time-line chart of GGFS space, with three series plotting total capacity, used space
 * and free space of the file systems picked in the GGFS tab. Each selection event rebuilds the
 * series for the new file system list, swaps them into the volatile reference and fires a model
 * change so the chart redraws. Before that swap, each rebuild passes the shown series and the new
 * ones to retainSeries. The companion object holds the fill styles, each taken from a theme color
 * at two transparency levels.
 */
package org.renvano.visor.gui.charts.models

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts._
import org.renvano.visor.gui.charts.axis.VisorMbChartAxis
import org.renvano.visor.gui.charts.series.VisorGgfsMetricsSeries
import org.renvano.visor.gui.charts.timeline._
import org.renvano.visor.gui.model.data.VisorGgfsMetrics
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.gui.tabs.ggfs.{VisorGgfsSelectionEvent, VisorGgfsSelectionListener}
import org.renvano.visor.gui.VisorGuiUtils.transparent
import org.renvano.visor.gui.plaf.VisorTheme._
import org.renvano.visor.gui.VisorFormat
import VisorGgfsSpaceChartModel._

/**
 * Visor GGFS Space Chart model.
 */
class VisorGgfsSpaceChartModel(prefGroup: String)
    extends VisorTimeLineChartModel with VisorGgfsSelectionListener {
    @impl val prefName = "ggfsSpace"
    /**
     * With prefGroup "node" this yields "node.ggfsSpace.span".
     */
    @impl val spanPrefName = "%s.%s.span" format(prefGroup, prefName)

    /**
     * Volatile because selection events replace the whole list while the chart reads it through
     * series. It starts with series for an empty selection.
     */
    @volatile private[this] var curSeries: Seq[VisorTimeLineChartSeries] = makeSeries(Seq.empty)

    // Index 2 is the free-space series; its selected state is restored from preferences and is
    // false when nothing is stored.
    if (curSeries != null)
        curSeries(2).selected = VisorPreferences.getBoolProperty(curSeries(2).selectedPrefName, false)

    @impl val yAxis = new VisorMbChartAxis

    @impl def series = curSeries

    @impl def pointTipFormat = null

    /**
     * Default y-axis filter.
     *
     * @param min Minimal value before filter.
     * @param max Maximal value before filter.
     */
    override def filterYAxis(min: Double, max: Double): (Double, Double) = {
        // The minimum passes through unchanged. For example, max 0.5 gives an upper bound of
        // 104857600, and max 2000 gives 2100.
        Pair(
            min,
            if (max <= 1)
                // Default range when there is no data.
                1024 * 1024 * 100
            else
                // Add extra 5% above maximum so max line will appear below top border.
                (max * 1.05).ceil
        )
    }

    /**
     * Handler for GGFS selection change.
     *
     * @param e GGFS selection event.
     */
    @impl def onGgfsSelectionChange(e: VisorGgfsSelectionEvent) {
        // The new list is stored before fireModelChanged, so listeners reading series see the new
        // selection.
        curSeries = makeSeries(e.fss)

        fireModelChanged()
    }

    /**
     * Construct series.
     *
     * @param fss GGFS that belong to this series.
     */
    private[this] def makeSeries(fss: Seq[String]): Seq[VisorTimeLineChartSeries] = {
        // The order is relied on: the constructor treats index 2 as free space. Preference keys
        // follow "group.ggfsSpace.freeSpace.selected".
        val newSeries = IndexedSeq(
            new VisorGgfsMetricsSeries(
                "Total Capacity",
                "<html><b>Total Capacity</b> For Selected GGFS</html>",
                TOTAL_CAPACITY_STYLE,
                "%s.%s.%s.selected" format (prefGroup, prefName, "totalCapacity"),
                fss,
                (y: Double) => "Total Capacity: " + VisorFormat.memory(y.round),
                (m: VisorGgfsMetrics) => m.totalSpaceSize
            ),
            new VisorGgfsMetricsSeries(
                "Used Space",
                "<html><b>Used Space</b> For Selected GGFS</html>",
                USED_SPACE_STYLE,
                "%s.%s.%s.selected" format (prefGroup, prefName, "usedSpace"),
                fss,
                (y: Double) => "Used Space: " + VisorFormat.memory(y.round),
                (m: VisorGgfsMetrics) => m.usedSpaceSize
            ),
            new VisorGgfsMetricsSeries(
                "Free Space",
                "<html><b>Free Space</b> For Selected GGFS</html>",
                FREE_SPACE_STYLE,
                "%s.%s.%s.selected" format (prefGroup, prefName, "freeSpace"),
                fss,
                (y: Double) => "Free Space: " + VisorFormat.memory(y.round),
                (m: VisorGgfsMetrics) => m.freeSpaceSize
            )
        )

        retainSeries(series, newSeries)

        newSeries
    }
}

/**
 * GGFS space chart styles.
 */
object VisorGgfsSpaceChartModel {
    /**
     * Each style passes the same theme color twice, at alpha 200 and then at alpha 70.
     */
    private final val TOTAL_CAPACITY_STYLE =
        VisorChartDefaults.colorFillStyle(
            transparent(GGFS_TOTAL_CAPACITY_SERIES_COLOR, 200),
            transparent(GGFS_TOTAL_CAPACITY_SERIES_COLOR, 70)
        )

    private final val USED_SPACE_STYLE =
        VisorChartDefaults.colorFillStyle(
            transparent(GGFS_USED_SPACE_SERIES_COLOR, 200),
            transparent(GGFS_USED_SPACE_SERIES_COLOR, 70)
        )

    private final val FREE_SPACE_STYLE =
        VisorChartDefaults.colorFillStyle(
            transparent(GGFS_FREE_SPACE_SERIES_COLOR, 200),
            transparent(GGFS_FREE_SPACE_SERIES_COLOR, 70)
        )
}

/*
 * Drives a time-line chart of GGFS space with three series (total capacity, used space and free
 * space) for the file systems currently selected. Each GGFS selection event rebuilds all three
 * series for the event's names. onChange stores the new list in the volatile field and then fires
 * a model change, so the chart redraws from it. Every rebuild passes the old and new lists to
 * retainSeries. The y axis uses VisorMbChartAxis.
 */
package org.renvano.visor.gui.charts.models

import org.renvano.visor.gui.common.charts.VisorChartDefaults._
import org.renvano.visor.gui.charts.axis.VisorMbChartAxis
import org.renvano.visor.gui.{VisorFormat, VisorGuiUtils}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.charts.timeline.{VisorTimeLineChartSeries, VisorTimeLineChartModel}
import org.renvano.visor.gui.tabs.ggfs.{VisorGgfsSelectionEvent, VisorGgfsSelectionListener}
import org.renvano.visor.gui.charts.series.VisorGgfsMetricsChartSeries
import org.renvano.visor.gui.plaf.VisorTheme._

/**
 * Every style follows one pattern: the series colour at transparency 200 as the first argument and
 * at 70 as the second.
 */
object VisorGgfsSpaceChartModel {
    /** Style for total capacity series. */
    private final val TOTAL_CAPACITY_STYLE = colorFillStyle(VisorGuiUtils.transparent(GGFS_TOTAL_CAPACITY_SERIES_COLOR, 200),
        VisorGuiUtils.transparent(GGFS_TOTAL_CAPACITY_SERIES_COLOR, 70))

    /** Style for used space series. */
    private final val USED_SPACE_STYLE = colorFillStyle(VisorGuiUtils.transparent(GGFS_USED_SPACE_SERIES_COLOR, 200),
        VisorGuiUtils.transparent(GGFS_USED_SPACE_SERIES_COLOR, 70))

    /** Style for free space series. */
    private final val FREE_SPACE_STYLE = colorFillStyle(VisorGuiUtils.transparent(GGFS_FREE_SPACE_SERIES_COLOR, 200),
        VisorGuiUtils.transparent(GGFS_FREE_SPACE_SERIES_COLOR, 70))
}

/**
 * GGFS chart model.
 *
 */
class VisorGgfsSpaceChartModel extends VisorTimeLineChartModel with VisorGgfsSelectionListener {
    /**
     * Starts with no file systems selected. While makeSeries runs in this initializer, series
     * still reads the field's default null, because the assignment happens only after makeSeries
     * returns.
     */
    @volatile private[this] var curSeries = makeSeries(Seq.empty)

    // Free space series is hidden initially.
    if (curSeries != null)
        // Index 2 is the free space series, the third element built by makeSeries.
        curSeries(2).setEnabled(false)

    @impl def series = curSeries

    @impl val yAxis = new VisorMbChartAxis()

    @impl def pointTipFormat = null

    /**
     * Keeps the lower bound and pads the upper one by 5%. For example, a max of 200 gives
     * ceil(210.0) = 210. Any max at or below 1.0, such as a chart with no data, gets a fixed top
     * of 100 * 1024 * 1024.
     */
    override def filterYAxis(min: Double, max: Double): (Double, Double) = (min,
        if (max <= 1.0) 100 * 1024.0 * 1024.0
        else Math.ceil(max * 1.05))

    @impl def onChange(e: VisorGgfsSelectionEvent) {
        // The list is replaced before the change is fired, so listeners read the new series.
        curSeries = makeSeries(e.fss)

        fireModelChanged()
    }

    /**
     * Each series gets the selected names and a selector that picks one metric from each sample.
     * Its tooltip rounds the y value and formats it with kbMbGb.
     */
    private def makeSeries(fss: Seq[String]): Seq[VisorTimeLineChartSeries] = {
        val newSeries = IndexedSeq(
            new VisorGgfsMetricsChartSeries(
                "Total Capacity",
                "<html><b>Total Capacity</b> For Selected GGFS</html>",
                VisorGgfsSpaceChartModel.TOTAL_CAPACITY_STYLE,
                fss,
                y => "Total Capacity: " + VisorFormat.kbMbGb(y.round),
                _.totalSpaceSize
            ),
            new VisorGgfsMetricsChartSeries(
                "Used Space",
                "<html><b>Used Space</b> For Selected GGFS</html>",
                VisorGgfsSpaceChartModel.USED_SPACE_STYLE,
                fss,
                y => "Used Space: " + VisorFormat.kbMbGb(y.round),
                _.usedSpaceSize
            ),
            new VisorGgfsMetricsChartSeries(
                "Free Space",
                "<html><b>Free Space</b> For Selected GGFS</html>",
                VisorGgfsSpaceChartModel.FREE_SPACE_STYLE,
                fss,
                y => "Free Space: " + VisorFormat.kbMbGb(y.round),
                _.freeSpaceSize
            )
        )

        // Hands both the outgoing and incoming lists to the base model before the new list is
        // returned and published.
        retainSeries(series, newSeries)

        newSeries
    }
}

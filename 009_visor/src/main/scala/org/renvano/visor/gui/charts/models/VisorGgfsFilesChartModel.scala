/*
 * Plots four file-count metrics of the selected GGFS instances on a time line: directories, files,
 * files open for read and files open for write. Each selection event rebuilds the four series for
 * the newly selected names. makeSeries calls retainSeries with the old and new sets before the new
 * set replaces curSeries. Listeners are then notified. The Y axis always starts at zero and gets
 * headroom above the peak value.
 */
package org.renvano.visor.gui.charts.models

import org.renvano.visor.gui.VisorFormat
import org.renvano.visor.gui.model._
import org.renvano.visor.gui.common.charts.VisorChartDefaults._
import org.renvano.visor.gui.common.charts.timeline._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.series._
import org.renvano.visor.gui.charts.axis._
import org.renvano.visor.gui.tabs.ggfs._
import org.renvano.visor.gui.plaf.VisorTheme
import VisorGgfsFilesChartModel._

/**
 * Chart model with GGFS files metrics.
 */
class VisorGgfsFilesChartModel extends VisorTimeLineChartModel with VisorGgfsSelectionListener {
    /**
     * Volatile because onChange replaces the whole sequence while other threads may read it
     * through series; it starts with an empty selection.
     */
    @volatile private[this] var curSeries = makeSeries(Seq.empty)

    /** Y axis definition. */
    @impl val yAxis = new VisorNumberChartAxis

    /**
     * @return List of chart's series.
     */
    @impl def series = curSeries

    @impl def pointTipFormat = null

    override def filterYAxis(min: Double, max: Double): (Double, Double) =
        // Example: a max of 7 gives (0, 10); a max of 200 gives 210, and 11 gives ceil(11.55) =
        // 12.
        Pair(0.0, if (max <= DEFAULT_Y_AXIS_MAX) DEFAULT_Y_AXIS_MAX.toDouble else (max * 1.05).ceil)

    @impl def onChange(e: VisorGgfsSelectionEvent) {
        // makeSeries runs before this assignment, so inside it series still returns the previous
        // set.
        curSeries = makeSeries(e.fss)

        // Fired only after the field is swapped, so listeners read the new series.
        fireModelChanged()
    }

    /**
     * Construct series.
     *
     * @param fss Sequence of selected GGFS names.
     */
    private def makeSeries(fss: Seq[String]): Seq[VisorTimeLineChartSeries] = {
        // The order here fixes the order of the series; tooltips round y to a whole number.
        val newSeries = IndexedSeq(
            new VisorGgfsMetricsChartSeries(
                "Directories",
                "<html><b>Total Number Of Directories</b> For Selected GGFS</html>",
                DIRECTORIES_STYLE,
                fss,
                (y: Double) => "Number Of Directories: " + VisorFormat.number(y.round),
                (m: VisorGgfsMetrics) => m.directoriesCount.toLong
            ),
            new VisorGgfsMetricsChartSeries(
                "Files",
                "<html><b>Total Number Of Files</b> For Selected GGFS</html>",
                FILES_STYLE,
                fss,
                (y: Double) => "Number Of Files: " + VisorFormat.number(y.round),
                (m: VisorGgfsMetrics) => m.filesCount.toLong
            ),
            new VisorGgfsMetricsChartSeries(
                "Files For Read",
                "<html><b>Total Number Of Files Opened For Read</b> For Selected GGFS</html>",
                FILES_FOR_READ_STYLE,
                fss,
                (y: Double) => "Files For Read: " + VisorFormat.number(y.round),
                (m: VisorGgfsMetrics) => m.filesOpenedForRead.toLong
            ),
            new VisorGgfsMetricsChartSeries(
                "Files For Write",
                "<html><b>Total Number Of Files Opened For Write</b> For Selected GGFS</html>",
                FILES_FOR_WRITE_STYLE,
                fss,
                (y: Double) => "Files For Write: " + VisorFormat.number(y.round),
                (m: VisorGgfsMetrics) => m.filesOpenedForWrite.toLong
            )
        )

        // Here series is still the old set, giving retainSeries both the old and the new series.
        retainSeries(series, newSeries)

        newSeries
    }
}

object VisorGgfsFilesChartModel {
    /**
     * Smallest top of the Y axis, even when all values are lower.
     */
    private final val DEFAULT_Y_AXIS_MAX = 10

    private final val DIRECTORIES_STYLE = lineStyle(VisorTheme.FS_DIRECTORIES_SERIES_COLOR)
    private final val FILES_STYLE = lineStyle(VisorTheme.FS_FILES_SERIES_COLOR)
    private final val FILES_FOR_READ_STYLE = lineStyle(VisorTheme.FS_FILES_FOR_READ_SERIES_COLOR)
    private final val FILES_FOR_WRITE_STYLE = lineStyle(VisorTheme.FS_FILES_FOR_WRITE_SERIES_COLOR)
}

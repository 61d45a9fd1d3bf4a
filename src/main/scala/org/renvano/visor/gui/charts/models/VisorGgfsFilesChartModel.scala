/*
 * Builds a timeline chart model that plots four GGFS file counters for the GGFS instances
 * currently selected: directories, files, files open for read and files open for write. Each
 * selection event rebuilds all four series for the new selection, passes the old and new series to
 * retainSeries, stores the new ones and notifies chart listeners. The Y axis always starts at
 * zero, and its top never drops below ten.
 */
package org.renvano.visor.gui.charts.models

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.VisorChartDefaults._
import org.renvano.visor.gui.charts.axis.VisorNumberChartAxis
import org.renvano.visor.gui.charts.series.VisorGgfsMetricsSeries
import org.renvano.visor.gui.charts.timeline.{VisorTimeLineChartSeries, VisorTimeLineChartModel}
import org.renvano.visor.gui.plaf.VisorTheme._
import org.renvano.visor.gui.tabs.ggfs._
import org.renvano.visor.gui.VisorFormat._

/**
 * Charting model for Ggfs files chart.
 *
 * @param prefGroup Group name for preferences.
 */
class VisorGgfsFilesChartModel(prefGroup: String)
    extends VisorTimeLineChartModel with VisorGgfsSelectionListener {
    import VisorGgfsFilesChartModel._

    /** Preferences name base. */
    @impl val prefName = "ggfsFiles"

    /** Preferences name for chart timeline span. */
    @impl val spanPrefName = "%s.%s.span".format(prefGroup, prefName)

    /**
     * Replaced as a whole on every selection change, never changed in place; volatile so a thread
     * reading series sees the latest Seq.
     */
    @volatile private[this] var curSeries = makeSeries(Seq.empty[String])

    /** Y chart axis to use. */
    @impl val yAxis = new VisorNumberChartAxis()

    @impl def series = curSeries

    @impl def pointTipFormat = null

    /**
     * Top of the axis: a max of 8 or 10 gives 10, a max of 20 gives ceil(21.0) = 21, and a max of
     * 100 gives 105, leaving 5% headroom above the highest point.
     */
    override def filterYAxis(min: Double, max: Double) = 0.0 -> {
        if (max <= DEFAULT_Y_AXIS_MAX) DEFAULT_Y_AXIS_MAX.toDouble else (max * 1.05).ceil
    }

    /**
     * Make data series.
     *
     * @param fss Selected GGFSs.
     */
    private[this] def makeSeries(fss: Seq[String]): Seq[VisorTimeLineChartSeries] = {
        // Each series has a preference key built from prefGroup, e.g. "g.ggfsFiles.files.selected"
        // for group "g". Each also gets a tooltip formatter that rounds y to a whole count, and a
        // function that picks its counter from the metrics.
        val newSeries = IndexedSeq(
            new VisorGgfsMetricsSeries(
                "Directories",
                "<html><b>Total Number Of Directories</b> For Selected GGFS</html>",
                DIRECTORIES_STYLE,
                "%s.%s.%s.selected".format(prefGroup, prefName, "directories"),
                fss,
                y => "Number Of Directories: " + number(y.round),
                _.foldersCount
            ),
            new VisorGgfsMetricsSeries(
                "Files",
                "<html><b>Total Number Of Files</b> For Selected GGFS</html>",
                FILES_STYLE,
                "%s.%s.%s.selected".format(prefGroup, prefName, "files"),
                fss,
                y => "Number Of Files: " + number(y.round),
                _.filesCount
            ),
            new VisorGgfsMetricsSeries(
                "Files For Read",
                "<html><b>Total Number Of Files Opened For Read</b> For Selected GGFS</html>",
                FILES_FOR_READ_STYLE,
                "%s.%s.%s.selected".format(prefGroup, prefName, "filesForRead"),
                fss,
                y => "Files For Read: " + number(y.round),
                _.filesOpenedForRead
            ),
            new VisorGgfsMetricsSeries(
                "Files For Write",
                "<html><b>Total Number Of Files Opened For Write</b> For Selected GGFS</html>",
                FILES_FOR_WRITE_STYLE,
                "%s.%s.%s.selected".format(prefGroup, prefName, "filesForWrite"),
                fss,
                y => "Files For Write: " + number(y.round),
                _.filesOpenedForWrite
            )
        )

        // At this point series still returns the previous set, because curSeries is only
        // reassigned after makeSeries returns.
        retainSeries(series, newSeries)

        newSeries
    }

    @impl def onGgfsSelectionChange(e: VisorGgfsSelectionEvent) {
        // The new series are stored before the event fires, so listeners that read series see the
        // new selection.
        curSeries = makeSeries(e.fss)

        fireModelChanged()
    }
}

/**
 * Companion singleton with default settings.
 */
object VisorGgfsFilesChartModel {
    /** Default maximum for Y axis. */
    private final val DEFAULT_Y_AXIS_MAX = 10

    /**
     * Line styles are built once here and shared by every model instance and every rebuild.
     */
    private final val DIRECTORIES_STYLE = lineStyle(FS_DIRECTORIES_SERIES_COLOR)

    private final val FILES_STYLE = lineStyle(FS_FILES_SERIES_COLOR)

    private final val FILES_FOR_READ_STYLE = lineStyle(FS_FILES_FOR_READ_SERIES_COLOR)

    private final val FILES_FOR_WRITE_STYLE = lineStyle(FS_FILES_FOR_WRITE_SERIES_COLOR)
}

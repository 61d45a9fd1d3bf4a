package org.renvano.visor.gui.charts.models

import org.apache.ignite.internal.util.scala.impl
import org.apache.ignite.internal.visor.igfs.VisorIgfsMetrics
import org.renvano.visor.gui.charts.series.VisorIgfsMetricsSeries
import org.renvano.visor.gui.charts.axis.VisorNumberChartAxis
import org.renvano.visor.gui.charts.timeline.{VisorTimeLineChartModel, VisorTimeLineChartSeries}
import org.renvano.visor.gui.charts.VisorChartDefaults._
import org.renvano.visor.gui.common.VisorRelatedPanelListener
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.plaf.VisorTheme._
import org.renvano.visor.gui.VisorFormat

import VisorIgfsFilesChartModel._

/**
 * IGFS files chart model.
 *
 * @param prefGrp Preferences group.
 */
class VisorIgfsFilesChartModel(prefGrp: String) extends VisorTimeLineChartModel with VisorRelatedPanelListener[String] {
    /** Preferences name. */
    @impl val prefName = "igfsFiles"

    /** Preferences for span value. */
    @impl val spanPrefName = "%s.%s.span".format(prefGrp, prefName)

    /** Current series. */
    @volatile private[this] var curSeries = makeSeries(Seq.empty)

    /** Y axis for files chart. */
    @impl val yAxis = new VisorNumberChartAxis()

    /** All chart series. */
    @impl def series: Seq[VisorTimeLineChartSeries] = curSeries

    /** Y axis starts at zero and is at least the default maximum high. */
    override def filterYAxis(min: Double, max: Double): (Double, Double) =
        (0.0, if (max <= DFLT_Y_AXIS_MAX) DFLT_Y_AXIS_MAX.toDouble else (max * 1.05).ceil)

    /**
     * Make series for chart.
     *
     * @param igfss IGFSs names to show metrics for.
     * @return chart series.
     */
    private[this] def makeSeries(igfss: Seq[String]): Seq[VisorTimeLineChartSeries] = {
        val nodeIds = VisorGuiModel.cindy.nodeIds.toSet

        val newSeries = IndexedSeq(
            new VisorIgfsMetricsSeries(
                "Folders",
                <html><b>Total Number Of Folders</b> For Selected IGFS</html>,
                DIRECTORIES_STYLE,
                "%s.%s.%s.selected".format(prefGrp, prefName, "directories"),
                igfss,
                nodeIds,
                (y: Double) => "Total {Number Of Folders:b}: " + VisorFormat.number(y.round),
                (x: VisorIgfsMetrics) => x.getFoldersCount
            ),
            new VisorIgfsMetricsSeries(
                "Files",
                <html><b>Total Number Of Files</b> For Selected IGFS</html>,
                FILES_STYLE,
                "%s.%s.%s.selected".format(prefGrp, prefName, "files"),
                igfss,
                nodeIds,
                (y: Double) => "Total {Number Of Files:b}: " + VisorFormat.number(y.round),
                (x: VisorIgfsMetrics) => x.getFilesCount
            ),
            new VisorIgfsMetricsSeries(
                "Files For Read",
                <html><b>Total Number Of Files Opened For Read</b> For Selected IGFS</html>,
                FILES_FOR_READ_STYLE,
                "%s.%s.%s.selected".format(prefGrp, prefName, "filesForRead"),
                igfss,
                nodeIds,
                (y: Double) => "Total {Files For Read:b}: " + VisorFormat.number(y.round),
                (x: VisorIgfsMetrics) => x.getFilesOpenedForRead
            ),
            new VisorIgfsMetricsSeries(
                "Files For Write",
                <html><b>Total Number Of Files Opened For Write</b> For Selected IGFS</html>,
                FILES_FOR_WRITE_STYLE,
                "%s.%s.%s.selected".format(prefGrp, prefName, "filesForWrite"),
                igfss,
                nodeIds,
                (y: Double) => "Total {Files For Write:b}: " + VisorFormat.number(y.round),
                (x: VisorIgfsMetrics) => x.getFilesOpenedForWrite
            )
        )

        retainSeries(series, newSeries)

        newSeries
    }

    /**
     * Handler for igfs selection.
     *
     * @param related Sequence of currently selected IGFS names.
     */
    @impl def onRelatedChanged(related: Seq[String]) {
        curSeries = makeSeries(related)

        fireModelChanged()
    }
}

/**
 * IGFS chart model companion object.
 */
object VisorIgfsFilesChartModel {
    /** Default maximum for Y axis. */
    private final val DFLT_Y_AXIS_MAX = 10

    /** Directories chart style. */
    private final val DIRECTORIES_STYLE = lineStyle(FS_DIRECTORIES_SERIES_COLOR)

    /** Files chart style. */
    private final val FILES_STYLE = lineStyle(FS_FILES_SERIES_COLOR)

    /** Files for read style. */
    private final val FILES_FOR_READ_STYLE = lineStyle(FS_FILES_FOR_READ_SERIES_COLOR)

    /** Files for write style. */
    private final val FILES_FOR_WRITE_STYLE = lineStyle(FS_FILES_FOR_WRITE_SERIES_COLOR)
}

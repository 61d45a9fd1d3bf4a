package org.renvano.visor.gui.charts.models

import java.lang.Math._
import scala.collection.Seq
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.series.VisorGgfsMetricsSeries
import org.renvano.visor.gui.charts.axis.VisorNumberChartAxis
import org.renvano.visor.gui.charts.timeline.{VisorTimeLineChartSeries, VisorTimeLineChartModel}
import org.renvano.visor.gui.tabs.ggfs.{VisorGgfsSelectionEvent, VisorGgfsSelectionListener}
import org.renvano.visor.gui.charts.VisorChartDefaults
import org.renvano.visor.gui.model.data.VisorGgfsMetrics
import com.jidesoft.chart.style.ChartStyle
import org.renvano.visor.gui.VisorFormat
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.plaf.VisorTheme

/**
 * 'GGFS files' data model.
 *
 * @param prefGroup Preferences group name.
 */
class VisorGgfsFilesChartModel(prefGroup: String) extends VisorTimeLineChartModel with VisorGgfsSelectionListener {
    /** Preferences name. */
    @impl val prefName: String = "ggfsFiles"

    /** 'Span' preferences name. */
    @impl val spanPrefName = "%s.%s.span".format(prefGroup, prefName)

    /** Current time series. */
    @volatile private[this] var curSeries = makeSeries(Seq.empty)

    @impl def series : Seq[VisorTimeLineChartSeries] = curSeries

    /** Chart Y axis */
    @impl val yAxis = new VisorNumberChartAxis

    /** Chart point tooltip format. */
    @impl def pointTipFormat = null

    /**
     * Callback to adjust Y axis boundaries.
     *
     * @param min - Y axis min value.
     * @param max - Y axis max value.
     */
    override def filterYAxis(min: Double, max: Double): (Double, Double) = {
        (0.0, if (max <= VisorGgfsFilesChartModel.DEFAULT_Y_AXIS_MAX) VisorGgfsFilesChartModel.DEFAULT_Y_AXIS_MAX else ceil(max * 1.05))
    }

    /**
     * Handler for GGFS selection change.
     *
     * @param e Selection change event.
     */
    @impl def onGgfsSelectionChange(e: VisorGgfsSelectionEvent) {
        curSeries = makeSeries(e.fss)

        fireModelChanged()
    }

    /**
     * Creates chart series for given GGFS names.
     *
     * @param fss Selected GGFS names.
     */
    private def makeSeries(fss: Seq[String]): Seq[VisorTimeLineChartSeries] = {
        val newSeries = IndexedSeq[VisorTimeLineChartSeries](
            new VisorGgfsMetricsSeries(
                "Directories",
                xmlElementToString(<html><b>Total Number Of Directories</b> For Selected GGFS</html>),
                VisorGgfsFilesChartModel.DIRECTORIES_STYLE,
                "%s.%s.%s.selected".format(prefGroup, prefName, "directories"),
                fss,
                (y: Double) => {
                    "Number Of Directories: " + VisorFormat.number(round(y))
                },
                (x: VisorGgfsMetrics) => x.directoriesCount
            ),
            new VisorGgfsMetricsSeries(
                "Files",
                xmlElementToString(<html><b>Total Number Of Files</b> For Selected GGFS</html>),
                VisorGgfsFilesChartModel.FILES_STYLE,
                "%s.%s.%s.selected".format(prefGroup, prefName, "files"),
                fss,
                (y: Double) => {
                    "Number Of Files: " + VisorFormat.number(round(y))
                },
                (x: VisorGgfsMetrics) => x.filesCount
            ),
            new VisorGgfsMetricsSeries(
                "Files For Read",
                xmlElementToString(<html><b>Total Number Of Files Opened For Read</b> For Selected GGFS</html>),
                VisorGgfsFilesChartModel.FILES_FOR_READ_STYLE,
                "%s.%s.%s.selected".format(prefGroup, prefName, "filesForRead"),
                fss,
                (y: Double) => {
                    "Files For Read: " + VisorFormat.number(round(y))
                },
                (x: VisorGgfsMetrics) => x.filesOpenedForRead
            ),
            new VisorGgfsMetricsSeries(
                "Files For Write",
                xmlElementToString(<html><b>Total Number Of Files Opened For Write</b> For Selected GGFS</html>),
                VisorGgfsFilesChartModel.FILES_FOR_WRITE_STYLE,
                "%s.%s.%s.selected".format(prefGroup, prefName, "filesForWrite"),
                fss,
                (y: Double) => {
                    "Files For Write: " + VisorFormat.number(round(y))
                },
                (x: VisorGgfsMetrics) => x.filesOpenedForWrite
            )
        )

        retainSeries(series, newSeries)

        newSeries
    }
}

object VisorGgfsFilesChartModel {
    /** Default Y-axis max value. */
    private final val DEFAULT_Y_AXIS_MAX = 10

    /** 'Directories' series style. */
    private final val DIRECTORIES_STYLE: ChartStyle = VisorChartDefaults.lineStyle(VisorTheme.FS_DIRECTORIES_SERIES_COLOR)

    /** 'Files' series style. */
    private final val FILES_STYLE: ChartStyle = VisorChartDefaults.lineStyle(VisorTheme.FS_FILES_SERIES_COLOR)

    /** 'Files For Read' series style. */
    private final val FILES_FOR_READ_STYLE: ChartStyle = VisorChartDefaults.lineStyle(VisorTheme.FS_FILES_FOR_READ_SERIES_COLOR)

    /** 'Files For Write' series style. */
    private final val FILES_FOR_WRITE_STYLE: ChartStyle = VisorChartDefaults.lineStyle(VisorTheme.FS_FILES_FOR_WRITE_SERIES_COLOR)
}

package org.renvano.visor.gui.charts.models

import java.util.UUID
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.VisorFormat._
import org.renvano.visor.gui.charts.VisorChartDefaults._
import org.renvano.visor.gui.charts.timeline.{VisorTimeLineChartModel, VisorTimeLineChartSeries}
import org.renvano.visor.gui.charts.series.VisorGgfsMetricsSeries
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.gui.charts.axis.VisorMbChartAxis
import org.renvano.visor.gui.common.VisorRelatedPanelListener
import org.renvano.visor.gui.plaf.VisorTheme._

/**
 * Model to show GGFS space.
 */
class VisorGgfsSpaceChartModel(prefGrp: String) extends VisorTimeLineChartModel {
    /** Short name for this model. */
    @impl val prefName = "ggfsSpace"

    /** Preferences key to store time span */
    @impl val spanPrefName = "%s.%s.span".format(prefGrp, prefName)

    /** Currently selected GGFS names. */
    private[this] var ggfss = Seq.empty[String]

    /** Currently selected node IDs. */
    private[this] var nodeIds = Seq.empty[UUID]

    /** Current set of series. */
    @volatile private[this] var curSeries: Seq[VisorTimeLineChartSeries] = makeSeries()

    // Restore chart series selection.
    if (curSeries != null)
        curSeries(2).selected = VisorPreferences.getBoolProperty(curSeries(2).selectedPrefName, false)

    /** Chart Y axis. */
    @impl val yAxis = new VisorMbChartAxis

    /**
     * Listener for GGFS panel selections.
     */
    val ggfsLsnr = new VisorRelatedPanelListener[String] {
        @impl def onRelatedChanged(related: Seq[String]) {
            ggfss = related

            curSeries = makeSeries()

            fireModelChanged()
        }
    }

    /**
     * Listener for node panel selections.
     */
    val nodeLsnr = new VisorRelatedPanelListener[UUID] {
        @impl def onRelatedChanged(related: Seq[UUID]) {
            nodeIds = related

            curSeries = makeSeries()

            fireModelChanged()
        }
    }

    /**
     * @return Current series for this model.
     */
    @impl def series: Seq[VisorTimeLineChartSeries] = curSeries

    /**
     * Filter y axis after all series loaded.
     *
     * @param min Minimal value for Y axis.
     * @param max Maximum value for Y axis.
     * @return View range.
     */
    override def filterYAxis(min: Double, max: Double): (Double, Double) = {
        val maxVal = if (max <= 1) 100 << 20 else (max * 1.05).ceil

        (min, maxVal)
    }

    /**
     * Create series.
     *
     * @return Sequence of created series.
     */
    private[this] def makeSeries(): Seq[VisorTimeLineChartSeries] = {
        val newSeries = IndexedSeq[VisorGgfsMetricsSeries](
            new VisorGgfsMetricsSeries(
                "Total Capacity",
                <html><b>Total Capacity</b> For Selected GGFS</html>,
                VisorGgfsSpaceChartModel.TOTAL_CAPACITY_STYLE,
                "%s.%s.%s.selected".format(prefGrp, prefName, "totalCapacity"),
                ggfss,
                nodeIds,
                t => "Total {Capacity:b}: " + memory(t.round),
                _.totalSpaceSize
            ),
            new VisorGgfsMetricsSeries(
                "Used Space",
                <html><b>Used Space</b> For Selected GGFS</html>,
                VisorGgfsSpaceChartModel.USED_SPACE_STYLE,
                "%s.%s.%s.selected".format(prefGrp, prefName, "usedSpace"),
                ggfss,
                nodeIds,
                t => "{Used Space:b}: " + memory(t.round),
                _.usedSpaceSize
            ),
            new VisorGgfsMetricsSeries(
                "Free Space",
                <html><b>Free Space</b> For Selected GGFS</html>,
                VisorGgfsSpaceChartModel.FREE_SPACE_STYLE,
                "%s.%s.%s.selected".format(prefGrp, prefName, "freeSpace"),
                ggfss,
                nodeIds,
                t => "{Free Space:b}: " + memory(t.round),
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
    /** */
    private final val TOTAL_CAPACITY_STYLE = colorFillStyle(
        transparent(GGFS_TOTAL_CAPACITY_SERIES_COLOR, 200),
        transparent(GGFS_TOTAL_CAPACITY_SERIES_COLOR, 70)
    )

    /** */
    private final val USED_SPACE_STYLE = colorFillStyle(
        transparent(GGFS_USED_SPACE_SERIES_COLOR, 200),
        transparent(GGFS_USED_SPACE_SERIES_COLOR, 70)
    )

    /** */
    private final val FREE_SPACE_STYLE = colorFillStyle(
        transparent(GGFS_FREE_SPACE_SERIES_COLOR, 200),
        transparent(GGFS_FREE_SPACE_SERIES_COLOR, 70)
    )
}

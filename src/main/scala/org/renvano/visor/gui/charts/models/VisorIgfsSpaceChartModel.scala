package org.renvano.visor.gui.charts.models

import java.util.UUID

import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.gui.charts.axis.VisorMbChartAxis
import org.renvano.visor.gui.charts.series.VisorIgfsMetricsSeries
import org.renvano.visor.gui.charts.timeline.{VisorTimeLineChartModel, VisorTimeLineChartSeries}
import org.renvano.visor.gui.common.VisorRelatedPanelListener
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.gui.charts.VisorChartDefaults._
import org.renvano.visor.gui.plaf.VisorTheme._
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.VisorFormat._

import VisorIgfsSpaceChartModel._

/**
 * IGFS space chart model.
 *
 * @param prefGrp Group name for preferences.
 */
class VisorIgfsSpaceChartModel(prefGrp: String) extends VisorTimeLineChartModel {
    /** Own preference name. */
    @impl val prefName = "igfsSpace"

    /** Span preference name. */
    @impl val spanPrefName = "%s.%s.span".format(prefGrp, prefName)

    /** IGFSs to show data for. */
    private[this] var igfss: Seq[String] = Seq.empty

    /** Nodes to show data for. */
    private[this] var nodeIds: Set[UUID] = Set.empty

    /** Current visible series. */
    @volatile private[this] var curSeries = makeSeries()

    if (curSeries != null)
        // Restore free space series selection from preferences.
        curSeries(2).selected = VisorPreferences.enabledSeries(curSeries(2).selectedPrefName)

    /**
     * Makes series for selected IGFSs and nodes.
     */
    private[this] def makeSeries(): Seq[VisorTimeLineChartSeries] = {
        val newSeries = IndexedSeq(
            new VisorIgfsMetricsSeries(
                "Total Capacity",
                <html><b>Total Capacity</b> For Selected IGFS</html>,
                TOTAL_CAPACITY_STYLE,
                "%s.%s.%s.selected".format(prefGrp, prefName, "totalCapacity"),
                igfss,
                nodeIds,
                (y: Double) => "Total {Capacity:b}: " + memory(y.round),
                _.getTotalSpaceSize
            ),
            new VisorIgfsMetricsSeries(
                "Used Space",
                <html><b>Used Space</b> For Selected IGFS</html>,
                USED_SPACE_STYLE,
                "%s.%s.%s.selected".format(prefGrp, prefName, "usedSpace"),
                igfss,
                nodeIds,
                (y: Double) => "{Used Space:b}: " + memory(y.round),
                _.getUsedSpaceSize
            ),
            new VisorIgfsMetricsSeries(
                "Free Space",
                <html><b>Free Space</b> For Selected IGFS</html>,
                FREE_SPACE_STYLE,
                "%s.%s.%s.selected".format(prefGrp, prefName, "freeSpace"),
                igfss,
                nodeIds,
                (y: Double) => "{Free Space:b}: " + memory(y.round),
                _.getFreeSpaceSize
            )
        )

        // Retain state of previous series in the new ones.
        retainSeries(series, newSeries)

        newSeries
    }

    @impl def series = curSeries

    @impl val yAxis = new VisorMbChartAxis

    /**
     * Y axis range: at least 100 MB, otherwise 5% above maximum.
     *
     * @param min Y axis minimum value.
     * @param max Y axis maximum value.
     */
    override def filterYAxis(min: Double, max: Double) =
        (min, if (max <= 1.0)
            1048576 * 100
        else
            (max * 1.05).ceil
        )

    // IGFS selection listener.
    val igfsLsnr = new VisorRelatedPanelListener[String] {
        override def onRelatedChanged(related: Seq[String]) {
            igfss = related

            curSeries = makeSeries()

            fireModelChanged()
        }
    }

    // Node selection listener.
    val nodeLsnr = new VisorRelatedPanelListener[UUID] {
        override def onRelatedChanged(related: Seq[UUID]) {
            nodeIds = related.toSet

            curSeries = makeSeries()

            fireModelChanged()
        }
    }
}

/** Companion object. */
object VisorIgfsSpaceChartModel {
    /** Total Capacity series style. */
    private final val TOTAL_CAPACITY_STYLE = colorFillStyle(
        transparent(IGFS_TOTAL_CAPACITY_SERIES_COLOR, 200),
        transparent(IGFS_TOTAL_CAPACITY_SERIES_COLOR, 70)
    )

    /** Used Space series style. */
    private final val USED_SPACE_STYLE = colorFillStyle(
        transparent(IGFS_USED_SPACE_SERIES_COLOR, 200),
        transparent(IGFS_USED_SPACE_SERIES_COLOR, 70)
    )

    /** Free Space series style. */
    private final val FREE_SPACE_STYLE = colorFillStyle(
        transparent(IGFS_FREE_SPACE_SERIES_COLOR, 200),
        transparent(IGFS_FREE_SPACE_SERIES_COLOR, 70)
    )
}

package org.renvano.visor.gui.charts.series

import java.util.UUID

import com.jidesoft.chart.model.{ChartPoint, Chartable}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils.xmlElementToString
import org.renvano.visor.gui.charts.timeline.VisorTimeLineChartSeries
import org.renvano.visor.gui.charts.VisorChartDefaults._
import org.renvano.visor.gui.model.data.{VisorNode, VisorNodeMetrics}
import org.renvano.visor.gui.model.VisorGuiModel

/**
 * Visor CPU time line chart series.
 *
 * @param nids Node IDs.
 */
abstract class VisorCpuSeries(nids: Seq[UUID]) extends VisorTimeLineChartSeries {
    assert(nids != null)

    /** Selected nodes per host. */
    protected val nodesPerHost = VisorGuiModel.cindy.nodesFor(nids).groupBy(_.host).values

    /** Selected nodes per JVM. */
    protected def nodesPerJvm(nodes: Seq[VisorNode]) = nodes.groupBy(
        _.attributes.getOrElse("org.renvano.jvm.pid", "n/a")).values

    /** Number of installations. */
    protected val hosts = nodesPerHost.size

    /**
     * Returns specified CPU Load.
     *
     * @param nm Node metrics.
     * @return CPU Load.
     */
    protected def cpuLoad(nm: VisorNodeMetrics): Double

    /**
     * Gets timeline latest data point.
     */
    @impl def latestPoint: Chartable = {
        val last = VisorGuiModel.cindy.nodesLastMetrics

        var x = 0L
        var y = 0d

        // For each installation gets maximum CPU load for all nodesPerJvm metrics.
        nodesPerHost foreach (nodes => {
            nodesPerJvm(nodes) foreach(nodesJvm => {
                var y0 = 0d

                nodesJvm foreach (node =>
                    last filter(_ != null) foreach { case (t, metrics) =>
                        metrics.get(node.id) match {
                            case Some(nm) =>
                                x = x.max(t)
                                y0 = y0.max(cpuLoad(nm))
                            case None =>
                        }
                    }
                )

                y += y0
            })
        })

        new ChartPoint(x, if (hosts > 0) (y * 100 / hosts).min(100) else 0d)
    }

    /**
     * Gets timeline data points for given range.
     *
     * @param min Minimal X value for data points.
     * @param max Maximum X value for data points.
     */
    @impl def rangePoints(min: Double, max: Double): IndexedSeq[Chartable] = {
        assert(max >= min)

        var ps = IndexedSeq.empty[ChartPoint]

        val hist = VisorGuiModel.cindy.nodesHistoryByTime

        for ((x, metrics) <- hist if x >= min && x <= max) {
            var y = 0.0

            // For each host.
            nodesPerHost foreach(nodes => {
                // For each JVM on host.
                nodesPerJvm(nodes) foreach(nodesJvm => {
                    // Maximum CPU usage on this JVM.
                    var y0 = 0d

                    // Looking for maximum CPU load metric for this JVM at known time.
                    for (node <- nodesJvm if metrics.contains(node.id)) {
                        metrics.get(node.id) match {
                            case Some(nm) => y0 = y0.max(cpuLoad(nm))
                            case None =>
                        }
                    }

                    y += y0
                })
            })

            ps :+= new ChartPoint(x, if (hosts > 0) (y * 100 / hosts).min(100) else 0d)
        }

        ps
    }
}

/**
 * CPU usage time line chart series.
 *
 * @param prefGroup Unique ID used as preferences group name.
 * @param chartPrefName Unique ID used as preferences name.
 * @param nids Node IDs.
 */
class VisorCpuUsageSeries(nids: Seq[UUID], prefGroup: String, chartPrefName: String) extends VisorCpuSeries(nids) {
    /**
     * Gets series name.
     */
    @impl val name = "CPU {%:sb}"

    /**
     * Gets series tooltip.
     */
    @impl val tooltip = xmlElementToString(
        <html>Average <b>CPU Utilization</b> %<br/>For Selected or All Nodes</html>
    )

    /**
     * Gets series style.
     */
    @impl val style = CPU_USAGE_SERIES_STYLE

    /**
     * Gets selected tip series prefs name.
     */
    @impl def selectedPrefName = prefGroup + "." + chartPrefName + "." + "cpu.selected"

    /**
     * Gets series X and Y values formatted to show in tooltip.
     */
    @impl def crosshair = (x: Double, y: Double) => {
        (formatTipTime(x.toLong), "CPU usage: " + y.round + '%')
    }

    /**
     * Gets specified CPU Load.
     *
     * @param nm Node metrics.
     * @return CPU Load.
     */
    @impl override protected def cpuLoad(nm: VisorNodeMetrics) = nm.curCpuLoad
}

/**
 * GC CPU usage time line chart series.
 *
 * @param prefGroup Unique ID used as preferences group name.
 * @param chartPrefName Unique ID used as preferences name.
 * @param nids Node IDs.
 */
class VisorGcCpuUsageSeries(nids: Seq[UUID], prefGroup: String, chartPrefName: String) extends VisorCpuSeries(nids) {
    /**
     * Gets series name.
     */
    @impl val name = "GC {%:sb}"

    /**
     * Gets series tooltip.
     */
    @impl val tooltip = xmlElementToString(
        <html>Average <b>GC Load</b> %<br/>For Selected or All Nodes</html>
    )

    /**
     * Gets series style.
     */
    @impl val style = CPU_GC_USAGE_SERIES_STYLE

    /**
     * Gets selected tip series prefs name.
     */
    @impl def selectedPrefName = prefGroup + "." + chartPrefName + "." + "gc.selected"

    /**
     * Gets series X and Y values formatted to show in tooltip.
     */
    @impl def crosshair = (x: Double, y: Double) => {
        (formatTipTime(x.toLong), "GC Load: " + y.round + '%')
    }

    /**
     * Gets specified GC CPU Load.
     *
     * @param nm Node metrics.
     * @return GC CPU Load.
     */
    @impl override protected def cpuLoad(nm: VisorNodeMetrics) = nm.curGcCpuLoad
}

package org.renvano.visor.gui.charts.series

import com.jidesoft.chart.model.{Chartable, ChartPoint}
import com.jidesoft.chart.style.ChartStyle
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorNodeMetrics
import org.renvano.visor.gui.charts.VisorChartDefaults._
import org.renvano.visor.gui.charts.timeline._
import org.renvano.visor.gui.VisorGuiUtils
import java.util.UUID
import VisorGuiModel.cindy._
import scala.collection.mutable.ArrayBuffer

/**
 * ==Overview==
 * Base series for CPU load usage.
 */
abstract class VisorCpuSeries(nids: Seq[UUID]) extends VisorTimeLineChartSeries {
    assert(nids != null)

    /**
     * Returns CPU load commonly calculated from node metrics.
     *
     * @param nm Metrics.
     */
    protected def cpuLoad(nm: VisorNodeMetrics): Double

    /**
     * Gets CPU load.
     *
     * @param metrics Node metrics.
     */
    protected def point(metrics: (Long, Map[UUID, VisorNodeMetrics])): Chartable = {
        val cpuPerJvm = scala.collection.mutable.Map.empty[(String, Int), Double]
        val hosts = scala.collection.mutable.Set.empty[String]

        metrics._2.foreach(kv => {
            val (nid, nm) = kv

            if (nids.contains(nid)) {
                val nextCpu = cpuLoad(nm)
                val prevCpu = cpuPerJvm.getOrElse((nm.hostId, nm.jvmPid), nextCpu)

                cpuPerJvm.put((nm.hostId, nm.jvmPid), math.max(nextCpu, prevCpu))

                hosts.add(nm.hostId)
            }
        })

        val hostCnt = hosts.size

        new ChartPoint(metrics._1, if (hostCnt > 0) math.min(100.0, cpuPerJvm.values.sum * 100 / hostCnt) else 0.0)
    }

    /**
     * Latest data point to display on timline chart.
     */
    @impl def latestPoint: Chartable =
        nodesLastMetrics match {
            case Some(last) => point(last)
            case None => new ChartPoint(0.0, 0.0)
        }

    /**
     * History points to display on timeline chart.
     *
     * @param min Minimal X value.
     * @param max Maximum X value.
     */
    @impl def rangePoints(min: Double, max: Double): IndexedSeq[Chartable] = {
        assert(max >= min)

        val hist = nodesHistoryByTime

        hist.read {
            val seq = new ArrayBuffer[Chartable](hist.size)

            hist.
                filter(kv => kv._1 >= min && kv._1 <= max).
                foreach(kv => seq += point(kv))

            seq.toIndexedSeq
        }
    }
}

/**
 * ==Overview==
 * Time line chart series showing CPU usage.  This series specify logic
 * for calculating overall CPU usage on the data taken from [[VisorCpuSeries]] class.
 *
 * @param nids Set of IDs of nodes to include this series.
 * @param prefGroup Preferences group. Used for saving and loading properties.
 * @param chartPrefName Name of time line chart.
 */
class VisorCpuUsageSeries(
    nids: Seq[UUID],
    prefGroup: String,
    chartPrefName: String
) extends VisorCpuSeries(nids) {
    /** Name of this chart series. */
    @impl val name = "CPU {%:sb}"

    /** Tool tip for the series. */
    @impl val tooltip =
        VisorGuiUtils.xmlElementToString(<html>Average <b>CPU Usage</b> %<br/>For Selected or All Nodes</html>)

    /** Style for this series. */
    @impl val style: ChartStyle = CPU_USAGE_SERIES_STYLE

    /** Path to stored information about this series selection state. */
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "cpu")

    /** Interpolation function that produces tips in the crosshair. */
    @impl def crosshair = (x: Double, y: Double) => (formatTipTime(x.toLong), "Average {CPU Usage:b}: " + math.round(y) + '%')

    /**
     * Gets CPU load from Visor node metrics snapshot.
     *
     * @param nm Node metrics.
     */
    @impl protected def cpuLoad(nm: VisorNodeMetrics): Double = nm.curCpuLoad
}

/**
 * ==Overview==
 * Time line chart series showing GC CPU usage.  This series specify logic
 * for calculating overall CPU usage on the data taken from [[VisorCpuSeries]] class.
 *
 * @param nids Set of IDs of nodes to include this series.
 * @param prefGroup Preferences group. Used for saving and loading properties.
 * @param chartPrefName Name of time line chart.
 */
class VisorGcCpuUsageSeries(
    nids: Seq[UUID],
    prefGroup: String,
    chartPrefName: String
) extends VisorCpuSeries(nids) {
    /** Name of this chart series. */
    @impl val name = "GC {%:sb}"

    /** Tool tip for the series. */
    @impl val tooltip =
        VisorGuiUtils.xmlElementToString(<html>Average <b>GC Load</b> %<br/>For Selected or All Nodes</html>)

    /** Style for this series. */
    @impl val style: ChartStyle = CPU_GC_USAGE_SERIES_STYLE

    /** Path to stored information about this series selection state. */
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "gc")

    /** Interpolation function that produces tips in the crosshair. */
    @impl def crosshair = (x: Double, y: Double) => (formatTipTime(x.toLong), "Average {GC Load:b}: " + math.round(y) + '%')

    /**
     * Gets GC CPU load from Visor node metrics snapshot.
     *
     * @param nm Node metrics.
     */
    @impl protected def cpuLoad(nm: VisorNodeMetrics): Double = nm.curGcCpuLoad
}

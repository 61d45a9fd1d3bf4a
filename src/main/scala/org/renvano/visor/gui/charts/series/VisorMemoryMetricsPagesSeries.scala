package org.renvano.visor.gui.charts.series

import com.jidesoft.chart.model.{Chartable, ChartPoint}
import java.util.UUID
import org.apache.ignite.internal.util.scala.impl
import org.apache.ignite.internal.visor.cache.VisorMemoryMetrics
import org.renvano.visor.gui.VisorFormat
import org.renvano.visor.gui.charts.VisorChartDefaults
import org.renvano.visor.gui.charts.timeline.VisorTimeLineChartSeries
import org.renvano.visor.gui.model.VisorGuiModel
import scala.collection.mutable.{ArrayBuffer => ArrBuf}
import scala.xml.Elem

/**
 * Base time line series of memory pages metrics for the given nodes and memory policies.
 */
abstract class VisorMemoryMetricsPagesSeries(nids: Set[UUID], policies: Set[String]) extends VisorTimeLineChartSeries {
    assert(nids != null)
    assert(policies != null)

    /**
     * Extract metric value from memory metrics.
     */
    protected def metric(memoryMetrics: VisorMemoryMetrics):Long

    /**
     * Aggregate metrics for all selected memory policies.
     */
    protected def aggregate(metrics: Iterable[Long]) = metrics.sum

    /**
     * Gets coordinates of the latest data point.
     *
     * @return Latest data point.
     */
    @impl def latestPoint: Chartable = {
        val last = VisorGuiModel.cindy.dataRegionMetricsLastMetrics

        var x = VisorGuiModel.cindy.lastUpdate
        var y = 0L

        for ((tm, m) <- last) {
            x = math.max(x, tm)

            val metrics = m.filterKeys(key => nids.contains(key)).values.flatten
                .filter(mm => policies.contains(mm.getName))

            metrics.groupBy(_.getName).values.foreach(pm => y += aggregate(pm.map(mm => metric(mm))))
        }

        new ChartPoint(x, y)
    }

    /**
     * Gets data points.
     *
     * @param min Minimal x coordinate (time in ms).
     * @param max Maximal x coordinate (time in ms).
     */
    @impl def rangePoints(min: Double, max: Double) = {
        assert(max >= min)

        val hist = VisorGuiModel.cindy.dataRegionMetricsHistoryByTime

        val buf = new ArrBuf[Chartable](hist.size)

        for (kv <- hist if kv._1 >= min && kv._1 <= max) {
            val x = kv._1

            var y = 0.0

            val metrics = kv._2.filterKeys(key => nids.contains(key)).values.flatten
                .filter(mm => policies.contains(mm.getName))

            metrics.groupBy(_.getName).values.foreach(pm => y += aggregate(pm.map(mm => metric(mm))))

            buf += new ChartPoint(x, y)
        }

        buf
    }
}

/**
 * Series of allocated pages.
 */
class VisorAllocatedPagesSeries(
    nids: Set[UUID],
    policies: Set[String],
    prefGrp: String,
    chartPrefName: String
) extends VisorMemoryMetricsPagesSeries(nids, policies) {
    /**
     * Series name.
     */
    @impl val name = "Allocated Pages"

    /**
     * Series tool tip.
     */
    @impl val tooltip: Elem =
        <html>Number Of <b>Allocated Pages</b><br/>For Selected Or All Memory Policies</html>

    /**
     * Series style.
     */
    @impl val style = VisorChartDefaults.MEMORY_METRICS_ALLOCATED_PAGES_SERIES_STYLE

    /**
     * Short-cut for preferences name.
     *
     * @returns Preferences name.
     */
    @impl def selectedPrefName: String = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "allocatedPages")

    /**
     * Gets the cross hair lines painter.
     */
    @impl def crosshair = (x: Double, y: Double) =>
        (VisorChartDefaults.formatTipTime(x), "Number Of {Allocated Pages:b}: " + VisorFormat.number(y.round))

    /**
     * Extract metric value from memory metrics.
     */
    @impl protected def metric(memoryMetrics: VisorMemoryMetrics): Long = memoryMetrics.getTotalAllocatedPages
}

/**
 * Series of dirty pages.
 */
class VisorDirtyPagesSeries(
    nids: Set[UUID],
    policies: Set[String],
    prefGrp: String,
    chartPrefName: String
) extends VisorMemoryMetricsPagesSeries(nids, policies) {
    /**
     * Series name.
     */
    @impl val name = "Dirty Pages"

    /**
     * Series tool tip.
     */
    @impl val tooltip=
        <html>Number Of <b>Dirty Pages</b><br/>For Selected Or All Memory Policies</html>

    /**
     * Series style.
     */
    @impl val style = VisorChartDefaults.MEMORY_METRICS_DIRTY_PAGES_SERIES_STYLE

    /**
     * Short-cut for preferences name.
     *
     * @returns Preferences name.
     */
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "dirtyPages")

    /**
     * Gets the cross hair lines painter.
     */
    @impl def crosshair = (x: Double, y: Double) =>
        (VisorChartDefaults.formatTipTime(x), "Number Of {Dirty Pages:b}: " + VisorFormat.number(y.round))

    /**
     * Extract metric value from memory metrics.
     */
    @impl protected def metric(memoryMetrics: VisorMemoryMetrics) = memoryMetrics.getDirtyPages
}

/**
 * Series of physical memory pages.
 */
class VisorPhysicalMemoryPagesSeries(
    nids: Set[UUID],
    policies: Set[String],
    prefGrp: String,
    chartPrefName: String
) extends VisorMemoryMetricsPagesSeries(nids, policies) {
    /**
     * Series name.
     */
    @impl val name = "Physical Memory Pages"

    /**
     * Series tool tip.
     */
    @impl val tooltip: Elem =
        <html>Number Of <b>Physical Memory Pages</b><br/>For Selected Or All Memory Policies</html>

    /**
     * Series style.
     */
    @impl val style = VisorChartDefaults.MEMORY_METRICS_PHYSICAL_PAGES_SERIES_STYLE

    /**
     * Short-cut for preferences name.
     *
     * @returns Preferences name.
     */
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "physicalMemoryPages")

    /**
     * Gets the cross hair lines painter.
     */
    @impl def crosshair = (x: Double, y: Double) =>
        (VisorChartDefaults.formatTipTime(x), "Number Of {Physical Memory Pages:b}: " + VisorFormat.number(y.round))

    /**
     * Extract metric value from memory metrics.
     */
    @impl protected def metric(memoryMetrics: VisorMemoryMetrics) = memoryMetrics.getPhysicalMemoryPages
}

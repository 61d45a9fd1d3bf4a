package org.renvano.visor.gui.charts.series

import java.util.UUID

import com.jidesoft.chart.model.{ChartPoint, Chartable}
import org.renvano.visor.gui.VisorFormat
import org.renvano.visor.gui.charts.timeline.VisorTimeLineChartSeries
import org.renvano.visor.gui.charts.VisorChartDefaults
import org.renvano.visor.gui.model.VisorGuiModel
import org.apache.ignite.internal.util.scala.impl
import org.apache.ignite.internal.visor.cache.VisorMemoryMetrics

import scala.collection.mutable.ArrayBuffer

/**
  * Abstract series serving memory metrics change rates.
  *
  * @param nids Nodes IDs.
  * @param policies Memory policies to include to values.
  */
abstract class VisorMemoryMetricsRatesSeries(
    nids: Set[UUID],
    policies: Set[String]
) extends VisorTimeLineChartSeries {
    assert(nids != null)
    assert(policies != null)

    protected def metric(memoryMetrics: VisorMemoryMetrics): Float

    protected def aggregate(metrics: Iterable[Float]): Float = metrics.sum

    @impl def latestPoint: Chartable = {
        val last = VisorGuiModel.cindy.dataRegionMetricsLastMetrics

        var x = VisorGuiModel.cindy.lastUpdate
        var y = 0f

        for ((tm, m) ← last) {
            x = math.max(x, tm)
            val metrics = m.filterKeys(nids.contains).values.flatten.filter(mm => policies.contains(mm.getName))
            metrics.groupBy(_.getName).values.foreach(groupedMetrics => y += aggregate(groupedMetrics.map(metric)))
        }

        new ChartPoint(x, y)
    }

    @impl def rangePoints(min: Double, max: Double): ArrayBuffer[Chartable] = {
        assert(max >= min)

        val hist = VisorGuiModel.cindy.dataRegionMetricsHistoryByTime

        val buf = new ArrayBuffer[Chartable](hist.size)

        for (kv ← hist if kv._1 >= min && kv._1 <= max) {
            val x = kv._1
            var y = 0d

            val metrics = kv._2.filterKeys(nids.contains).values.flatten.filter(mm => policies.contains(mm.getName))
            metrics.groupBy(_.getName).values.foreach(groupedMetrics => y += aggregate(groupedMetrics.map(metric)))

            buf += new ChartPoint(x, y)
        }

        buf
    }
}

/**
  * Series serving page allocation rate.
  *
  * @param nids IDs of nodes to show data for.
  * @param policies Set of policy names included.
  * @param prefGrp Preferences group.
  * @param chartPrefName Chart preferences prefix.
  */
class VisorPagesAllocationRateSeries(
    nids: Set[UUID],
    policies: Set[String],
    prefGrp: String,
    chartPrefName: String
) extends VisorMemoryMetricsRatesSeries(nids, policies) {
    /** Series name */
    @impl override val name = "Allocation Rate"

    /** Series tooltip */
    @impl override val tooltip =
        <html><b>Allocation Rate</b> Per Second<br/>For Selected Or All Memory Policies</html>

    /** Series style. */
    @impl override val style = VisorChartDefaults.MEMORY_METRICS_ALLOCATED_PAGES_SERIES_STYLE

    /** Preferences name to store series visibility */
    @impl def selectedPrefName: String = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "allocatedRate")

    /** Cross-hair to show for this series. */
    @impl def crosshair: (Double, Double) => (String, String) = (x: Double, y: Double) =>
        (VisorChartDefaults.formatTipTime(x), "{Allocation Rate:b}: " + VisorFormat.number(y))

    /**
      * Gets metric.
      *
      * @param memoryMetrics Memory metrics.
      * @return Metric.
      */
    @impl protected def metric(memoryMetrics: VisorMemoryMetrics): Float = memoryMetrics.getAllocationRate
}

/**
  * Series serving page eviction rate.
  *
  * @param nids IDs of nodes to show data for.
  * @param policies Set of policy names included.
  * @param prefGrp Preferences group.
  * @param chartPrefName Chart preferences prefix.
  */
class VisorPagesEvictionRateSeries(
    nids: Set[UUID],
    policies: Set[String],
    prefGrp: String,
    chartPrefName: String
) extends VisorMemoryMetricsRatesSeries(nids, policies) {
    /** Series name */
    @impl override val name = "Eviction Rate"

    /** Series tooltip */
    @impl override val tooltip =
        <html><b>Eviction Rate</b> Per Second<br/>For Selected Or All Memory Policies</html>

    /** Series style. */
    @impl override val style = VisorChartDefaults.MEMORY_METRICS_DIRTY_PAGES_SERIES_STYLE

    /** Preferences name to store series visibility */
    @impl def selectedPrefName: String = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "evictionRate")

    /** Cross-hair to show for this series. */
    @impl def crosshair: (Double, Double) => (String, String) = (x: Double, y: Double) =>
        (VisorChartDefaults.formatTipTime(x), "{Eviction Rate:b}: " + VisorFormat.number(y))

    /**
      * Gets metric.
      *
      * @param memoryMetrics Memory metrics.
      * @return Metric.
      */
    @impl protected def metric(memoryMetrics: VisorMemoryMetrics): Float = memoryMetrics.getEvictionRate
}

/**
  * Series serving page replace rate.
  *
  * @param nids IDs of nodes to show data for.
  * @param policies Set of policy names included.
  * @param prefGrp Preferences group.
  * @param chartPrefName Chart preferences prefix.
  */
class VisorPagesReplaceRateSeries(
    nids: Set[UUID],
    policies: Set[String],
    prefGrp: String,
    chartPrefName: String
) extends VisorMemoryMetricsRatesSeries(nids, policies) {
    /** Series name */
    @impl override val name = "Pages Replace Rate"

    /** Series tooltip */
    @impl override val tooltip =
        <html><b>Pages Replace Rate</b> Per Second<br/>For Selected Or All Memory Policies</html>

    /** Series style. */
    @impl override val style = VisorChartDefaults.MEMORY_METRICS_PHYSICAL_PAGES_SERIES_STYLE

    /** Preferences name to store series visibility */
    @impl def selectedPrefName: String = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "pagesReplaceRate")

    /** Cross-hair to show for this series. */
    @impl def crosshair: (Double, Double) => (String, String) = (x: Double, y: Double) =>
        (VisorChartDefaults.formatTipTime(x), "{Pages Replace Rate:b}: " + VisorFormat.number(y))

    /**
      * Gets metric.
      *
      * @param memoryMetrics Memory metrics.
      * @return Metric.
      */
    @impl protected def metric(memoryMetrics: VisorMemoryMetrics): Float = memoryMetrics.getPagesReplaceRate
}

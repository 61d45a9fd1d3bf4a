package org.renvano.visor.gui.charts.series

import java.util.UUID
import com.jidesoft.chart.style.ChartStyle
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.VisorChartDefaults
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.model.data.VisorNodeMetrics

/**
 * Series showing average GC load.
 */
class VisorGcCpuUsageSeries(
    nids: Seq[UUID],
    prefGroup: String,
    chartPrefName: String
) extends VisorCpuSeries(nids) {
    /**
     * Gets name of this series.
     */
    @impl val name = "GC {%:sb}"

    /**
     * Gets tool tip for this series.
     */
    @impl val tooltip: String =
        <html>Average <b>GC Load</b> %<br/>For Selected or All Nodes</html>

    /**
     * Gets style for this series.
     */
    @impl val style: ChartStyle = VisorChartDefaults.CPU_GC_USAGE_SERIES_STYLE

    /**
     * Gets name of node in preferences to store series selection state to.
     */
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "gc")

    /**
     * Gets function that generates crosshair view.
     */
    @impl def crosshair: (Double, Double) => (String, String) =
        (x, y) => VisorChartDefaults.formatTipTime(x.toLong) -> ("GC Load: " + y.round + '%')

    /** Get CPU load that go in series. */
    protected override def cpuLoad(nm: VisorNodeMetrics): Double = nm.curGcCpuLoad
}

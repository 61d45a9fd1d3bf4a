package org.renvano.visor.gui.charts.series

import java.util.UUID

import org.renvano.grid.kernal.visor.gui.dto.VisorDrReceiverHubInMetrics
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorFormat
import org.renvano.visor.gui.charts.VisorChartDefaults

/**
 * Convenient data source.
 *
 * @param nids Node IDs to show time frame for.
 * @param rmtDC Remote data centers IDs.
 * @param prefGrp Group name for preferences.
 * @param chartPrefName Name of the chart for preferences.
 */
class VisorDrReceiverHubBatchesReceivedSeries(
    nids: Seq[UUID],
    rmtDC: Seq[Byte],
    prefGrp: String,
    chartPrefName: String
) extends VisorDrReceiverHubSeries(nids, rmtDC) {
    @impl val name = "Batches Received {per sec:sb}"
    @impl val tooltip = <html><b>Batches Received</b> Per Second</html>
    @impl val style = VisorChartDefaults.DR_RCV_HUB_BATCHES_RECEIVED_SERIES_STYLE
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "batchesReceived")
    @impl def crosshair = (x: Double, y: Double) => {
        (VisorChartDefaults.formatTipTime(x.toLong),
            "Batches Received: " + VisorFormat.number(y.round) + " Per Sec")
    }

    @impl protected def metric(m: VisorDrReceiverHubInMetrics): Double = m.batchesReceived
}

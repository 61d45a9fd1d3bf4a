package org.renvano.visor.gui.charts.series

import java.util.UUID

import org.renvano.grid.kernal.visor.gui.dto.VisorDrSenderHubInMetrics
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorFormat
import org.renvano.visor.gui.charts.VisorChartDefaults._

import scala.xml.Elem

/**
  * DR sender hub bytes received series.
  *
  * @param nids Selected nodes IDs to get data for series.
  * @param caches Selected cache names to get data for series.
  * @param prefGrp Preferences group
  * @param chartPrefName Preferences chart name.
  */
class VisorDrSenderHubBytesReceivedSeries(nids: Seq[UUID], caches: Seq[String], prefGrp: String,
    chartPrefName: String) extends VisorDrSenderHubSeries(nids, caches) {
    /** Series name. */
    @impl val name = "Bytes Received {per sec:sb}"

    /** Series tooltip. */
    @impl val tooltip: Elem = {
        <html><b>Bytes Received</b> From Data Nodes Per Second</html>
    }

    /** Series style. */
    @impl val style = DR_SND_HUB_BYTES_RECEIVED_SERIES_STYLE

    /** Series preferences key. */
    @impl def selectedPrefName: String = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "bytesReceived")

    /** Series cross hair. */
    @impl def crosshair = (x: Double, y: Double) => {
        formatTipTime(x.toLong) -> ("Bytes Received: " + VisorFormat.number(y.round) + " Per Sec")
    }

    /** Bytes received metric. */
    @impl protected def metric(m: VisorDrSenderHubInMetrics): Double = m.bytesReceived
}

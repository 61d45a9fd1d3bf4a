package org.renvano.visor.gui.tabs.dr

import org.renvano.visor.gui.VisorGuiUtils.xmlElementToString
import org.renvano.grid.util.scala.impl
import javax.swing._
import org.renvano.visor.gui._
import images._
import tabs._
import model._
import model.data.VisorUpdateSource
import scala.xml._
import miglayout.VisorMigLayoutHelper
import msgbox.VisorMessageBox
import org.renvano.visor.gui.common._

/**
 * ''Receiver Data Nodes'' and ''Receiver Hubs'' tab.
 */
class VisorDrReceiverTab(@impl val owner: JTabbedPane) extends VisorDockableTab {
    /** Tab name. */
    @impl val name = "Data Replication - Receiver"

    /** Tab label. */
    @impl val label = new VisorTabComponent(this, "Data Replication - Receiver", "data_cloud")

    /** Tab tooltip. */
    @impl val tooltip: String = xmlElementToString(VisorDrReceiverTab.TOOLTIP)

    override def historyName = Some("Data Replication - Receiver")

    /** Tab preferences prefix. */
    @impl val prefName = "tabs.dr.receive"

    // Headers.
    private[this] val dcIdLb = VisorHeaderLabel("DC ID:",
        <html><b>Data Center ID</b> => %s</html>
    )

    private[this] val nodesCntLb = VisorHeaderLabel("Nodes:",
        <html><b>Nodes Count</b> => %s</html>
    )

    private[this] val dataNodesCntLb = VisorHeaderLabel("Data Nodes:",
        <html><b>Data Nodes Count</b> => %s</html>
    )

    private[this] val rcvHubsCntLb = VisorHeaderLabel("Receiver Hubs:",
        <html><b>Receiver Hubs Count</b> => %s</html>
    )

    private[this] val hdrLbs = Seq(dcIdLb, nodesCntLb, dataNodesCntLb, rcvHubsCntLb)

    // Reset to N/A.
    hdrLbs.foreach(_.na())

    @impl def onClosed() {
        VisorGuiModel.cindy.unregister(this)

        chartsPnl.cleanup()
    }

    // Actions.
    private[this] val resetAct = VisorAction("Reset",
        <html><b>Reset Data Center Metrics</b> For Grid</html>,
        "clock_history", body = { _ =>
            if (VisorMessageBox.confirm(VisorDrReceiverTab.this,
                "Reset Receiver Hubs Metrics",
                "Are you sure you want to reset data replication  metrics?"))
                VisorDrResetMetricsDialog.openFor(VisorDrReceiverTab.this.win)
        })

    // Receiver Data Nodes Metrics panel.
    private[this] val dataNodesPnl = new VisorDrReceiverDataNodesMetricsPanel

    // Receiver Hubs Incoming Metrics panel.
    private[this] val rcvHubsInPnl = new VisorDrReceiverHubsInMetricsPanel

    // Charts panel.
    private[this] val chartsPnl = new VisorDrReceiverChartsPanel(dataNodesPnl, rcvHubsInPnl, prefName, owner)

    // Receiver Hubs Outgoing Metrics panel.
    private[this] val rcvHubsOutPnl = new VisorDrReceiverHubsOutMetricsPanel

    VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]5[25%,fill,grow]10[25%,fill,grow]10[25%,fill,grow]10[25%,fill,grow]")
        .add(VisorMigLayoutHelper("ins 0, wrap", "[]↔[][]↔[][]push", "[]2[top]")
            .add(VisorStyledLabel(VisorImages.icon48("data_cloud")), "spany 2, top")
            .addNamed(dcIdLb)
            .addNamed(dataNodesCntLb)
            .addNamed(nodesCntLb)
            .addNamed(rcvHubsCntLb)
            .add(VisorMigLayoutHelper("ins 0", "[]15[]", "[t]")
                .addButton(resetAct)
                .add(tabActionsButtons)
                .container, "east")
            .container
        )
        .add(chartsPnl)
        .add(dataNodesPnl)
        .add(rcvHubsInPnl)
        .add(rcvHubsOutPnl)

    /**
     * Update Swing components states and charts data series.
     */
    @impl protected def updateTab() {
        val nodesCnt = VisorGuiModel.cindy.nodes.length
        val dataNodesCnt = VisorGuiModel.cindy.drReceiverDataNodes.length
        val rcvHubsCnt = VisorGuiModel.cindy.drReceiverHubs.length

        val dcId = VisorGuiModel.cindy.drHubsMetrics._2.values.headOption match {
            case Some(dr) => dr.id
            case None => -1
        }

        dataNodesPnl.updatePanel()
        rcvHubsInPnl.updatePanel()
        rcvHubsOutPnl.updatePanel()

        VisorGuiUtils.eventQueue {
            val enabled = dataNodesCnt > 0 || rcvHubsCnt > 0

            if (enabled) {
                chartsPnl.updateChartsAsync()

                dcIdLb.setNumberPositive(dcId)
                nodesCntLb.setBigNumber(nodesCnt)
                dataNodesCntLb.setNumber(dataNodesCnt)
                rcvHubsCntLb.setNumber(rcvHubsCnt)

                resetAct.setEnabled(true)
            }
            else {
                hdrLbs.foreach(_.na())

                resetAct.setEnabled(false)

                chartsPnl.clear()
            }

            label.setEnabled(VisorGuiModel.cindy.isConnected)

            chartsPnl.headersActive(enabled)
        }
    }

    // Initial update.
    updateTabAsync()

    VisorGuiModel.cindy.register(this, VisorUpdateSource.TOPOLOGY, _ => updateTabAsync())
}

/**
 * Companion object with the Receiver Data Nodes And Hubs tab constants.
 */
object VisorDrReceiverTab extends Serializable {
    final val NAME = "Data Replication - Receiver"

    final val ICON = "data_cloud"

    final val TOOLTIP =
        <html><b>Data Replication Center</b> Receiver Data Nodes And Hubs</html>
}

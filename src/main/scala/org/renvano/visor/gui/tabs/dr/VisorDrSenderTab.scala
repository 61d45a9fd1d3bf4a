package org.renvano.visor.gui.tabs.dr

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.tabs.{VisorDockableTab, VisorTabComponent}
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.common.{VisorButton, VisorAction, VisorHeaderLabel, VisorStyledLabel}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

import javax.swing._

import org.renvano.visor.gui.model.data.VisorUpdateSource
import org.renvano.visor.gui.msgbox.VisorMessageBox

import scala.xml.Elem

/**
 * Data Replication - Sender tab.
 */
class VisorDrSenderTab(@impl val owner: JTabbedPane) extends VisorDockableTab {
    /** Title name. */
    @impl override val name = VisorDrSenderTab.NAME

    /** Tab component with toolbar functionality. */
    @impl override val label = new VisorTabComponent(this, VisorDrSenderTab.NAME,
        VisorDrSenderTab.ICON, true)

    /** Text for tooltip. */
    @impl override val tooltip: String = VisorGuiUtils.xmlElementToString(VisorDrSenderTab.TOOLTIP)

    /** Preferences node path under 'tabs' node. */
    @impl override val prefName: String = "tabs.dr.send"

    override def historyName = Some(VisorDrSenderTab.NAME)

    /**
     * Unregisters from model updates and cleans up charts.
     */
    @impl def onClosed() {
        VisorGuiModel.cindy.unregister(this)

        chartsPnl.cleanup()
    }

    // Header labels.
    private[this] val dcIdLb = VisorHeaderLabel("DC ID:",
        VisorGuiUtils.xmlElementToString(<html><b>Data Center ID</b> => %s</html>))
    private[this] val nodesCntLb = VisorHeaderLabel("Nodes:",
        VisorGuiUtils.xmlElementToString(<html><b>Nodes Count</b> => %s</html>))
    private[this] val dataNodesCntLb = VisorHeaderLabel("Data Nodes:",
        VisorGuiUtils.xmlElementToString(<html><b>Data Nodes Count</b> => %s</html>))
    private[this] val sndHubsCntLb = VisorHeaderLabel("Sender Hubs:",
        VisorGuiUtils.xmlElementToString(<html><b>Sender Hubs Count</b> => %s</html>))

    private[this] val hdrLbs = Seq(dcIdLb, nodesCntLb, dataNodesCntLb, sndHubsCntLb)

    hdrLbs.foreach(_.na())

    private[this] val resetAct = VisorAction("Reset",
        VisorGuiUtils.xmlElementToString(<html><b>Reset Data Center Metrics</b> For Grid</html>),
        "clock_history", body = { _ =>
        if (VisorMessageBox.confirm(VisorDrSenderTab.this, "Reset Sender Hubs Metrics",
            "Are you sure you want to reset data replication " + " metrics?"))
            VisorDrResetMetricsDialog.openFor(win)
    })

    private[this] val dataNodesPnl = new VisorDrSenderDataNodesMetricsPanel

    private[this] val sndHubsOutPnl = new VisorDrSenderHubsOutMetricsPanel

    private[this] val sndHubsInPnl = new VisorDrSenderHubsInMetricsPanel(sndHubsOutPnl)

    private[this] val chartsPnl = new VisorDrSenderChartsPanel(dataNodesPnl, sndHubsInPnl, prefName, owner)

    // Layout: header with labels and buttons on top, charts and metrics panels below.
    {
        val outerHelper = VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]5[25%,fill,grow]10[25%,fill,grow]10[25%,fill,grow]10[25%,fill,grow]")

        val labelsHelper =
            VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]15[][]15[][]push", "[]2[top]").
                add(VisorStyledLabel(VisorImages.icon48("data_cloud")), "spany 2, top").
                add(dcIdLb.nameLabel).
                add(dcIdLb).
                add(dataNodesCntLb.nameLabel).
                add(dataNodesCntLb).
                add(nodesCntLb.nameLabel).
                add(nodesCntLb).
                add(sndHubsCntLb.nameLabel).
                add(sndHubsCntLb)

        val buttonsPanel = VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]", "[t]").
            add(VisorButton(resetAct)).
            add(tabActionsButtons).
            container

        val topPanel = labelsHelper.add(buttonsPanel, "east").container

        outerHelper.
            add(topPanel).
            add(chartsPnl).
            add(dataNodesPnl).
            add(sndHubsInPnl).
            add(sndHubsOutPnl)
    }

    updateTabAsync()

    /**
     * Refreshes header labels, metrics panels and charts.
     */
    @impl protected def updateTab() {
        val nodesCnt = VisorGuiModel.cindy.nodes.length
        val dataNodesCnt = VisorGuiModel.cindy.drSenderDataNodes.length
        val sndHubsCnt = VisorGuiModel.cindy.drSenderHubs.length
        val dcId = VisorGuiModel.cindy.drHubsMetrics._2.values.headOption match {
            case Some(dr) => dr.id
            case None => -1
        }

        dataNodesPnl.updatePanel()
        sndHubsInPnl.updatePanel()

        VisorGuiUtils.eventQueue {
            if (dataNodesCnt > 0 || sndHubsCnt > 0) {
                chartsPnl.updateChartsAsync()

                dcIdLb.setNumberPositive(dcId)

                nodesCntLb.setNumber(nodesCnt)
                dataNodesCntLb.setNumber(dataNodesCnt)
                sndHubsCntLb.setNumber(sndHubsCnt)

                resetAct.setEnabled(true)
                label.setEnabled(true)
            }
            else {
                hdrLbs.foreach(_.na())

                resetAct.setEnabled(false)
                label.setEnabled(false)

                chartsPnl.clear()
            }

        }
    }

    VisorGuiModel.cindy.register(this, VisorUpdateSource.TOPOLOGY, (_) => {updateTabAsync()})
}

/**
 * Companion object for corresponding tab
 */
object VisorDrSenderTab {
    final val NAME = "Data Replication - Sender"
    final val ICON = "data_cloud"
    final val TOOLTIP: Elem =
        <html><b>Data Replication Center</b> Sender Data Nodes And Hubs</html>
}

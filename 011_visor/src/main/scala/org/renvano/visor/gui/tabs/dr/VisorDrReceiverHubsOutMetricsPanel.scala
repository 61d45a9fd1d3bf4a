package org.renvano.visor.gui.tabs.dr

import com.jidesoft.swing.JideScrollPane
import org.renvano.visor.gui.common.VisorNumberLabel
import org.renvano.visor.gui.common.VisorOverlayBusyMessage
import org.renvano.visor.gui.common.VisorPanel
import org.renvano.visor.gui.common.VisorSelectedNumberLabel
import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.nodes.VisorNodesActions

/**
 * Panel showing outbound data load statistics for receiver hubs.
 */
class VisorDrReceiverHubsOutMetricsPanel extends VisorPanel {
    private[this] val cntLb = VisorNumberLabel(
        "Receiver Hubs:",
        <html><b>Total Number</b> Of Receiver Hubs Showing => %s</html>
    )

    private[this] val selLb = VisorSelectedNumberLabel(
        <html><b>Number Of Selected</b> Receiver Hubs Nodes => %s</html>
    )

    private[this] val outMetricsMdl = new VisorDrReceiverHubsOutMetricsTableModel
    private[this] val outMetricsTbl = VisorTable(outMetricsMdl, "DrReceiverTab", cntLb, selLb)

    private[this] val nodeAct = VisorNodesActions.nodesAction(outMetricsMdl.selectedNodes _)

    outMetricsTbl.setDoubleClickAndEnterActions(nodeAct)
    outMetricsTbl.addPopup(Seq(nodeAct, null) ++ outMetricsTbl.popupActions(): _*)

    private[this] val outMetricsOvrMsg = VisorOverlayBusyMessage(new JideScrollPane(outMetricsTbl),
        "No Receiver Hubs Metrics Found")

    outMetricsMdl.setOverlay(outMetricsOvrMsg)

    VisorMigLayoutHelper(this, "ins 0", "[fill,grow]", "[fill,grow]") add
        (VisorMigLayoutHelper("ins 0, wrap", "[fill,grow]", "[]5[fill,grow]") add
        VisorMigLayoutHelper("ins 0", "[]15[]push[]5[]15[]5[]", "[center]").
            add(cntLb).
            add(selLb).
            addToolbarButton(outMetricsTbl.selectAllAction).
            addToolbarButton(outMetricsTbl.selectNoneAction).
            addToolbarButton(outMetricsTbl.copyRowsAction).
            addToolbarButton(outMetricsTbl.exportAction).container add outMetricsOvrMsg.layered).container

    /**
     * Refresh data load statistics for receiver hubs table.
     */
    def updatePanel() {
        outMetricsMdl refresh()
    }
}

package org.renvano.visor.gui.tabs.dr

import org.renvano.visor.gui.VisorGuiUtils.xmlElementToString
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.nodes.VisorNodesActions
import org.renvano.visor.gui.VisorGuiUtils

import com.jidesoft.swing.JideScrollPane

import java.util.UUID

import javax.swing.event.ListSelectionEvent

/** DR receiver hubs panel: receiver hubs table on the left and their incoming
  * metrics per remote data center on the right. Broadcasts the selected
  * `(Seq[UUID], Seq[Byte])` to related panels. */
class VisorDrReceiverHubsInMetricsPanel
    extends VisorPanel
    with VisorCompoundUpdateListener
    with VisorRelatedPanelObserver2[UUID, Byte] {

    /** Last selected receiver hub IDs (all hubs when none is selected). */
    private var lastSelRcvHubs: Seq[UUID] = Seq.empty

    /** Last selected remote data center IDs (all when none is selected). */
    private var lastSelRmtDrs: Seq[Byte] = Seq.empty

    /** Guard against re-entrant selection events while [[updated]] is
      * refreshing the model. */
    private var updating = false

    private[this] val rcvHubsCntLb =
        VisorNumberLabel("Receiver Hubs:", <html><b>Total Number</b> Of Receiver Hubs Showing => %s</html>)
    private[this] val rcvHubsSelLb =
        VisorSelectedNumberLabel(<html><b>Number Of Selected</b> Receiver Hubs Nodes => %s</html>)
    private[this] val rmtDcCntLb = VisorNumberLabel(
        "Remote DC:", <html><b>Total Number</b> Of Remote Data Centers Showing => %s</html>)
    private[this] val rmtDcSelLb = VisorSelectedNumberLabel(
        <html><b>Number Of Selected</b> Remote Data Centers => %s</html>)

    private[this] val rcvHubsMdl = new VisorDrReceiverHubsTableModel
    private[this] val inMetricsMdl = new VisorDrReceiverHubsInMetricsTableModel

    rcvHubsMdl.addCompoundUpdateListener(this)

    private[this] val rcvHubsTbl: VisorTable = VisorTable(rcvHubsMdl)

    private[this] val nodeAct = VisorNodesActions.nodesAction(() => lastSelRcvHubs)

    private[this] val recHubCfgAct = VisorAction("Config",
        xmlElementToString(<html><b>Open</b> Receiver Hub Configuration</html>), "data_cloud_information") { _ =>
        VisorDrReceiverConfigurationDialog.openFor(lastSelRcvHubs.headOption, win)
    }

    rcvHubsTbl.setDoubleClickAndEnterActions(nodeAct)
    rcvHubsTbl.addPopup(Some(Seq(nodeAct, recHubCfgAct, null) ++ rcvHubsTbl.popupActions))

    rcvHubsTbl.addSelectionListener((e: ListSelectionEvent) => {
        if (!e.getValueIsAdjusting && !isCompoundUpdate && !updating)
            updated()
    })

    private[this] val rcvHubsOvrMsg = VisorOverlayBusyMessage(new JideScrollPane(rcvHubsTbl), "No Receiver Hubs Found",
        "Make sure you connected to the right grid.")
    rcvHubsMdl.setOverlay(rcvHubsOvrMsg)

    private[this] val inMetricsTbl: VisorTable =
        VisorTable(inMetricsMdl)

    inMetricsTbl.addSelectionListener((e: ListSelectionEvent) => {
        if (!e.getValueIsAdjusting && !isCompoundUpdate && !updating) fireSelection()
    })

    private[this] val inMetricsOvrMsg =
        VisorOverlayBusyMessage(new JideScrollPane(inMetricsTbl), "No Receiver Hubs Metrics Found",
            "Make sure you connected to the right grid.")
    inMetricsMdl.setOverlay(inMetricsOvrMsg)

    VisorMigLayoutHelper(this, "ins 0", "[380,fill]10[fill,grow]", "[fill,grow]").
        add(VisorMigLayoutHelper("ins 0, wrap", "[fill,grow]", "[]5[fill,grow]").
            add(VisorMigLayoutHelper("ins 0", "[]15[]push[]15[]5[]15[]5[]", "[center]").
                add(rcvHubsCntLb).
                add(rcvHubsSelLb).
                addToolbarButton(recHubCfgAct).
                addToolbarButton(rcvHubsTbl.selectAllAction).
                addToolbarButton(rcvHubsTbl.selectNoneAction).
                addToolbarButton(rcvHubsTbl.copyRowsAction).
                addToolbarButton(rcvHubsTbl.exportAction).container).
            add(rcvHubsOvrMsg.layered).container).
        add(VisorMigLayoutHelper("ins 0, wrap", "[fill,grow]", "[]5[fill,grow]").
            add(VisorMigLayoutHelper("ins 0", "[]15[]push[]5[]15[]5[]", "[center]").
                add(rmtDcCntLb).
                add(rmtDcSelLb).
                addToolbarButton(inMetricsTbl.selectAllAction).
                addToolbarButton(inMetricsTbl.selectNoneAction).
                addToolbarButton(inMetricsTbl.copyRowsAction).
                addToolbarButton(inMetricsTbl.exportAction).container).
            add(inMetricsOvrMsg.layered).container)

    /** Re-fills the metrics table for the selected (or all) receiver hubs
      * and broadcasts the new selection. */
    @impl def updated() = VisorGuiUtils.eventQueue {
        updating = true

        try {
            rcvHubsCntLb.setNumber(rcvHubsMdl.getRowCount)
            rcvHubsSelLb.setSelected(rcvHubsTbl.getSelectedRowCount)

            lastSelRcvHubs = (if (rcvHubsTbl.getSelectedRowCount > 0)
                rcvHubsMdl.rememberSelection().toSeq
            else
                rcvHubsMdl.selectAll()).asInstanceOf[Seq[UUID]]

            inMetricsMdl.refresh(lastSelRcvHubs)

            fireSelection()
        }
        finally {
            updating = false
        }
    }

    /** Broadcasts the filtered selection computed from this panel's tables. */
    private[this] def fireSelection() {
        rmtDcCntLb.setNumber(inMetricsMdl.getRowCount)
        rmtDcSelLb.setSelected(inMetricsTbl.getSelectedRowCount)

        lastSelRmtDrs = (if (inMetricsTbl.getSelectedRowCount > 0)
            inMetricsMdl.rememberSelection().toSeq
        else
            inMetricsMdl.selectAll()).asInstanceOf[Seq[Byte]]

        recHubCfgAct.setEnabled(lastSelRcvHubs.nonEmpty)

        fireFiltered(lastSelRcvHubs, lastSelRmtDrs)
    }

    /** Refreshes the receiver hubs model. */
    def updatePanel() = rcvHubsMdl.refresh()
}

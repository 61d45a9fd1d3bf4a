package org.renvano.visor.gui.tabs.dr

import java.util.UUID

import javax.swing._
import javax.swing.event._

import com.jidesoft.swing.JideScrollPane
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.miglayout._
import org.renvano.visor.gui.{VisorGuiUtils, VisorCollectionUtils}

import VisorCollectionUtils._
import org.renvano.visor.gui.VisorGuiUtils._

/**
 * DR sender data nodes metrics panel.
 */
class VisorDrSenderDataNodesMetricsPanel extends VisorPanel with VisorCompoundUpdateListener
    with VisorRelatedPanelObserver[UUID] {
    /** Data nodes table model. */
    private[this] val mdlDataNodes = new VisorDrSenderDataNodesTableModel

    /** Caches table model */
    private[this] val mdlCaches = new VisorDrSendCachesTableModel

    mdlDataNodes.setCompoundUpdateListener(this)

    /** Data nodes table. */
    private[this] val tblDataNodes = VisorTable(mdlDataNodes)

    tblDataNodes.addSelectionListener((evt: ListSelectionEvent) => if (!isCompoundUpdate) updated())

    /** Data nodes overlay messages. */
    private[this] val ovrMsgDataNodes = VisorOverlayBusyMessage(new JideScrollPane(tblDataNodes),
        "No Data Nodes Found", "Make sure you connected to the right grid.")

    mdlDataNodes.setOverlay(ovrMsgDataNodes)

    /** Caches table. */
    private[this] val tblCaches = VisorTable(mdlCaches)

    tblCaches.addSelectionListener((evt: ListSelectionEvent) => updateCachesLabels())

    /** Caches overlay messages. */
    private[this] val ovrMsgCaches = VisorOverlayBusyMessage(new JideScrollPane(tblCaches),
        "No Caches Metrics Found", "Make sure you connected to the right grid.")

    mdlCaches.setOverlay(ovrMsgCaches)

    /** Data nodes count label. */
    private[this] val dataNodesCntLb = VisorNumberLabel("Data Nodes:",
        VisorGuiUtils.xmlElementToString(<html><b>Total Number</b> Of Data Nodes Showing => %s</html>))

    /** Data nodes selection count label. */
    private[this] val dataNodeSelLb = VisorSelectedNumberLabel(
        VisorGuiUtils.xmlElementToString(<html><b>Number Of Selected</b> Data Nodes => %s</html>))

    /** Caches label. */
    private[this] val cacheCntsLb = VisorNumberLabel("Caches:",
        VisorGuiUtils.xmlElementToString(<html><b>Total Number</b> Of Caches Showing => %s</html>))

    /** Caches selection count label. */
    private[this] val cachesSelLb = VisorSelectedNumberLabel(
        VisorGuiUtils.xmlElementToString(<html><b>Number Of Selected</b> Caches => %s</html>))

    VisorMigLayoutHelper(this, "ins 0", "[360,fill]10[fill,grow]", "[fill,grow]")
        .add(
            VisorMigLayoutHelper(new JPanel, "ins 0, wrap", "[fill,grow]", "[]5[fill,grow]")
                .add(
                    // Data nodes filter.
                    VisorMigLayoutHelper(new JPanel, "ins 0", "[]15[]push[]5[]15[]5[]", "[center]")
                        .add(dataNodesCntLb)
                        .add(dataNodeSelLb)
                        .add(VisorButton(tblDataNodes.selectAllAction))
                        .add(VisorButton(tblDataNodes.selectNoneAction))
                        .add(VisorButton(tblDataNodes.copyRowsAction))
                        .add(VisorButton(tblDataNodes.exportAction))
                        .container)
                .add(ovrMsgDataNodes.layered)
                .container)
        .add(
            VisorMigLayoutHelper(new JPanel, "ins 0, wrap", "[fill,grow]", "[]5[fill,grow]")
                .add(
                    // Caches filter.
                    VisorMigLayoutHelper(new JPanel, "ins 0", "[]15[]push[]5[]15[]5[]", "[center]")
                        .add(cacheCntsLb)
                        .add(cachesSelLb)
                        .add(VisorButton(tblCaches.selectAllAction))
                        .add(VisorButton(tblCaches.selectNoneAction))
                        .add(VisorButton(tblCaches.copyRowsAction))
                        .add(VisorButton(tblCaches.exportAction))
                        .container)
                .add(ovrMsgCaches.layered)
                .container)

    /** Last selected data nodes. */
    private var lastSelDataNodes = Seq.empty[UUID]

    /**
     * Called when data nodes are updated.
     */
    @impl def updated() {
        eventQueue(() => {
            dataNodesCntLb.setNumber(mdlDataNodes.getRowCount)
            dataNodeSelLb.setSelected(tblDataNodes.getSelectedRowCount)
        })

        spawn(() => {
            edtInvokeAndWait(() => {
                val selDataNodes = if (tblDataNodes.getSelectedRowCount > 0)
                    mdlDataNodes.rememberSelection().toSeq
                else
                    mdlDataNodes.selectAll()

                if (!same(selDataNodes, lastSelDataNodes)) {
                    lastSelDataNodes = selDataNodes

                    fireFiltered(lastSelDataNodes)
                }
            })

            mdlCaches.refresh(lastSelDataNodes)

            eventQueue(() => updateCachesLabels())
        })
    }

    /**
     * Update caches labels.
     */
    private[this] def updateCachesLabels() {
        cacheCntsLb.setNumber(mdlCaches.getRowCount)
        cachesSelLb.setSelected(tblCaches.getSelectedRowCount)
    }

    /**
     * Updates this panel for new visor instance.
     */
    def updatePanel() {
        mdlDataNodes.refresh()
    }
}

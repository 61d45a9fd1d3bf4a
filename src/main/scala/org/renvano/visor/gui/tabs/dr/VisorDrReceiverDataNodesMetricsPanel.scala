package org.renvano.visor.gui.tabs.dr

import javax.swing.event.ListSelectionEvent
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.common.{VisorButton, VisorNumberLabel, VisorOverlayBusyMessage, VisorPanel, VisorRelatedPanelObserver2, VisorCompoundUpdateListener, VisorSelectedNumberLabel}
import com.jidesoft.swing.JideScrollPane
import org.renvano.visor.gui.VisorGuiUtils.eventQueue
import org.renvano.visor.gui.VisorGuiUtils.xmlElementToString
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import javax.swing.JPanel
import java.util.UUID

/**
 * Panel with table shows DR receiver data nodes metrics.
 */
class VisorDrReceiverDataNodesMetricsPanel extends VisorPanel  with VisorCompoundUpdateListener
    with VisorRelatedPanelObserver2[UUID, String] {
    /** Latest selected data nodes. */
    private[this] var lastSelDataNodes = Seq.empty[UUID]

    /** Latest selected caches. */
    private[this] var lastSelCaches = Seq.empty[String]

    /** Set while the panel updates itself, so selection events are ignored. */
    private[this] var updating = false

    private[this] val dataNodesMdl = new VisorDrReceiverDataNodesTableModel()

    dataNodesMdl.addCompoundUpdateListener(this)

    private[this] val dataNodesTbl = VisorTable(dataNodesMdl)

    dataNodesTbl.addSelectionListener((e: ListSelectionEvent) => {
        if (!e.getValueIsAdjusting && !isCompoundUpdate && !updating)
            updated()
    })

    private[this] val dataNodesOvrMsg = VisorOverlayBusyMessage(new JideScrollPane(dataNodesTbl),
        "No Data Nodes Found", "Make sure you connected to the right grid.")

    dataNodesMdl.setOverlay(dataNodesOvrMsg)

    private[this] val cachesMdl = new VisorDrReceiveCachesTableModel()

    private[this] val cachesTbl = VisorTable(cachesMdl)

    cachesTbl.addSelectionListener((e: ListSelectionEvent) =>
        if (!e.getValueIsAdjusting && !isCompoundUpdate && !updating) fireFiltered())

    private[this] val cachesOvrMsg = VisorOverlayBusyMessage(new JideScrollPane(cachesTbl),
        "No Caches Metrics Found", "Make sure you connected to the right grid.")

    cachesMdl.setOverlay(cachesOvrMsg)

    private[this] val cntLb = VisorNumberLabel("Data Nodes:",
        <html><b>Total Number</b> Of Data Nodes Showing => %s</html>)

    private[this] val selLb = VisorSelectedNumberLabel(
        <html><b>Number Of Selected</b> Data Nodes => %s</html>)

    private[this] val cachesCntLb = VisorNumberLabel("Caches:", <html><b>Total Number</b> Of Caches Showing => %s</html>)

    private[this] val cachesSelLb = VisorSelectedNumberLabel(
        <html><b>Number Of Selected</b> Caches => %s</html>)

    @impl def updated() {
        eventQueue {
            updating = true

            try {
                cntLb.setNumber(dataNodesMdl.getRowCount)

                selLb.setSelected(dataNodesTbl.getSelectedRowCount)

                lastSelDataNodes = if (dataNodesTbl.getSelectedRowCount > 0)
                    dataNodesMdl.rememberSelection().toSeq.asInstanceOf[Seq[UUID]]
                else
                    dataNodesMdl.selectAll().asInstanceOf[Seq[UUID]]

                cachesMdl.refresh(lastSelDataNodes)

                fireFiltered()
            }
            finally {
                updating = false
            }
        }
    }

    /**
     * Fire data node and caches selection change events.
     */
    private[this] def fireFiltered() {
        cachesCntLb.setNumber(cachesMdl.getRowCount)

        cachesSelLb.setSelected(cachesTbl.getSelectedRowCount)

        lastSelCaches = if (cachesTbl.getSelectedRowCount > 0) cachesMdl.rememberSelection().toSeq.asInstanceOf[Seq[String]] else cachesMdl.selectAll().asInstanceOf[Seq[String]]

        fireFiltered(lastSelDataNodes, lastSelCaches)
    }

    VisorMigLayoutHelper(this, "ins 0",
        "[360,fill]10[fill,grow]",
        "[fill,grow]").
        // Data nodes panel.
        add(VisorMigLayoutHelper(new JPanel(), "ins 0, wrap",
            "[fill,grow]",
            "[]5[fill,grow]").
            add(VisorMigLayoutHelper(new JPanel(), "ins 0",
                "[]15[]push[]5[]15[]5[]",
                "[center]").
                add(cntLb).
                add(selLb).
                add(VisorButton(dataNodesTbl.selectAllAction)).
                add(VisorButton(dataNodesTbl.selectNoneAction)).
                add(VisorButton(dataNodesTbl.copyRowsAction)).
                add(VisorButton(dataNodesTbl.exportAction)).
                container).
            add(dataNodesOvrMsg.layered).
            container).
        // Caches metric panel.
        add(VisorMigLayoutHelper(new JPanel(), "ins 0, wrap",
            "[fill,grow]",
            "[]5[fill,grow]").
            add(VisorMigLayoutHelper(new JPanel(), "ins 0",  "[]15[]push[]5[]15[]5[]", "[center]").
                add(cachesCntLb).
                add(cachesSelLb).
                add(VisorButton(cachesTbl.selectAllAction)).
                add(VisorButton(cachesTbl.selectNoneAction)).
                add(VisorButton(cachesTbl.copyRowsAction)).
                add(VisorButton(cachesTbl.exportAction)).
                container).
            add(cachesOvrMsg.layered).
            container)

    /**
     * Updates UI with new data.
     */
    def updatePanel() {
        dataNodesMdl.refresh()
    }
}

package org.renvano.visor.gui.tabs.mongo

import com.jidesoft.swing.JideScrollPane
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

import javax.swing.JPanel

/**
 * Mongo ranges.
 */
class VisorMongoRangesPanel(collection: String, primary: Boolean) extends VisorPanel with VisorCompoundUpdateListener {
    /** Ranges table model. */
    private[this] val mdl = new VisorMongoRangesTableModel(collection, primary)

    /** Number of ranges label */
    private[this] val rangesLb = VisorNumberLabel(
        "Ranges:",
        <html><b>Total Number</b> Of Ranges Showing => %s</html>)

    /** Number of documents label */
    private[this] val docsLb = VisorNumberLabel(
        "Documents:",
        <html><b>Total Number</b> Of Documents Showing => %s</html>)

    /** Ranges table. */
    private[this] val tbl = new VisorTable(mdl)

    // Create table popup.
    tbl.addPopup()

    // Add custom overlay for ranges table.
    private[this] val ovr = VisorOverlayBusyMessage(new JideScrollPane(tbl),
        "No Results To Show", "Check MongoDB Accelerator Configuration")

    mdl.setCompoundUpdateListener(this)
    mdl.setOverlay(ovr)

    VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[][fill,grow][]")
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]push[]5[]15[]5[]")
            .add(rangesLb)
            .add(docsLb)
            .add(VisorButton(tbl.selectAllAction))
            .add(VisorButton(tbl.selectNoneAction))
            .add(VisorButton(tbl.copyRowsAction))
            .add(VisorButton(tbl.exportAction))
            .container)
        .add(ovr.layered)
        .add(VisorStyledLabel.agenda("<b>Docs Cnt, %</b> - Percentage deviation of documents counts from average across all ranges."))

    @impl def updated() {
        rangesLb.setNumber(mdl.getRowCount)
        docsLb.setNumber(mdl.totalDocuments)
    }

    def refresh() {
        mdl.refresh()
    }
}

/**
 * Mongo totals.
 */
class VisorMongoRangesTotalsPanel(collection: String) extends VisorPanel with VisorCompoundUpdateListener {
    /** Ranges totals table model. */
    private[this] val mdl = new VisorMongoRangesTotalsTableModel(collection)

    /** Number of nodes label */
    private[this] val nodesLb = VisorNumberLabel(
        "Nodes:",
        <html><b>Total Number</b> Of Nodes Showing => %s</html>)

    /** Number of primary ranges label */
    private[this] val pRangesLb = VisorNumberLabel(
        "Primary Ranges:",
        <html><b>Total Number</b> Of Primary Ranges Showing => %s</html>)

    /** Number of backup ranges label */
    private[this] val bRangesLb = VisorNumberLabel(
        "Backup Ranges:",
        <html><b>Total Number</b> Of Backup Ranges Showing => %s</html>)

    /** Show backup ranges check box */
    private[this] val showBackupsCh = VisorCheckBox(
        "Show backup ranges",
        "Show Nodes With Backup Ranges",
        false,
        (e) => refresh())

    /** Ranges table. */
    private[this] val tbl = new VisorTable(mdl)

    // Create table popup.
    tbl.addPopup()

    // Add custom overlay for ranges table.
    private[this] val ovr = VisorOverlayBusyMessage(new JideScrollPane(tbl),
        "No Results To Show", "Check MongoDB Accelerator Configuration")

    mdl.setCompoundUpdateListener(this)
    mdl.setOverlay(ovr)

    VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[][fill,grow][]")
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]15[]15[]push[]5[]15[]5[]")
            .add(nodesLb)
            .add(pRangesLb)
            .add(bRangesLb)
            .add(showBackupsCh)
            .add(VisorButton(tbl.selectAllAction))
            .add(VisorButton(tbl.selectNoneAction))
            .add(VisorButton(tbl.copyRowsAction))
            .add(VisorButton(tbl.exportAction))
            .container)
        .add(ovr.layered)
        .add(VisorStyledLabel.agenda(
            <span>
                <b>Ranges Cnt, %</b> - Percentage deviation of ranges counts from average across all nodes.<br/>
                <b>Docs Cnt, %</b> - Percentage deviation of documents counts from average across all nodes.
            </span>))

    @impl def updated() {
        nodesLb.setNumber(mdl.nodes)
        pRangesLb.setNumber(mdl.primaryRanges)
        bRangesLb.setNumber(mdl.backupRanges)
    }

    def refresh() {
        mdl.refresh(showBackupsCh.isSelected)
    }
}

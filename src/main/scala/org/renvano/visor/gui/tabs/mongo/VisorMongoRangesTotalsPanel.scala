package org.renvano.visor.gui.tabs.mongo

import org.renvano.visor.gui.common.table.{VisorDynamicTableModelListener, VisorTable}
import org.renvano.visor.gui.common.{VisorButton, VisorOverlayBusyMessage, VisorPanel, VisorStyledLabel}
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.common.VisorCheckBox

import java.awt.event._
import javax.swing.JPanel

import com.jidesoft.swing.JideScrollPane

/**
 * Panel for monitoring mongo ranges.
 */
class VisorMongoRangesTotalsPanel(collection: String) extends VisorPanel with VisorDynamicTableModelListener {
    private val mdl = new VisorMongoRangesTotalsTableModel(collection, this)

    private val nodesLb = VisorStyledLabel("", "Number Nodes => %s").setNumberTitled("Nodes:", 0)

    private val pRangesLb = VisorStyledLabel("", "Number Of Primary Ranges => %s").
        setNumberTitled("Primary Ranges:", 0)

    private val bRangesLb = VisorStyledLabel("", "Number Of Backup Ranges => %s").
        setNumberTitled("Backup Ranges:", 0)

    private val showBackupsCh = new VisorCheckBox("Show backup ranges", "Show Nodes With Backup Ranges", false)

    showBackupsCh.addActionListener(new ActionListener {
        def actionPerformed(e: ActionEvent) {
            refresh()
        }
    })

    private val tbl = new VisorTable(mdl)

    tbl.addPopup()

    private val ovr = VisorOverlayBusyMessage(new JideScrollPane(tbl), "No Results To Show",
        "Check MongoDB Accelerator Configuration")

    mdl.setOverlay(ovr)

    def refresh() {
        mdl.refresh(showBackupsCh.isSelected)
    }

    /** Updates nodes and ranges information. */
    override def updated(changed: Boolean) {
        super.updated(changed)

        nodesLb.setNumberTitled("Nodes:", mdl.nodes)
        pRangesLb.setNumberTitled("Primary Ranges:", mdl.primaryRanges)
        bRangesLb.setNumberTitled("Backup Ranges:", mdl.backupRanges)
    }

    VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[][fill,grow][]").
        add(
            VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]15[]15[]push[]5[]15[]5[]").
                add(nodesLb).
                add(pRangesLb).
                add(bRangesLb).
                add(showBackupsCh).
                add(VisorButton(tbl.selectAllAction)).
                add(VisorButton(tbl.selectNoneAction)).
                add(VisorButton(tbl.copyRowsAction)).
                add(VisorButton(tbl.exportAction)).
                container
        ).
        add(ovr.layered()).
        add(VisorStyledLabel.agenda(VisorGuiUtils.xmlElementToString(
            <span>
                <b>Ranges Cnt, %</b> - Percentage deviation of ranges counts from average across all nodes.<br/>
                <b>Docs Cnt, %</b> - Percentage deviation of documents counts from average across all nodes.
            </span>
        )))
}

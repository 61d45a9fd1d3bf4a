package org.renvano.visor.gui.tabs.node

import java.awt.Window

import com.jidesoft.swing.JideScrollPane
import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.gui.common.{VisorOverlayBusyMessage, VisorValueDialog}
import org.renvano.visor.gui.common.table.{VisorTable, VisorTableFilterTextField}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.common.{VisorSelectedNumberLabel, VisorNumberLabel}

import javax.swing.event.{TableModelEvent, TableModelListener}

/**
 * Popup to show a list of sql functions.
 */
class VisorQuerySQLFunctionsDialog(private[this] val win: Window)
    extends VisorValueDialog[Array[String]](win) {
    /** Total number label. */
    private[this] val totalLb = VisorNumberLabel("Functions:",
        <html><b>Total Number</b> Of Functions Showing => %s</html>)

    /** Selected number label. */
    private[this] val selLb = VisorSelectedNumberLabel(
        <html><b>Number Of Selected</b> Functions => %s</html>
    )

    /** Table model. */
    private[this] val mdl = new VisorQuerySQLFunctionsTableModel

    /** Table with list of sql functions. */
    private[this] val tbl = VisorTable(mdl, selLb)

    mdl.addTableModelListener(new TableModelListener() {
        def tableChanged(e: TableModelEvent) {
            totalLb.setNumber(tbl.getRowCount)
        }
    })

    /** Table with overlay support. */
    private[this] val ovrTbl =
        VisorOverlayBusyMessage(new JideScrollPane(tbl), "Empty", "No functions to show")

    /** Function contains text field. */
    private[this] val filterTf = VisorTableFilterTextField(
        mdl,
        "Filter:",
        <html>Dynamically <b>Filter</b> Table By <b>SQL Functions</b></html>,
        Some(tbl)
    )

    mdl.setOverlay(ovrTbl)

    VisorMigLayoutHelper(getContentPane, "ins 10, wrap", "[fill,grow]", "[]5[fill,grow]10[]")
        .addBanner("view", "Query SQL Functions", "Detailed Information About Query SQL Functions")
        .addPanel(
            "[]15[]15[]5[]push[]5[]15[]5[]",
            totalLb,
            selLb,
            filterTf,
            tbl.selectAllAction,
            tbl.selectNoneAction,
            tbl.exportAction,
            tbl.copyRowsAction
        )
        .add(ovrTbl.layered())
        .addButtonsPanel("[]", closeAct)

    // Configure dialog.
    notResizable(600, 500)

    @impl override def setValue(value: Array[String]) {
        // Populate model with list of sql functions.
        mdl.updateModel(value)

        // Update total number label.
        totalLb.setNumber(mdl.getRowCount)
    }
}

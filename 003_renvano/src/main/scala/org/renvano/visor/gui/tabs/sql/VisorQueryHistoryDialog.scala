package org.renvano.visor.gui.tabs.sql

import java.awt.Window
import javax.swing.JPanel
import javax.swing.event.{TableModelEvent, TableModelListener}

import com.jidesoft.swing.JideScrollPane
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.common.{VisorAction, VisorButton, VisorDialog, VisorDialogBanner, VisorNumberLabel}
import org.renvano.visor.gui.common.table.{VisorTable, VisorTableFilterTextField}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.utils.VisorCircularBuffer
import org.jetbrains.annotations.Nullable

/**
 * Query history dialog.
 */
final private[sql] class VisorQueryHistoryDialog(
    qryHist: VisorCircularBuffer[(Long, String, String)],
    win: Window
) extends VisorDialog(win) {
    /** Chosen query. */
    private[this] var selection: String = null

    private[this] val mdl = new VisorQueryHistoryTableModel(qryHist)

    private[this] val tbl = new VisorTable(mdl)

    tbl.sortableModel.sortColumn(0, true, false)

    private[this] val filterTf = VisorTableFilterTextField(mdl,
        "Query Filter:",
        VisorGuiUtils.xmlElementToString(<html>Dynamically <b>Filter</b> Table By Query Text</html>)
    )

    private[this] val cntLb = VisorNumberLabel(
        "Queries:",
        VisorGuiUtils.xmlElementToString(<html><b>Total Number</b> Of Queries Showing => %s</html>)
    )

    private[this] val rmRowAct = VisorAction("Remove",
        icon = "selection_delete",
        tooltip = VisorGuiUtils.xmlElementToString(<html><b>Remove</b> Selected Row</html>),
        act = _ => mdl.removeSelectedRow())

    private[this] val clearAct = VisorAction("Clear All",
        tooltip = VisorGuiUtils.xmlElementToString(<html><b>Clear</b> All Table Entries</html>),
        icon = "history_delete",
        act = _ => {
            if (VisorMessageBox.ask(VisorQueryHistoryDialog.this,
                "Clear Query History",
                "Are you sure you want to delete all table entries from history?")) {
                mdl.clear()
            }
        })

    private[this] val chooseAct = VisorAction("Choose",
        tooltip = VisorGuiUtils.xmlElementToString(<html><b>Choose</b> Saved Query</html>),
        icon = "navigate_check",
        act = _ => choose())

    tbl.addPopup(
        Some(Seq(
            rmRowAct,
            clearAct,
            null,
            tbl.copyRowsAction,
            tbl.exportAction
        ))
    )

    private[sql] def updatedHistory = mdl.updatedRows

    private[this] def updateCount() {
        val cnt = mdl.getRowCount

        cntLb.setNumber(cnt)

        rmRowAct.setEnabled(cnt > 0 && tbl.getSelectedRow >= 0)
        clearAct.setEnabled(cnt > 0)
        chooseAct.setEnabled(cnt > 0 && tbl.getSelectedRow >= 0)
    }

    mdl.addTableModelListener(new TableModelListener {
        @impl override def tableChanged(e: TableModelEvent) {
            updateCount()
        }
    })

    updateCount()

    private[this] def choose() {
        close()

        selection = mdl.getValueAt(tbl.getActualRowAt(tbl.getSelectionModel.getMaxSelectionIndex), 2).toString
    }

    tbl.doubleClickOrEnter = () => choose()

    tbl.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION)

    tbl.getSelectionModel.addListSelectionListener(new javax.swing.event.ListSelectionListener {
        @impl def valueChanged(evt: javax.swing.event.ListSelectionEvent) {
            if (!evt.getValueIsAdjusting) {
                rmRowAct.setEnabled(tbl.getSelectedRow >= 0)
                chooseAct.setEnabled(tbl.getSelectedRow >= 0)
            }
        }
    })

    /**
     * Show dialog.
     */
    @Nullable private[sql] def showAndChooseQuery(): String = {
        centerShow()

        selection
    }

    override def close() {
        selection = null

        super.close()
    }

    // Layout is built in a local block so that its helpers don't become fields.
    {
        val layoutNorth = VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,grow]", "[][fill,grow]10[]").
            add(new VisorDialogBanner("history", "Choose Query",
                "Choose Query From History (Up To " + 100 + " Last Queries Stored)"), "north")

        val layoutLeft = VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[][]push[]5[]15[]5[]").
            add(cntLb).
            add(filterTf.nameLabel()).add(filterTf).
            add(VisorButton(rmRowAct)).
            add(VisorButton(clearAct)).
            add(VisorButton(tbl.copyRowsAction)).
            add(VisorButton(tbl.exportAction)).
            container.asInstanceOf[JPanel]

        val helper = layoutNorth.
            add(layoutLeft).
            add(new JideScrollPane(tbl))

        val buttons = VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]").
            add(VisorButton(chooseAct)).
            add(VisorButton(closeAct))

        helper.add(buttons.container, "w pref!, center")
    }

    notResizable(800, 600)
}

/*
 * Shows the stored query history in a sortable, filterable, single-selection table where the user
 * can pick one entry, delete a row or clear every row. The table model wraps the circular buffer.
 * A model listener and a selection listener keep the row-count label and the enabled state of the
 * Remove, Clear All and Choose actions up to date. Choosing closes the dialog and then records the
 * chosen row's text, which showAndChooseQuery returns after centerShow; edits made in the table
 * are read back through updatedHistory.
 */
package org.renvano.visor.gui.tabs.sql

import javax.swing._
import javax.swing.event._
import java.awt._

import com.jidesoft.swing.JideScrollPane
import org.jetbrains.annotations.Nullable
import org.renvano.grid.util.scala.impl
import org.renvano.visor.utils.VisorCircularBuffer
import org.renvano.visor.gui.common.{VisorDialog, VisorDialogBanner}
import org.renvano.visor.gui.common.{VisorStyledLabel, VisorAction}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.common.table.{VisorTableFilterTextField, VisorTable}
import org.renvano.visor.gui.common.VisorButton
import org.renvano.visor.gui.msgbox.VisorMessageBox

/**
 * SQL query history dialog.
 */
final private[sql] class VisorQueryHistoryDialog(
    qryHist: VisorCircularBuffer[(Long, String, String)],
    win: Window
) extends VisorDialog(win) {
    /**
     * Starts as null and stays null unless choose ran last, because close resets it; dismissing
     * the dialog any other way therefore yields null.
     */
    private[this] var selection: String = _

    private[this] val mdl = new VisorQueryHistoryTableModel(qryHist)

    private[this] val tbl = new VisorTable(mdl, true)

    mdl.sortableTable = tbl

    // Sorts the view by model column 0 when the dialog is built.
    tbl.sortableModel.sortColumn(0, true, false)

    private[this] val filterTf =
        VisorTableFilterTextField(mdl, "Query Filter:", "<html>Dynamically <b>Filter</b> Table By Query Text</html>")

    private[this] val cntLb = VisorStyledLabel("")

    private[this] val rmRowAct = VisorAction(name = "Remove", icon = "selection_delete",
        tooltip = "<html><b>Remove</b> Selected Row</html>", body = _ => mdl.removeSelectedRow())

    private[this] val clearAct = VisorAction(
        name = "Clear All",
        tooltip = "<html><b>Clear</b> All Table Entries</html>",
        icon = "history_delete",
        body = _ => {
            if (VisorMessageBox.ask(this, "Clear Query History",
                "Are you sure you want to delete all table entries from history?"))
                mdl.clear()
        }
    )

    private[this] val chooseAct = VisorAction(name = "Choose", tooltip = "<html><b>Choose</b> Saved Query</html>",
        icon = "navigate_check", body = _ => choose())

    mdl.sortableTable = tbl

    // Add popup menu.
    tbl.addPopup(Some(Seq(rmRowAct, clearAct, null, tbl.copyRowsAction, tbl.exportAction)))

    // Add table listener.
    mdl.addTableModelListener(new TableModelListener {
        @impl def tableChanged(e: TableModelEvent) {
            // Runs on every model change, including remove and clear, so the count label and
            // action states always match the current rows.
            updateCount()
        }
    })

    updateCount()

    tbl.doubleClickOrEnter = () => choose()

    tbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
    tbl.getSelectionModel.addListSelectionListener(new ListSelectionListener {
        @impl def valueChanged(evt: ListSelectionEvent) {
            // Intermediate events, such as those fired while the user drags a selection, are
            // skipped; only the final selection toggles Remove and Choose.
            if (!evt.getValueIsAdjusting) {
                rmRowAct.setEnabled(tbl.getSelectedRow >= 0)
                chooseAct.setEnabled(tbl.getSelectedRow >= 0)
            }
        }
    })

    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,grow]", "[][fill,grow]10[]").
        add(new VisorDialogBanner("history", "Choose Query",
            "Choose Query From History (Up To " + 100 + " Last Queries Stored)"), "north").
        add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[][]push[]5[]15[]5[]").
            add(cntLb).
            add(filterTf.nameLabel).
            add(filterTf).
            add(VisorButton(rmRowAct)).
            add(VisorButton(clearAct)).
            add(VisorButton(tbl.copyRowsAction)).
            add(VisorButton(tbl.exportAction)).
            container).
        add(new JideScrollPane(tbl)).
        add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]").
            add(VisorButton(chooseAct)).
            add(VisorButton(closeAct)).
            container, "w pref!, center")

    setPreferredSize(new Dimension(1180, 800))
    setMinimumSize(new Dimension(700, 400))

    setResizable(true)

    /**
     * @return Updated history.
     */
    private[sql] def updatedHistory = mdl.updatedRows

    /**
     * Show dialog and select one of saved query.
     */
    @Nullable private[sql] def showAndChooseQuery(): String = {
        centerShow()

        // Holds null when the dialog was closed without choosing a query.
        selection
    }

    private[this] def updateCount() {
        val cnt = mdl.getRowCount

        cntLb.setNumberTitled("Queries:", cnt)

        // Remove and Choose need at least one row and a selected row, while Clear All needs only
        // rows. For example, after Clear All cnt is 0, so all three actions are disabled.
        rmRowAct.setEnabled(cnt > 0 && tbl.getSelectedRow >= 0)
        clearAct.setEnabled(cnt > 0)
        chooseAct.setEnabled(cnt > 0 && tbl.getSelectedRow >= 0)
    }

    private[this] def choose() {
        // The order matters here: the overridden close() sets selection to null, so assigning
        // selection before this call would lose the choice.
        close()

        // The selected view index is mapped through getActualRowAt to a model row, because sorting
        // and filtering reorder the view; the value in model column 2 of that row becomes the
        // result.
        selection = mdl.getValueAt(tbl.getActualRowAt(tbl.getSelectionModel.getMaxSelectionIndex), 2).toString
    }

    override def close() {
        selection = null

        super.close()
    }
}

/*
 * Shows the query history buffer in a sortable, filterable, single-selection table. In it the user
 * can remove the selected row, clear every row after a confirmation prompt, or pick a query with
 * the Choose button, a double-click or Enter. A model listener and a selection listener keep the
 * action buttons in step with the row count and the current selection. showAndChooseQuery shows
 * the dialog and then returns the selection field, which only choose leaves non-null because close
 * always resets it.
 */
package org.renvano.visor.gui.tabs.sql

import java.awt.{Dimension, Window}

import com.jidesoft.swing.JideScrollPane
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.utils.VisorCircularBuffer
import org.jetbrains.annotations.Nullable

import javax.swing._
import javax.swing.event.{TableModelEvent, TableModelListener}

/**
 * Choose query from history dialog.
 *
 * @param qryHist Query history.
 * @param win Parent window.
 */
final private[sql] class VisorQueryHistoryDialog(
    qryHist: VisorCircularBuffer[(Long, String, String)],
    win: Window
) extends VisorDialog(win) {
    /** Selected query. */
    private[this] var selection: String = null

    private[this] val mdl = new VisorQueryHistoryTableModel(qryHist)

    private[this] val tbl = new VisorTable(mdl, sortTip = true)

    mdl.sortableTable = tbl

    // Starts with rows sorted ascending on the first column.
    tbl.sortableModel.sortColumn(0, asc = true, addLast = false)

    private[this] val filterTf = VisorTableFilterTextField(mdl,
        "Query Filter:",
        "<html>Dynamically <b>Filter</b> Table By Query Text</html>"
    )

    private[this] val cntLb = VisorStyledLabel("")

    /**
     * Enables remove and choose only when rows exist and one is selected, and enables clear
     * whenever any row exists; after clear empties the table, all three are disabled.
     */
    private[this] def updateCount() {
        val cnt = mdl.getRowCount

        cntLb.setNumberTitled("Queries:", cnt)

        rmRowAct.setEnabled(cnt > 0 && tbl.getSelectedRow >= 0)
        clearAct.setEnabled(cnt > 0)
        chooseAct.setEnabled(cnt > 0 && tbl.getSelectedRow >= 0)
    }

    private[this] val rmRowAct = VisorAction("Remove",
        "<html><b>Remove</b> Selected Row</html>",
        "selection_delete") { _ =>
        mdl.removeSelectedRow()
    }

    private[this] val clearAct = VisorAction("Clear All",
        "<html><b>Clear</b> All Table Entries</html>",
        "history_delete") { _ =>
        if (VisorMessageBox.ask(this, "Clear Query History",
            "Are you sure you want to delete all table entries from history?")) {
            mdl.clear()
        }
    }

    /**
     * close() resets selection to null, so the query must be stored after closing; swapping these
     * two steps would always return null. The selected view index is mapped through getActualRowAt
     * before model column 2 is read, since sorting and filtering can reorder the visible rows.
     */
    private[this] def choose() {
        close()

        // Save chosen query.
        selection = mdl.getValueAt(tbl.getActualRowAt(
            tbl.getSelectionModel.getMaxSelectionIndex), 2).toString
    }

    private[this] val chooseAct = VisorAction("Choose",
        "<html><b>Choose</b> Saved Query</html>",
        "navigate_check") { _ =>
        choose()
    }

    mdl.sortableTable = tbl

    tbl.addPopup(Some(
        Seq(rmRowAct, clearAct, null, tbl.copyRowsAction(), tbl.exportAction())
    ))

    // Every model change, including a single removal or a full clear, recounts the rows and
    // refreshes the button states.
    mdl.addTableModelListener(new TableModelListener {
        override def tableChanged(e: TableModelEvent) {
            updateCount()
        }
    })

    // Called only after rmRowAct, clearAct and chooseAct have been initialized, because
    // updateCount reads all three fields.
    updateCount()

    tbl.doubleClickOrEnter = () => choose()

    // choose reads only the maximum selection index, so the table allows just one selected row.
    tbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION)

    // Selection listener.
    tbl.getSelectionModel.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
        def valueChanged(evt: javax.swing.event.ListSelectionEvent) {
            // Skips intermediate events while the selection is still changing; unlike updateCount,
            // these checks look only at the selection and not at the row count.
            if (!evt.getValueIsAdjusting) {
                rmRowAct.setEnabled(tbl.getSelectedRow >= 0)
                chooseAct.setEnabled(tbl.getSelectedRow >= 0)
            }
        }
    })

    // Rows are toolbar, growing table, then bottom buttons; the banner docks north outside this
    // row specification.
    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,grow]", "[][fill,grow]10[]")
        // Top.
        .add(new VisorDialogBanner(
            "history",
            "Choose Query",
            "Choose Query From History " +
            "(Up To " + 100 + " Last Queries Stored)"
        ), "north")
        // Center.
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[][]push[]5[]15[]5[]")
            .add(cntLb)
            .add(filterTf.nameLabel)
            .add(filterTf)
            .add(VisorButton(rmRowAct))
            .add(VisorButton(clearAct))
            .add(VisorButton(tbl.copyRowsAction()))
            .add(VisorButton(tbl.exportAction()))
            .container)
        // Table.
        .add(new JideScrollPane(tbl))
        // Bottom.
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]")
            .add(VisorButton(chooseAct))
            .add(VisorButton(closeAct))
            .container, "w pref!, center")

    setPreferredSize(new Dimension(1180, 800))
    setMinimumSize(new Dimension(700, 400))
    setResizable(true)

    /**
     * Gets updated query history.
     */
    private[sql] def updatedHistory = mdl.updatedRows

    /**
     * Show load query dialog.
      *
      * @return Chosen query from history or `null` if query were not chosen.
     */
    @Nullable private[sql] def showAndChooseQuery(): String = {
        // The result is whatever selection holds when centerShow returns: the query set by choose,
        // or null after any other close.
        centerShow()

        selection
    }

    /**
     * Resets the result first, so a dialog dismissed without choosing reports null.
     */
    override def close() {
        selection = null

        super.close()
    }
}

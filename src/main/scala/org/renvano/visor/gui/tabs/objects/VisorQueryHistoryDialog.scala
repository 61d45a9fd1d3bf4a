/*
 * Shows the stored query history, a buffer of (Long, String, String) entries, in a sortable and
 * filterable table where the user can remove a row, clear all rows or pick one. A model listener
 * and a selection listener keep the counter label and the enabled state of the actions in step
 * with the table. showAndChooseQuery opens the dialog and then returns whatever choose left in
 * selection. That is null when the dialog was closed any other way. updatedHistory hands back the
 * model's rows after any edits.
 */
package org.renvano.visor.gui.tabs.objects

import com.jidesoft.swing.JideScrollPane
import java.awt.event.ActionEvent
import java.awt.{Dimension, Window}
import javax.swing.JPanel

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.{VisorAction, VisorButton, VisorDialog, VisorDialogBanner, VisorStyledLabel}
import org.renvano.visor.gui.common.table.{VisorTable, VisorTableFilterTextField}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.utils.{VisorCircularBuffer, VisorGuiDebuggable}
import org.jetbrains.annotations.Nullable

/**
 * Query history dialog.
 */
final private[objects] class VisorQueryHistoryDialog
    (qryHist: VisorCircularBuffer[(Long, String, String)], win: Window)
    extends VisorDialog(win) with VisorGuiDebuggable {
    /** Query chosen by user, `null` if none. */
    private[this] var selection: String = null

    private[this] val mdl = new VisorQueryHistoryTableModel(qryHist)

    private[this] val tbl = new VisorTable(mdl, autoResize = true)

    {
        mdl.sortableTable = tbl

        // Applies an initial sort on column 0 before the dialog is first shown.
        tbl.sortableModel.sortColumn(0, value = true, userAction = false)
    }

    private[this] val filterTf = VisorTableFilterTextField(mdl, "Query Filter:",
        "<html>Dynamically <b>Filter</b> Table By Query Text</html>")

    private[this] val cntLb = VisorStyledLabel("")

    private[this] val rmRowAct = VisorAction(
        name = "Remove",
        icon = "selection_delete.png",
        tip = "<html><b>Remove</b> Selected Row</html>",
        act = (_: ActionEvent) => mdl.removeSelectedRow()
    )

    private[this] val clearAct = VisorAction(
        name = "Clear All",
        tip = "<html><b>Clear</b> All Table Entries</html>",
        icon = "history_delete.png",
        act = (_: ActionEvent) =>
            if (VisorMessageBox.ask(VisorQueryHistoryDialog.this, "Clear Query History",
                "Are you sure you want to delete all table entries from history?"))
                mdl.clear()
    )

    private[this] val chooseAct = VisorAction(
        name = "Choose",
        tip = "<html><b>Choose</b> Saved Query</html>",
        icon = "navigate_check.png",
        act = (_: ActionEvent) => choose()
    )

    mdl.sortableTable = tbl

    tbl.addPopup(Some(Seq(rmRowAct, clearAct, null, tbl.copyRowsAction, null, tbl.exportAction)))

    cntLb.setPreferredSize(new Dimension(25, 24))

    // Every model change, including Remove and Clear All, refreshes the counter and the action
    // states through updateCount.
    mdl.addTableModelListener(new javax.swing.event.TableModelListener {
        @impl def tableChanged(e: javax.swing.event.TableModelEvent) {
            updateCount()
        }
    })

    // Runs once so the label and actions match the initial history before any model event fires.
    updateCount()

    tbl.doubleClickOrEnter = () => choose()

    // With single selection, the max selection index read in choose is always the one selected
    // row.
    tbl.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION)

    tbl.getSelectionModel.addListSelectionListener(new javax.swing.event.ListSelectionListener {
        @impl def valueChanged(evt: javax.swing.event.ListSelectionEvent) {
            // Skips intermediate events while a selection is still changing, so only the settled
            // selection toggles Remove and Choose.
            if (!evt.getValueIsAdjusting) {
                rmRowAct.setEnabled(tbl.getSelectedRow >= 0)
                chooseAct.setEnabled(tbl.getSelectedRow >= 0)
            }
        }
    })

    /**
     * @return Updated history.
     */
    private[objects] def updatedHistory: VisorCircularBuffer[(Long, String, String)] =
        // Comes from the model, so it reflects rows removed or cleared in this dialog.
        mdl.updatedRows

    /**
     * Shows dialog.
     *
     * @return Chosen query or `null` if none was chosen.
     */
    @Nullable
    private[objects] def showAndChooseQuery(): String = {
        // selection is read only after centerShow returns and stays null unless choose ran.
        centerShow()

        selection
    }

    /**
     * Updates counter label.
     */
    private[this] def updateCount() {
        val cnt = mdl.getRowCount

        // Wraps the count in styled-text markup, for example 12 rows gives "{12:b}".
        cntLb.setStyledText("{" + cnt + ":b}")

        // Remove and Choose need rows and a selected row, while Clear All needs only rows, so an
        // empty table disables all three.
        rmRowAct.setEnabled(cnt > 0 && tbl.getSelectedRow >= 0)
        clearAct.setEnabled(cnt > 0)
        chooseAct.setEnabled(cnt > 0 && tbl.getSelectedRow >= 0)
    }

    /**
     * Choose currently selected query from history.
     */
    private[this] def choose() {
        // close must run first because it resets selection to null, and assigning selection before
        // it would lose the choice.
        close()

        // Maps the selected view row through getActualRowAt to the model row, because sorting and
        // filtering reorder the view, then takes column 2's text as the chosen query.
        selection = mdl.getValueAt(tbl.getActualRowAt(tbl.getSelectionModel.getMaxSelectionIndex), 2).toString
    }

    /** @inheritdoc */
    override def close() {
        // Any close path other than choose, such as the Close button, leaves no selection.
        selection = null

        super.close()
    }

    {
        val helper =
            // The banner is docked north, so the three row constraints apply to the toolbar, the
            // growing table and, after a 10-pixel gap, the button bar.
            VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,grow]", "[][fill,grow]10[]").
                add(new VisorDialogBanner(
                    // Icon name.
                    "history",

                    // Dialog title.
                    "Choose Query",

                    // Description.
                    "Choose Query From History (Up To " + 100 + " Last Queries Stored)"
                ), "north")

        val top = VisorMigLayoutHelper(new JPanel, "ins 0", "[][]15[][]push[]5[]10[]5[]").
            add(VisorStyledLabel("Queries:")).
            add(cntLb).
            add(filterTf.nameLabel).
            add(filterTf).
            add(VisorButton(rmRowAct)).
            add(VisorButton(clearAct)).
            add(VisorButton(tbl.copyRowsAction)).
            add(VisorButton(tbl.exportAction))

        val buttons =
            VisorMigLayoutHelper(new JPanel, "ins 0", "[]10[]").
                add(VisorButton(chooseAct)).
                add(VisorButton(closeAct))

        helper.
            add(top.container).
            add(new JideScrollPane(tbl)).
            add(buttons.container, "w pref!, center")
    }

    {
        setPreferredSize(new Dimension(1180, 800))
        setMinimumSize(new Dimension(700, 400))

        setResizable(true)
    }
}

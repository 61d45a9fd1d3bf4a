package org.renvano.visor.gui.tabs.sql

import com.jidesoft.swing.JideScrollPane
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.table.{VisorTableFilterTextField, VisorTable}
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.syntax.VisorSqlSyntaxTextArea
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.utils._

import javax.swing.event.{ListSelectionEvent, TableModelEvent, TableModelListener}
import javax.swing.{JPanel, JSplitPane}
import java.awt.Window

/**
 * Query history choose dialog.
 *
 * @param qryHist Query history to select from.
 * @param win Parent window.
 */
final private[sql] class VisorQueryHistoryDialog(
    qryHist: VisorCircularBuffer[(Long, String, String)],
    win: Window) extends VisorDialog(win) {
    private[this] var selection: Option[String] = None

    private[this] val mdl = new VisorQueryHistoryTableModel(qryHist)
    private[this] val tbl = new VisorTable(mdl)

    tbl.sortableModel.sortColumn(0, true, false)

    private[this] val tblScroll = new JideScrollPane(tbl)

    private[this] val filterTf = VisorTableFilterTextField(mdl, "Query Filter:",
        <html>Dynamically <b>Filter</b> Table By Query Text</html>)

    private[this] val cntLb = VisorNumberLabel("Queries:",
        <html><b>Total Number</b> Of Queries Showing => %s</html>)

    private[this] val selectedQry = VisorSqlSyntaxTextArea()

    selectedQry.setEditable(false)

    private[this] val textAreaScroll = new JideScrollPane(selectedQry)

    textAreaScroll.setBorder(VisorTheme.TEXT_AREA_BORDER_NO_TOP)

    // Actions.
    private[this] val rmRowAct = VisorAction("Remove", <html><b>Remove</b> Selected Row</html>,
        "selection_delete", body = _ => mdl.removeSelectedRow())

    private[this] val clearAct = VisorAction("Clear All", <html><b>Clear</b> All Table Entries</html>,
        "history_delete", body = _ => {
        if (VisorMessageBox.ask(this, "Clear Query History",
                "Are you sure you want to delete all table entries from history?"))
            mdl.clear()
    })

    private[this] val chooseAct = VisorAction("Choose", <html><b>Choose</b> Saved Query</html>,
        "navigate_check", body = _ => choose())

    /**
     * Updated query history.
     */
    private[sql] def updatedHistory = mdl.updatedRows

    /**
     * Shows choose dialog.
     *
     * @return Choosen query.
     */
    def showAndChooseQuery(): Option[String] = {
        selection = None

        centerShow()

        selection
    }

    /**
     * Updates queries counter and actions state.
     */
    private[this] def updateCount() {
        val cnt = mdl.getRowCount
        val sel = tbl.getSelectedRowCount > 0

        cntLb.setNumber(cnt)

        rmRowAct.setEnabled(cnt > 0 && sel)
        clearAct.setEnabled(cnt > 0)
        chooseAct.setEnabled(cnt > 0 && sel)
    }

    /**
     * Chooses selected query.
     */
    private[this] def choose() {
        selection = Some(tbl.getValueAt(tbl.getSelectedRow, 2).toString)

        close()
    }

    /**
     * Updates selected query value.
     */
    private[this] def updateSelectedQueryValue() {
        selectedQry.setText(
            if (tbl.getSelectedRowCount > 0)
                tbl.getValueAt(tbl.getSelectedRow, 2).toString
            else
                ""
        )
    }

    closeAct.setTooltip(
        <html><b>Closes</b> Choose Query Dialog</html>
    )

    tbl.addPopup(Some(Seq(
        rmRowAct,
        clearAct,
        null,
        tbl.copyRowsAction,
        tbl.exportAction
    )))

    // Update item counter when table model is changed.
    mdl.addTableModelListener(new TableModelListener {
        @impl def tableChanged(e: TableModelEvent) {
            updateCount()
        }
    })

    updateCount()

    tbl.setDoubleClickAndEnterActions(chooseAct)
    tbl.singleSelection()

    tbl.addSelectionListener((e: ListSelectionEvent) => {
        if (!e.getValueIsAdjusting) {
            val sel = tbl.getSelectedRowCount > 0

            rmRowAct.setEnabled(sel)
            chooseAct.setEnabled(sel)

            updateSelectedQueryValue()
        }
    })

    // Layout.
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
            add(VisorButton(tbl.exportAction)).container).
        add(new VisorSplitPane(tblScroll, textAreaScroll, JSplitPane.VERTICAL_SPLIT)).
        add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]").
            add(VisorButton(chooseAct)).
            add(VisorButton(closeAct)).container, "w pref!, center")

    // Set fixed dialog window size.
    notResizable(800, 600)
}

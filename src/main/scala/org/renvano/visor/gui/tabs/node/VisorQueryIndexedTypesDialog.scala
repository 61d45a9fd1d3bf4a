package org.renvano.visor.gui.tabs.node

import java.awt.Window
import javax.swing.event.{TableModelEvent, TableModelListener}
import javax.swing.table.TableCellRenderer

import com.jidesoft.swing.JideScrollPane
import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.renderers.VisorTextCellRenderer
import org.renvano.visor.gui.common.table.{VisorFilterRange, VisorFilterableTableModel, VisorTable, VisorTableFilterTextField}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

import scala.collection.mutable.ArrayBuffer

/**
 * Dialog shows query indexed types.
 */
class VisorQueryIndexedTypesDialog(win: Window) extends VisorValueDialog[Array[String]](win) {
    private[this] val totalLb = VisorNumberLabel("Types:", <html><b>Total Number</b> Of Types Showing => %s</html>)

    private[this] val selLb = VisorSelectedNumberLabel(<html><b>Number Of Selected</b> Types => %s</html>)

    private[this] val mdl = new VisorQueryIndexedTypesTableModel

    private[this] val tbl = VisorTable(mdl, selLb)

    mdl.addTableModelListener(new TableModelListener() { def tableChanged(e: TableModelEvent) { totalLb.setNumber(tbl.getRowCount) } })

    private[this] val ovrTbl = VisorOverlayBusyMessage(new JideScrollPane(tbl), "Empty", "No types to show")

    private[this] val filterTf = VisorTableFilterTextField(mdl, "Filter:", <html>Dynamically <b>Filter</b> Table By <b>Key Type</b> Or <b>Field Type</b></html>, Some(tbl))

    mdl.setOverlay(ovrTbl)

    // Dialog panel with table of types and actions panel.
    VisorMigLayoutHelper(getContentPane, "ins 10, wrap", "[fill,grow]", "[]5[fill,grow]10[]").
        addBanner("view", "Query Indexed Types", "Detailed Information About Query Indexed Types").
        add(VisorMigLayoutHelper("ins 0", "[]5[]15[]5[]push[]5[]15[]5[]").
            add(totalLb).
            add(selLb).
            addNamed(filterTf).
            addButton(tbl.selectAllAction).
            addButton(tbl.selectNoneAction).
            addButton(tbl.exportAction).
            addButton(tbl.copyRowsAction).
            container).
        add(ovrTbl.layered()).
        addButtonsPanel(
            "[]",
            closeAct
        )

    notResizable(600, 500)

    @impl def setValue(value: Array[String]) {
        mdl.updateModel(value)

        totalLb.setNumber(mdl.getRowCount)
    }
}

/**
 * Visor query indexed types model.
 */
class VisorQueryIndexedTypesTableModel() extends VisorFilterableTableModel {
    /** Data to display. */
    private[this] var rows = Seq.empty[VisorQueryIndexedTypesRow]

    @impl def cellRenderer(col: Int): TableCellRenderer =
        new VisorTextCellRenderer(2, filter = (row: Int) => filterRange(row, col))

    @impl def selectionKeyAt(row: Int): Any = rows(row)

    @impl def unfilteredRowCount: Int = rows.size

    @impl def getColumnCount(): Int = 2

    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Key Type"
            case 1 => "Value Type"
        }
    }

    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        col match {
            case 0 => rows(row).keyType
            case 1 => rows(row).valType
        }
    }

    @impl def getToolTipText(col: Int): String = {
        col match {
            case 0 =>
                VisorGuiUtils.xmlElementToString(<html><b>Key Type</b>{SORT_TOOLTIP_HTML}</html>)

            case 1 =>
                VisorGuiUtils.xmlElementToString(<html><b>Value Type</b>{SORT_TOOLTIP_HTML}</html>)
        }
    }

    /**
     * We assume that rows organized in key-value pairs: {key1, value1, key2, value2...}.
     *
     * @param values - key-value pairs.
     */
    def updateModel(values: Array[String]) {
        assert(values.length % 2 == 0)

        val newRows = ArrayBuffer[VisorQueryIndexedTypesRow]()

        for (i <- 0 until values.length / 2)
            newRows += VisorQueryIndexedTypesRow(values(2 * i), values(2 * i + 1))

        VisorGuiUtils.eventQueue {
            rows = newRows.toSeq

            notifyTableDataChanged()
        }
    }

    override protected def filterRow(row: Int): Array[VisorFilterRange] = {
        Array(
            findFirstInString(rows(row).keyType),
            findFirstInString(rows(row).valType)
        )
    }

    @impl protected def textToFilter(row: Int): String = ""
}

/** Row of query indexed types table. */
case class VisorQueryIndexedTypesRow(keyType: String, valType: String)

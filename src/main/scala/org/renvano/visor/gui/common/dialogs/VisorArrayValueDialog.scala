package org.renvano.visor.gui.common.dialogs

import java.awt._
import javax.swing.table._
import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.renderers.VisorTextCellRenderer

/**
 * "View Value" modal dialog for `Array[String]` objects.
 *
 * @param win Parent window.
 * @param objFullName Full variable name of the value.
 * @param objShortName Short object name for the title.
 * @param colName Column name.
 */
class VisorArrayValueDialog(
    win: Window,
    objFullName: String,
    objShortName: String,
    colName: String) extends VisorValueDialog[Array[String]](
    win,
    objFullName,
    objShortName,
    <html>Dynamically <b>Filter</b> Table By <b>{colName}</b></html>,
    new VisorArrayValueTableModel(colName)
)

/**
 * Specification for `Array[String]` table model.
 *
 * @param colName Column name.
 */
class VisorArrayValueTableModel(colName: String) extends VisorValueTableModel[Array[String]] {
    private[this] var rows: Seq[String] = Seq.empty

    /**
     * @param col Visible column index.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer =
        new VisorTextCellRenderer(2, selected = false, rangeOf = (row: Int) => filterRange(row, col))

    @impl def selectionKeyAt(row: Int): Any = rows(row)

    @impl def unfilteredValueAt(row: Int, col: Int): Any = rows(row)

    @impl def getToolTipTextXml(col: Int) =
        <html><b>{colName}</b>{SORT_TOOLTIP_HTML}</html>

    @impl def unfilteredRowCount = rows.size

    @impl def getColumnCount(): Int = 1

    override def getColumnName(col: Int): String = colName

    /**
     * Updates a model with given values.
     *
     * @param values Up to date data.
     */
    @impl def updateModel(values: Array[String]) {
        eventQueue(() => {
            rows = values.toSeq

            notifyTableDataChanged()
        })
    }

    @impl protected def textToFilter(row: Int): String = rows(row)
}

package org.renvano.visor.gui.tabs.data.load

import javax.swing.table.AbstractTableModel

import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.gui.common.renderers.VisorTextCellRenderer
import org.renvano.visor.gui.common.table.VisorTableModel

import scala.collection.mutable.ArrayBuffer
import scala.xml.Elem

/**
 * Custom SQL cache load function parameters model.
 */
final private[load] class VisorLoadCachesParamsModel extends AbstractTableModel with VisorTableModel {
    /**
     * Parameter rows.
     */
    private[this] var rows = ArrayBuffer.empty[VisorLoadCachesParamsRow]

    @impl def getColumnCount(): Int = 3
    @impl def getRowCount(): Int = rows.size

    @impl def valueAt(row: Int, col: Int): Any = col match {
        case 0 => row + 1
        case 1 => rows(row).pType
        case 2 => if (rows(row).pType == "Date") rows(row).value else rows(row).display
    }

    override def sortColumns: Seq[Nothing] = Seq.empty

    override def isColumnDraggable(col: Int) = false

    override def isColumnSortable(col: Int) = false

    @impl def cellRenderer(col: Int) = new VisorTextCellRenderer

    @impl def getToolTipTextXml(col: Int): Elem = col match {
        case 0 => <html><b>Parameter Order</b></html>
        case 1 => <html><b>Parameter Type</b></html>
        case 2 => <html><b>Parameter Value</b></html>
    }

    /**
     * Get column name.
     *
     * @param col Column index.
     */
    override def getColumnName(col: Int) = col match  {
        case 0 => "Order"
        case 1 => "Type"
        case 2 => "Value"
    }

    /**
     * Get column width.
     *
     * @param col Column index.
     */
    override def columnWidth(col: Int): Double = col match {
        case 0 | 1 => 18
        case 2 => 64
    }

    def addRow(tp: String, value: Object, display: String) {
        rows.append(VisorLoadCachesParamsRow(tp, value, display))

        fireTableRowsInserted(rows.size - 1, rows.size - 1)

        sortableTable.scrollRowToVisible(getRowCount - 1)
    }

    def clear() {
        rows = ArrayBuffer.empty[VisorLoadCachesParamsRow]

        notifyTableDataChanged()
    }

    def moveSelectedRow(up: Boolean) {
        val selMdl = sortableTable.getSelectionModel

        val idx = selMdl.getMaxSelectionIndex

        if (idx >= 0) {
            val r = rows.remove(sortableTable.getActualRowAt(idx))

            val newIdx =
                if (up) idx - 1
                else idx + 1

            rows.insert(newIdx, r)

            notifyTableDataChanged()

            selMdl.setSelectionInterval(newIdx, newIdx)
        }
    }

    def removeSelectedRow() {
        val selMdl = sortableTable.getSelectionModel

        val idx = selMdl.getMaxSelectionIndex

        if (idx >= 0) {
            val isLast = idx == rows.size - 1

            rows.remove(sortableTable.getActualRowAt(idx))

            fireTableRowsDeleted(idx, idx)

            if (rows.nonEmpty) {
                val newIdx =
                    if (isLast) math.max(0, idx - 1)
                    else idx

                selMdl.setSelectionInterval(newIdx, newIdx)
            }
        }
    }

    def values: Array[Object] = {
        rows.map(_.value).toArray
    }

    @impl def selectionKeyAt(actualRow: Int): Object = rows(actualRow).value
}

case class VisorLoadCachesParamsRow(pType: String, value: Object, display: String)

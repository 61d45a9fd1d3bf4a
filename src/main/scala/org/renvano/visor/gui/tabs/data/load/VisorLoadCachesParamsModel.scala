package org.renvano.visor.gui.tabs.data.load

import javax.swing.table.AbstractTableModel

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers.VisorTextCellRenderer
import org.renvano.visor.gui.common.table.VisorTableModel
import org.renvano.visor.gui.VisorGuiUtils.xmlElementToString

import scala.collection.mutable.ArrayBuffer

/**
 * Load caches parameters model.
 */
final private[load] class VisorLoadCachesParamsModel extends AbstractTableModel with VisorTableModel {
    /** Rows containing arguments. */
    private[this] var rows = ArrayBuffer.empty[VisorLoadCachesParamsRow]
    
    @impl def getColumnCount(): Int = 3

    @impl def getRowCount(): Int = rows.size

    @impl def valueAt(row: Int, col: Int): Any = {
        col match {
            case 0 => row + 1
            case 1 => rows(row).pType
            case 2 => rows(row).value
        }
    }

    override def isColumnDraggable(col: Int) = false

    override def isColumnSortable(col: Int) = false
    
    @impl def cellRenderer(col: Int) = new VisorTextCellRenderer
    
    @impl def getToolTipText(col: Int) = {
        col match {
            case 0 => xmlElementToString(<html><b>Parameter Order</b></html>)
            case 1 => xmlElementToString(<html><b>Parameter Type</b></html>)
            case 2 => xmlElementToString(<html><b>Parameter Value</b></html>)
        }
    }

    /**
     * Gets columns name.
     *
     * @param col Columns index in model.
     * @return Columns name.
     */
    override def getColumnName(col: Int) = {
        col match {
            case 0 => "Order"
            case 1 => "Type"
            case 2 => "Value"
        }
    }

    /**
     * Gets columns width.
     *
     * @param col Column index in model.
     * @return Column width or negative value if column should take remaining space.
     */
    override def columnWidth(col: Int) = {
        col match {
            case 0 => 40
            case 1 => 40
            case 2 => -340
        }
    }

    /**
     * Appends row to parameters list.
     *
     * @param tp Parameter type.
     * @param value Parameter value.
     */
    def addRow(tp: String, value: Any) {
        rows.append(VisorLoadCachesParamsRow(tp, value))

        fireTableRowsInserted(rows.size - 1, rows.size - 1)

        sortableTable.scrollRowToVisible(getRowCount - 1)
    }

    /**
     * Removes all parameters.
     */
    def clear() {
        rows = ArrayBuffer.empty[VisorLoadCachesParamsRow]
        
        notifyTableDataChanged()
    }

    /**
     * Moves selected row.
     *
     * @param up Move direction.
     */
    def moveSelectedRow(up: Boolean) {
        val selMdl = sortableTable.getSelectionModel

        val idx = selMdl.getMaxSelectionIndex

        if (idx >= 0) {
            val r = rows.remove(sortableTable.getActualRowAt(idx))

            val newIdx = if (up) idx - 1 else idx + 1

            rows.insert(newIdx, r)

            notifyTableDataChanged()

            selMdl.setSelectionInterval(newIdx, newIdx)
        }
    }

    /**
     * Removes selected row.
     */
    def removeSelectedRow() {
        val selMdl = sortableTable.getSelectionModel

        val idx = selMdl.getMaxSelectionIndex

        if (idx >= 0) {
            val isLast = idx == rows.size - 1

            rows.remove(sortableTable.getActualRowAt(idx))

            fireTableRowsDeleted(idx, idx)

            if (!rows.isEmpty) {
                val newIdx = if (isLast) math.max(0, idx - 1) else idx

                selMdl.setSelectionInterval(newIdx, newIdx)
            }
        }
    }

    /**
     * Gets values.
     *
     * @return Array of values.
     */
    def values = rows.map(_.value).toArray

    @impl def selectionKeyAt(actualRow: Int): String = rows(actualRow).pType

    override def sortColumns = Seq.empty
}

/**
 * Parameter row with its type and value.
 */
case class VisorLoadCachesParamsRow(pType: String, value: Any)

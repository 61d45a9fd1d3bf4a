package org.renvano.visor.gui.tabs.data.load

import javax.swing.table.AbstractTableModel
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers.VisorTextRenderer
import scala.collection.mutable
import org.renvano.visor.gui.common.table.{VisorSortableTableModel, VisorTableModel}

/**
 * Model for selecting parameters.
 */
private[load] final class VisorLoadCachesParamsModel extends AbstractTableModel with VisorTableModel
    with VisorSortableTableModel {
    /** Rows. */
    private[this] var rows = mutable.ArrayBuffer.empty[(String, Any)]

    @impl def isColumnDraggable(col: Int) = false

    @impl def isColumnSortable(col: Int) = false

    @impl def getColumnCount = 3

    @impl def getRowCount = rows.size

    /**
     * Gets cell value: row index, parameter type or parameter value.
     *
     * @param row Row index.
     * @param col Column index.
     */
    @impl def getValueAt(row: Int, col: Int): Object = {
        // A column outside 0 to 2 throws a MatchError.
        col match {
            // The index column shows the row's position and is not stored in rows.
            case 0 => row.asInstanceOf[Object]
            case 1 => rows(row)._1
            case 2 => rows(row)._2.asInstanceOf[Object]
        }
    }

    @impl def cellRenderer(col: Int) = new VisorTextRenderer()

    @impl def getToolTipText(col: Int) = {
        col match {
            case 0 => "<html><b>Parameter Index</b></html>"
            case 1 => "<html><b>Parameter Type</b></html>"
            case 2 => "<html><b>Parameter Value</b></html>"
        }
    }

    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Index"
            case 1 => "Type"
            case 2 => "Value"
        }
    }

    override def columnWidth(col: Int) = {
        col match {
            case 0 => 40
            case 1 => 40
            case 2 => -340
        }
    }

    /**
     * Add given parameter type and value.
     *
     * @param tp Parameter type.
     * @param value Parameter value.
     */
    def addRow(tp: String, value: Any) {
        rows.append((tp, value))

        // Fired after the append so listeners already see the new row count.
        fireTableRowsInserted(rows.size - 1, rows.size - 1)

        sortableTable.scrollRowToVisible(getRowCount - 1)
    }

    /**
     * Clear parameters table.
     */
    def clear() {
        // Swaps in a new buffer rather than clearing the old one, then tells the table that all
        // rows changed.
        rows = mutable.ArrayBuffer.empty[(String, Any)]

        fireTableDataChanged()
    }

    /**
     * Move selected row up or down by one position.
     *
     * @param up If `true` then move selected item up on the list otherwise move selected row down.
     */
    def moveSelectedRow(up: Boolean) {
        val selMdl = sortableTable.getSelectionModel

        val idx = selMdl.getMaxSelectionIndex

        if (idx >= 0) {
            // The row is removed by its model index but reinserted at the view index moved by one.
            val r = rows.remove(sortableTable.getActualRowAt(idx))
            val newIdx = if (up) idx - 1 else idx + 1

            rows.insert(newIdx, r)

            fireTableDataChanged()

            // The selection follows the moved row.
            selMdl.setSelectionInterval(newIdx, newIdx)
        }
    }

    /**
     * Remove selected row.
     */
    def removeSelectedRow() {
        val selMdl = sortableTable.getSelectionModel

        val idx = selMdl.getMaxSelectionIndex

        if (idx >= 0) {
            // Computed before the removal, because rows.size changes afterwards.
            val isLast = idx == rows.size - 1

            rows.remove(sortableTable.getActualRowAt(idx))

            fireTableRowsDeleted(idx, idx)

            // Once the list is empty there is no row left to select.
            if (!rows.isEmpty) {
                // For example, with 3 rows, removing index 2 selects 1, while removing index 0
                // selects 0, the row that moved into its place.
                val newIdx = if (isLast) math.max(0, idx - 1) else idx

                selMdl.setSelectionInterval(newIdx, newIdx)
            }
        }
    }

    /**
     * Returns loading parameters.
     */
    def values: Array[Any] = rows.map(_._2).toArray
}

/*
 * Presents a circular buffer of (timestamp, cache name, query) tuples as a sortable, filterable
 * three-column table. Filtering matches only the query text, and the timestamp serves as the
 * selection key. The row-removal and clear methods change the same buffer that updatedRows
 * returns, so callers see those edits.
 */
package org.renvano.visor.gui.tabs.sql

import javax.swing.table.TableCellRenderer

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers.{VisorTextCellRenderer, VisorTimeStampCellRenderer}
import org.renvano.visor.gui.common.table.VisorFilterableTableModel
import org.renvano.visor.utils.VisorCircularBuffer

/**
 * Visor query history table model.
 */
final private[sql] class VisorQueryHistoryTableModel(
    private[this] var rows: VisorCircularBuffer[(Long, String, String)]
    ) extends VisorFilterableTableModel {
    @impl def getColumnCount() = 3
    @impl def unfilteredRowCount = rows.size
    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        col match {
            // Column 0 is the timestamp, 1 the cache name and 2 the query text; any other column
            // index throws a MatchError.
            case 0 => rows(row)._1
            case 1 => rows(row)._2
            case 2 => rows(row)._3
        }
    }

    @impl def getToolTipText(col: Int) =
        col match {
            case 0 => "<html><b>Last Successful Usage Time</b>" + SORT_TOOLTIP
            case 1 => "<html><b>Cache Name</b>" + SORT_TOOLTIP
            case 2 => "<html><b>Query</b>" + SORT_TOOLTIP
        }

    @impl protected def textToFilter(row: Int): String = rows(row)._3

    override def getColumnName(col: Int) =
        col match {
            case 0 => "Last Used"
            case 1 => "Cache"
            case 2 => "Query"
        }

    override def columnWidth(col: Int) =
        col match {
            case 0 => 125
            case 1 => 150
            case 2 => -970
        }

    @impl def cellRenderer(col: Int): TableCellRenderer =
        col match {
            case 0 => new VisorTimeStampCellRenderer("<b>Last Usage</b> &#10159; ")
            case 1 => new VisorTextCellRenderer(2)
            // Highlights the filtered substring of the query text.
            case 2 => new VisorTextCellRenderer(2, highlight = row => (subStringIndex(row)(0), filterLen))
        }

    /**
     * @param actualRow Actual row index.
     */
    @impl def selectionKeyAt(actualRow: Int): Long = rows(actualRow)._1

    /**
     * Removes selected row.
     */
    private[sql] def removeSelectedRow() {
        val selMdl = sortableTable.getSelectionModel
        val idx = selMdl.getMaxSelectionIndex

        if (idx >= 0 && rows.nonEmpty) {
            // idx is a view position, so it is mapped to the buffer index before the query text is
            // read.
            val selQry = getValueAt(sortableTable.getActualRowAt(idx), 2).toString

            // Every history entry with the same query text is dropped, not just the selected one.
            rows.removeAll(_._3 == selQry)

            notifyTableDataChanged()

            if (getRowCount > 0) {
                // Selection stays at the same view position, clamped to the new last row; for
                // example, deleting view row 4 of 5 leaves 4 rows and selects row 3.
                val newIdx = math.min(getRowCount - 1, idx)

                selMdl.setSelectionInterval(newIdx, newIdx)
            }
        }
    }

    /**
     * Clears query history table.
     */
    private[sql] def clear() {
        rows.clear()

        notifyTableDataChanged()
    }

    /**
     * @return List of history items.
     */
    private[sql] def updatedRows: VisorCircularBuffer[(Long, String, String)] = {
        rows
    }
}

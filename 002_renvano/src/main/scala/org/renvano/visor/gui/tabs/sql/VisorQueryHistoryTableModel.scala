package org.renvano.visor.gui.tabs.sql

import javax.swing.table.TableCellRenderer

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers.{VisorTimeStampCellRenderer, VisorTextCellRenderer}
import org.renvano.visor.gui.common.table.VisorFilterableTableModel
import org.renvano.visor.utils.VisorCircularBuffer

import scala.math._

/**
 * Table model for queries history.
 *
 * @param rows Data rows.
 */
final private[sql] class VisorQueryHistoryTableModel(private[this] var rows: VisorCircularBuffer[(Long, String, String)])
    extends VisorFilterableTableModel {
    @impl def isColumnSortable(col: Int) = true

    @impl def isColumnDraggable(col: Int) = true

    /**
     * Column count.
     */
    @impl def getColumnCount() = 3

    /**
     * Row count.
     */
    @impl def unfilteredRowCount = rows.size()

    /**
     * @param row Row index.
     * @param col Column index.
     */
    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        col match {
            // Tuple fields map to columns in order: last-use time, cache name, query text. Any
            // other column index throws a MatchError.
            case 0 => rows(row)._1
            case 1 => rows(row)._2
            case 2 => rows(row)._3
        }
    }

    /**
     * @param col Column index.
     * @return Tool tip for this column.
     */
    @impl def getToolTipText(col: Int) = {
        col match {
            case 0 => "<html><b>Last Successful Usage Time</b>" + SORT_TOOLTIP
            case 1 => "<html><b>Cache Name</b>" + SORT_TOOLTIP
            case 2 => "<html><b>Query</b>" + SORT_TOOLTIP
        }
    }

    /**
     * @param col Column index.
     * @return Column name.
     */
    override def getColumnName(col: Int) = {
        col match {
            case 0 => "Last Used"
            case 1 => "Cache"
            case 2 => "Query"
        }
    }

    /**
     * @param col Column index.
     * @return Column width.
     */
    override def columnWidth(col: Int) = {
        col match {
            case c if c == 0 => 125
            case c if c == 1 => 150
            case c if c == 2 => -970
        }
    }

    /**
     * @param col Column index.
     * @return Cell renderer for this column.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorTimeStampCellRenderer("<b>Last Usage</b> &#10159; ")
            case 1 => new VisorTextCellRenderer(2, subItem = false)
            // The highlight starts at the first index from subStringIndex for the row and covers
            // filterLen characters of the query text.
            case 2 => new VisorTextCellRenderer(2, subItem = false,
                subStrIndexes = (row: Int) => (subStringIndex(row)(0), filterLen))
        }
    }

    /**
     * Gets text to filter for column with given index.
     *
     * @param row Row index in collection of filtered property.
     * @return Filtered text.
     */
    @impl protected def textToFilter(row: Int): String = rows(row)._3

    @impl def removeListeners() {
        // No-op.
    }

    /**
     * Delete selected row.
     */
    private[sql] def removeSelectedRow() {
        val selMdl = sortableTable.getSelectionModel
        var idx = selMdl.getMaxSelectionIndex

        if (idx >= 0 && rows.size > 0) {
            // This is taken before removal because the row count shrinks afterward.
            val isLast = idx == rows.size - 1

            // idx is a view index, so it is mapped to the model row first. Otherwise sorting or
            // filtering would pick the wrong query.
            val selQry = getValueAt(sortableTable.getActualRowAt(idx), 2).toString

            // Every entry with the same query text is removed, whatever its cache or time.
            rows.removeAll(t => t._3 == selQry)

            fireTableDataChanged()

            if (getRowCount > 0) {
                // After removing the last row, selection moves up one. Otherwise the same index
                // now points at the next row.
                idx = max(0, min(if (isLast) idx - 1 else idx, getRowCount - 1))

                selMdl.setSelectionInterval(idx, idx)
            }
        }
    }

    /**
     * Clear table model.
     */
    private[sql] def clear() {
        rows.clear()

        fireTableDataChanged()
    }

    /**
     * @return Updated rows with last usage time.
     */
    private[sql] def updatedRows: VisorCircularBuffer[(Long, String, String)] = {
        // This returns the live buffer the model itself edits, so later removals show up in it.
        rows
    }
}

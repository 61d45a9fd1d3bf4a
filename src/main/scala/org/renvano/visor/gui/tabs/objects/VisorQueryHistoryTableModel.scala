package org.renvano.visor.gui.tabs.objects

import javax.swing.SwingConstants
import javax.swing.table.TableCellRenderer
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers.{VisorTimeStampRenderer, VisorTextRenderer}
import org.renvano.visor.gui.common.table.VisorFilterableTableModel
import org.renvano.visor.utils._

/**
 * Query history data model.
 */
final private[objects] class VisorQueryHistoryTableModel(
    // Columns: last usage time, cache name, query text.
    private[this] var rows: VisorCircularBuffer[(Long, String, String)]
) extends VisorFilterableTableModel {
    /** Removes selected row or rows. */
    private[objects] def removeSelectedRow() {
        val selMdl = sortableTable.getSelectionModel

        // Only the highest selected index is used. It is -1 when nothing is selected, which the
        // check below rejects.
        val idx = selMdl.getMaxSelectionIndex

        if (idx >= 0 && rows.size > 0) {
            // Computed before removal, because removeAll shrinks rows and changes what the last
            // index is.
            val isLast = idx == rows.size - 1

            // Query text from selected row.
            val selQry = getValueAt(sortableTable.getActualRowAt(idx), 2).toString

            // Remove elements with the same query text.
            rows.removeAll((t) => t._3 == selQry)

            fireTableDataChanged()

            // Restore selection.
            if (getRowCount > 0) {
                // If the removed row was at the bottom, selection moves up one so it stays in
                // range. For example, idx 4 of 5 rows becomes 3. min keeps it within the rows
                // left, max keeps it at 0 or above.
                val newIdx = math.max(0, math.min(if (isLast) idx - 1 else idx, getRowCount - 1))

                selMdl.setSelectionInterval(newIdx, newIdx)
            }
        }
    }

    /** Clears model data. */
    private[objects] def clear() {
        rows.clear()
        fireTableDataChanged()
    }

    @impl def isColumnSortable(col: Int) = true
    @impl def isColumnDraggable(col: Int) = true
    @impl def getColumnCount(): Int = 3
    @impl def unfilteredRowCount = rows.size

    /**
     * Only columns 0 to 2 exist; any other index throws a MatchError.
     */
    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        col match {
            case 0 => rows(row)._1
            case 1 => rows(row)._2
            case 2 => rows(row)._3
        }
    }
    
    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Last Used"
            case 1 => "Cache"
            case 2 => "Query"
        }
    }

    @impl def getToolTipText(col: Int): String = {
        col match {
            case 0 => "<html><b>Last Successful Usage Time</b>" + SORT_TOOLTIP
            case 1 => "<html><b>Cache Name</b>" + SORT_TOOLTIP
            case 2 => "<html><b>Query</b>" + SORT_TOOLTIP
        }
    }

    override def columnWidth(col: Int) = {
        col match {
            case 0 => 125
            case 1 => 150
            case 2 => -970
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorTimeStampRenderer("<b>Last Usage</b> &#10159; ")
            case 1 => new VisorTextRenderer(align = SwingConstants.LEFT, isStyled = false)
            // The highlight starts at the first filter match in the query text and spans the
            // filter length.
            case 2 => new VisorTextRenderer(align = SwingConstants.LEFT, isStyled = false,
                // Highlight the part of the query matched by the filter.
                highlight = (row: Int) => (subStringIndex(row)(0), filterLen))
        }
    }

    /**
     * Filtering and highlighting match only the query text, not the time or cache name.
     */
    @impl protected def textToFilter(row: Int) = rows(row)._3

    @impl def removeListeners() {}

    /** Access for inner panel only. */
    private[objects] def updatedRows: VisorCircularBuffer[(Long, String, String)] = rows
}

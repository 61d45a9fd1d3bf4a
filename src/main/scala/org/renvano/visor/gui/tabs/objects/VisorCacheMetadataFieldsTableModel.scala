/*
 * Backs a two-column Swing table of (name, type) string pairs. Column 0 reads the first tuple
 * element and column 1 the second. The header, tooltip, width and renderer methods choose their
 * values by the same column index. update swaps in a new array that all later row lookups read.
 */
package org.renvano.visor.gui.tabs.objects

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers.VisorTextRenderer
import org.renvano.visor.gui.common.table.VisorTableModel

import javax.swing.SwingConstants
import javax.swing.table._

/**
 * Table model for cache metadata fields (name and type).
 */
final private[objects] class VisorCacheMetadataFieldsTableModel(
    /** Rows. */
    private[this] var rows: Array[(String, String)]
) extends AbstractTableModel with VisorTableModel {
    @impl def getValueAt(row: Int, col: Int): AnyRef = {
        col match {
            // Any column index other than 0 or 1 finds no matching case and throws a MatchError,
            // as do the other column matches here.
            case 0 => rows(row)._1
            case 1 => rows(row)._2
        }
    }

    @impl def getRowCount(): Int = {
        // The count comes from whichever array update last assigned, so it follows each
        // replacement.
        rows.size
    }

    @impl def getToolTipText(col: Int) = {
        col match {
            case 0 => "<html><b>Field Name</b>" + SORT_TOOLTIP
            case 1 => "<html><b>Field Type</b>" + SORT_TOOLTIP
        }
    }

    /**
     * Gets column width.
     *
     * @param col Column index in grid.
     * @return Column width to be used in table.
     */
    override def columnWidth(col: Int): Int = {
        col match {
            case 0 => 200
            case 1 => -350
        }
    }

    /** @inheritdoc */
    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Name"
            case 1 => "Type"
        }
    }

    /** @inheritdoc */
    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorTextRenderer(SwingConstants.LEFT)
            case 1 => new VisorTextRenderer(SwingConstants.LEFT)
        }
    }

    /** @inheritdoc */
    @impl def getColumnCount(): Int = 2

    /** @inheritdoc */
    @impl def isColumnDraggable(col: Int) = true

    /** @inheritdoc */
    @impl def isColumnSortable(col: Int) = true
        
    /**
     * Replace model.
     */
    private[objects] def update(newRows: Array[(String, String)]) {
        // Only the reference is replaced and the array is not copied, so later changes the caller
        // makes to newRows appear in the table.
        rows = newRows
    }
}

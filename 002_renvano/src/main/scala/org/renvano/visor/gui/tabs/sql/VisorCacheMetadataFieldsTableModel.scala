/*
 * Two-column Swing table model showing cache metadata fields as name/type pairs. Each row is a
 * tuple: its first element fills column 0 and its second fills column 1. The row array is mutable,
 * and update replaces it.
 */
package org.renvano.visor.gui.tabs.sql

import javax.swing.table.{AbstractTableModel, TableCellRenderer}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers.VisorTextCellRenderer
import org.renvano.visor.gui.common.table.VisorTableModel

final class VisorCacheMetadataFieldsTableModel(private var rows: Array[(String, String)])
    extends AbstractTableModel with VisorTableModel {

    @impl def getRowCount = rows.length

    @impl def getColumnCount = 2

    /**
     * Column 0 returns the tuple's first element and column 1 its second. Any other index throws
     * MatchError, as it does in every per-column method here.
     */
    @impl override def getValueAt(row: Int, col: Int): AnyRef = {
        col match {
            case 0 => rows(row)._1
            case 1 => rows(row)._2
        }
    }

    @impl def getToolTipText(col: Int) = {
        col match {
            case 0 => "<html><b>Field Name</b>" + SORT_TOOLTIP
            case 1 => "<html><b>Field Type</b>" + SORT_TOOLTIP
        }
    }

    def columnWidth(col: Int) = {
        col match {
            case 0 => 200
            case 1 => -350
        }
    }

    override def getColumnName(col: Int) = {
        col match {
            case 0 => "Name"
            case 1 => "Type"
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorTextCellRenderer(2)
            case 1 => new VisorTextCellRenderer(2)
        }
    }

    @impl def isColumnDraggable(col: Int) = true

    @impl def isColumnSortable(col: Int) = true

    /**
     * Only swaps the array reference and fires no table change event. Views see the new rows the
     * next time they query getRowCount or getValueAt.
     */
    def update(newRows: Array[(String, String)]) {
        rows = newRows
    }
}

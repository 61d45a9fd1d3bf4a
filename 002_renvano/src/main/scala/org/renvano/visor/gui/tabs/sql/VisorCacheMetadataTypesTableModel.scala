/*
 * Single-column Swing table model listing cache metadata type names directly from the array passed
 * to the constructor. No method here replaces that array.
 */
package org.renvano.visor.gui.tabs.sql

import javax.swing.table.{AbstractTableModel, TableCellRenderer}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers.VisorTextCellRenderer
import org.renvano.visor.gui.common.table.VisorTableModel

final class VisorCacheMetadataTypesTableModel(rows: Array[String]) extends AbstractTableModel with VisorTableModel {

    @impl def getRowCount = rows.length

    @impl def getColumnCount = 1

    /**
     * Only column 0 is matched, so any other index throws MatchError. The tooltip, width, name and
     * renderer methods behave the same way.
     */
    @impl override def getValueAt(row: Int, col: Int): AnyRef = {
        col match {
            case 0 => rows(row)
        }
    }

    /**
     * Unlike the fields model, this single column cannot be dragged, although it can still be
     * sorted.
     */
    @impl def isColumnDraggable(col: Int) = false

    @impl def isColumnSortable(col: Int) = true

    @impl def getToolTipText(col: Int) = {
        col match {
            case 0 => "<html><b>Type Name</b>" + SORT_TOOLTIP
        }
    }

    def columnWidth(col: Int) = {
        col match {
            case 0 => 200
        }
    }

    override def getColumnName(col: Int) = {
        col match {
            case 0 => "Type"
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorTextCellRenderer(2)
        }
    }
}

/*
 * Presents a fixed array of type-name strings to a Swing table as one non-draggable text column,
 * and uses each row's string as its selection key. Every column-indexed method handles only column
 * 0, and any other index raises a MatchError.
 */
package org.renvano.visor.gui.tabs.sql

import javax.swing.table.TableCellRenderer
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers.VisorTextCellRenderer
import org.renvano.visor.gui.common.table.VisorTableModel
import javax.swing.table.AbstractTableModel

private[sql] final class VisorCacheMetadataTypesTableModel(
    rows: Array[String]
) extends AbstractTableModel with VisorTableModel {
    @impl def valueAt(row: Int, col: Int): Any = {
        (col: @scala.annotation.switch) match {
            case 0 => rows(row)
        }
    }

    /**
     * Row count is the array length, so an empty array gives an empty table.
     */
    @impl def getRowCount(): Int = rows.size
    @impl def getColumnCount(): Int = 1

    @impl def getToolTipText(col: Int): String = {
        (col: @scala.annotation.switch) match {
            case 0 => "<html><b>Type Name</b>" + SORT_TOOLTIP
        }
    }

    override def columnWidth(col: Int): Int = col match {
        case 0 => 200
    }

    override def getColumnName(col: Int): String =
        (col: @scala.annotation.switch) match {
            case 0 => "Type"
        }

    override def isColumnDraggable(col: Int): Boolean = false

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        (col: @scala.annotation.switch) match {
            case 0 => new VisorTextCellRenderer(2)
        }
    }

    /**
     * The key is the type name itself, read from the array at the given row.
     */
    @impl def selectionKeyAt(actualRow: Int): String =
        rows(actualRow)
}

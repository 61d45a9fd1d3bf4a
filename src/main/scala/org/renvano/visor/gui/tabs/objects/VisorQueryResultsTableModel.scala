package org.renvano.visor.gui.tabs.objects

import javax.swing.SwingConstants
import javax.swing.table.AbstractTableModel
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers.VisorTextRenderer
import org.renvano.visor.gui.common.table.VisorTableModel

/**
 * Query results table model.
 */
private[objects] object VisorQueryResultsTableModel {
    /** Default renderer. */
    private final val RENDER = new VisorTextRenderer(align = SwingConstants.LEFT, isStyled = false)
}

/**
 * Query results table model.
 */
private[objects] class VisorQueryResultsTableModel extends AbstractTableModel with VisorTableModel {
    /** Data. */
    private[this] var rows = Array.empty[Array[Any]]

    /** Column names. */
    private[this] var names = Array.empty[String]

    /** Full column names (it primary use for tooltips). */
    private[this] var fullNames = Array.empty[String]

    /**
     * One renderer instance is shared by every column.
     */
    @impl def cellRenderer(col: Int) = VisorQueryResultsTableModel.RENDER

    override def getColumnName(col: Int) = names(col)
    
    @impl def getColumnCount(): Int = names.length
    
    @impl def getRowCount(): Int = rows.length
    
    /**
     * Cast to AnyRef so primitive cell values are returned boxed.
     */
    @impl def getValueAt(row: Int, col: Int): AnyRef = rows(row)(col).asInstanceOf[AnyRef]
    
    
    override def columnWidth(col: Int) = {
        // TODO WIDTH_REMAINING_SPACE
        100
    }
    
    /**
     * fullNames is indexed by column, so it must be at least as long as names.
     */
    @impl def getToolTipText(col: Int): String = {
        "<html><b>" + fullNames(col) + "</b>" + SORT_TOOLTIP
    }

    @impl def isColumnSortable(col: Int) = true
    @impl def isColumnDraggable(col: Int) = true

    /**
     * Update table model with new data.
     * 
     * @param newRows New values.
     * @param newNames New names.
     * @param newFullNames New full names.
     */
    private[objects] def update(newRows: Array[Array[Any]], newNames: Array[String], newFullNames: Array[String]) {
        // All three arrays are replaced together, so each row must have one cell per name. No
        // table event is fired here.
        rows = newRows
        names = newNames
        fullNames = newFullNames
    }

    /**
     * Update table model with new data.
     *
     * @param newRows New values.
     */
    private[objects] def update(newRows: Array[Array[Any]]) {
        // Column names are kept, so new rows must have the same column count as the current ones.
        rows = newRows
    }
}

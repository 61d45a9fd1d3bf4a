package org.renvano.visor.gui.tabs.sql

import javax.swing.table._
import org.renvano.visor.gui.common.renderers.VisorTextCellRenderer
import VisorQueryResultsTableModel._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.table.VisorTableModel

/**
 * Query results table model.
 */
private[sql] class VisorQueryResultsTableModel extends AbstractTableModel with VisorTableModel {
    /**
     * @param actualRow Actual row in model.
     * @return Selection key: row values.
     */
    @impl def selectionKeyAt(actualRow: Int): String = rows(actualRow).mkString("-")

    /** Rows. */
    private[this] var rows = Array.empty[Array[Any]]

    /** Columns. */
    private[this] var names = Array.empty[String]

    /** Full column names. */
    private[this] var fullNames = Array.empty[String]

    /**
     * @param row Row index.
     * @param col Column index.
     */
    @impl def valueAt(row: Int, col: Int): Any = {
        // The cast boxes primitive cell values so they can be returned as AnyRef.
        rows(row)(col).asInstanceOf[AnyRef]
    }

    /**
     * Row count.
     */
    @impl def getRowCount() = rows.size

    /**
     * @param col Column index.
     * @return Tool tip for this column.
     */
    @impl def getToolTipText(col: Int) =
        "<html><b>" + fullNames(col) + "</b>" + SORT_TOOLTIP

    /**
     * @param col Column index.
     * @return Column width.
     */
    override def columnWidth(col: Int) = 100

    /**
     * @param col Column index.
     * @return Column name.
     */
    override def getColumnName(col: Int) = names(col)

    /**
     * @param col Column index.
     * @return Cell renderer for this column.
     */
    @impl def cellRenderer(col: Int): VisorTextCellRenderer = RENDER

    /**
     * Column count.
     */
    @impl def getColumnCount() = names.size

    /**
     * @param col Column index.
     * @return Whether or not a column is draggable.
     */
    @impl override def isColumnDraggable(col: Int) = true

    /**
     * @param col Column index.
     * @return Whether or not a column is sortable.
     */
    @impl override def isColumnSortable(col: Int) = true

    /**
     * Update.
     */
    private[sql] def update(newRows: Array[Array[Any]], newNames: Array[String], newFullNames: Array[String]) {
        // names and fullNames are indexed by the same column, so they must be equal in length. No
        // table change event is fired here.
        rows = newRows
        names = newNames
        fullNames = newFullNames
    }
    /**
     * Update.
     */
    private[sql] def update(newRows: Array[Array[Any]]) {
        // Column names are kept, so each new row must have as many cells as there are names.
        rows = newRows
    }
}

/**
 * Query results table model companion object.
 */
private[sql] object VisorQueryResultsTableModel {
    /** Shared cell renderer. */
    final private val RENDER = new VisorTextCellRenderer(2)
}

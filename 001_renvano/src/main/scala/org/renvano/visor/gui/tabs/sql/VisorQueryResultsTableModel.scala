/*
 * Holds query results in arrays of row values, short column names and full column names, which the
 * update methods replace wholesale. Cell values, headers and tooltips are read straight from these
 * arrays by index. Every column shares one renderer and a fixed width.
 */
package org.renvano.visor.gui.tabs.sql

import javax.swing.table.AbstractTableModel

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers.VisorTextCellRenderer
import org.renvano.visor.gui.common.table._

/**
 * Model for tables with query results.
 */
private[sql] class VisorQueryResultsTableModel extends AbstractTableModel with VisorTableModel {
    /** Rows for table representation. */
    private[this] var rows = Array.empty[Array[Any]]

    /** Column names. */
    private[this] var names = Array.empty[String]

    /** Column full names. */
    private[this] var fullNames = Array.empty[String]

    /**
      * @param col Column index.
      * @return Column name.
      */
    override def getColumnName(col: Int): String = {
        names(col)
    }

    @impl def valueAt(row: Int, col: Int): Any = {
        rows(row)(col)
    }

    /**
     * @param actualRow Actual row index.
     */
    @impl def selectionKeyAt(actualRow: Int): String = rows(actualRow).mkString("-")

    /**
     * The column count follows the names array, so each row needs at least that many values or
     * valueAt goes out of range.
     */
    @impl def getColumnCount(): Int = names.length

    @impl def getRowCount(): Int = rows.length

    @impl def cellRenderer(col: Int) = VisorQueryResultsTableModel.RENDER

    /**
     * The header shows the short name while the tooltip shows the full one, so fullNames must be
     * at least as long as names.
     */
    @impl def getToolTipText(col: Int) = "<html><b>" + fullNames(col) + "</b>" + SORT_TOOLTIP

    /**
     * Change data in model.
     *
     * @param newRows Rows with data.
     * @param newNames Columns names.
     * @param newFullNames Columns full names.
     */
    private[sql] def update(
        newRows: Array[Array[Any]],
        newNames: Array[String],
        newFullNames: Array[String]) {
        rows = newRows
        names = newNames
        fullNames = newFullNames
    }

    /**
     * Replaces only the rows and keeps the current column names, so new rows must fit the existing
     * column layout.
     */
    private[sql] def update(newRows: Array[Array[Any]]) {
        rows = newRows
    }

    override def columnWidth(col: Int): Int = 100
}

/**
 * Companion object.
 */
private[sql] object VisorQueryResultsTableModel {
    /** Shared cell renderer. */
    private final val RENDER  = new VisorTextCellRenderer(2, right = false)
}

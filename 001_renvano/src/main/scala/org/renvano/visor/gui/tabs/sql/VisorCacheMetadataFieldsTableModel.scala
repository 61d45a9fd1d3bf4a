/*
 * Backs a two-column table of cache metadata fields, with each row a (name, type) pair. Values,
 * tooltips, widths, titles and renderers all switch on the column index, where 0 means the name
 * and 1 means the type. update swaps in a new array, and selectionKeyAt uses the field name as the
 * row key.
 */
package org.renvano.visor.gui.tabs.sql

import javax.swing.table.{AbstractTableModel, TableCellRenderer}
import org.renvano.grid.util.scala._
import org.renvano.visor.gui.common.table.VisorTableModel
import org.renvano.visor.gui.common.renderers.VisorTextCellRenderer

/**
 * Cache metadata fields table model.
 */
private[sql] final class VisorCacheMetadataFieldsTableModel(
    private[this] var rows: Array[(String, String)]) extends AbstractTableModel with VisorTableModel {
    /** @@inheritdoc */
    @impl def valueAt(row: Int, col: Int): Any = col match {
        // Any column other than 0 or 1 throws a MatchError, and a row outside the array throws an
        // index exception.
        case 0 => rows(row)._1
        case 1 => rows(row)._2
    }

    /** @@inheritdoc */
    @impl def getRowCount: Int = rows.length

    /** @@inheritdoc */
    @impl def getToolTipText(col: Int): String = col match {
        case 0 => "<html><b>Field Name</b>" + SORT_TOOLTIP
        case 1 => "<html><b>Field Type</b>" + SORT_TOOLTIP
    }

    override def columnWidth(col: Int): Int = col match {
        case 0 => 200
        case 1 => -350
    }

    override def getColumnName(col: Int): String = col match {
        case 0 => "Name"
        case 1 => "Type"
    }

    /** @@inheritdoc */
    @impl def cellRenderer(col: Int): TableCellRenderer = col match {
        case 0 => new VisorTextCellRenderer(2)
        case 1 => new VisorTextCellRenderer(2)
    }

    /** @@inheritdoc */
    @impl def getColumnCount = 2

    /**
     * Update table model data.
     *
     * @param newRows New data rows.
     */
    private[sql] def update(newRows: Array[(String, String)]) {
        // This only replaces the array reference; the method does not raise a table-change
        // notification itself.
        rows = newRows
    }

    @impl def selectionKeyAt(actualRow: Int): String =
        // Rows are keyed by field name, so two fields with the same name get the same selection
        // key.
        rows(actualRow)._1
}

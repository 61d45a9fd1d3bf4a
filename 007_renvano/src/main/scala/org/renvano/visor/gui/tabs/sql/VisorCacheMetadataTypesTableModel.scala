package org.renvano.visor.gui.tabs.sql

import javax.swing.table.{AbstractTableModel, TableCellRenderer}
import org.renvano.grid.kernal.processors.cache.query.GridCacheSqlMetadata
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.common.renderers.VisorTextCellRenderer
import org.renvano.visor.gui.common.table.VisorTableModel

import java.util.Comparator

import scala.collection.JavaConversions._

/**
 * Table model for cache metadata types.
 *
 * @param meta Cache metadata.
 */
private class VisorCacheMetadataTypesTableModel(meta: GridCacheSqlMetadata) extends AbstractTableModel with VisorTableModel {
    /** Sorted types. */
    private[this] val rows: Seq[String] = collectionAsScalaIterable(meta.types).toSeq.sortBy(_.toLowerCase)

    @impl def getColumnCount(): Int = 1

    @impl def getRowCount(): Int = rows.size

    @impl def valueAt(row: Int, col: Int): Any =
        col match {
            case 0 => rows(row)
        }

    override def getColumnName(col: Int): String =
        col match {
            case 0 => "Type"
        }

    @impl def getToolTipText(col: Int): String =
        col match {
            case 0 => VisorGuiUtils.xmlElementToString(<html><b>Type Name</b>{SORT_TOOLTIP_HTML}</html>)
        }

    override def columnWidth(col: Int): Int =
        col match {
            case 0 => 150
        }

    @impl def cellRenderer(col: Int): TableCellRenderer =
        col match {
            case 0 => new VisorTextCellRenderer(2)
        }

    /**
     * @param actualRow Actual row in model.
     * @return Selection key for given row.
     */
    @impl def selectionKeyAt(actualRow: Int): String = rows(actualRow)

    /**
     * @param row Row index.
     * @return Type name at specified row.
     */
    def typeAt(row: Int): String = rows(actualRowAt(row))

    /**
     * @param col Column index.
     * @return Default comparator for given column.
     */
    override def columnComparator(col: Int): Some[Comparator[AnyRef]] = VisorTextCellRenderer.IGNORE_CASE_STR_COMP

    /**
     * @param col Column index.
     * @return `True` if column is resizable, `false` otherwise.
     */
    override def isColumnResizable(col: Int) = false
}

package org.renvano.visor.gui.tabs.sql

import javax.swing.table.{AbstractTableModel, TableCellRenderer}
import org.renvano.grid.kernal.processors.cache.query.GridCacheSqlMetadata
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.common.renderers.{VisorBooleanTextCellRenderer, VisorTextCellRenderer}
import org.renvano.visor.gui.common.table.VisorTableModel

import scala.collection.JavaConversions._

/**
 * Table model for cache metadata indexes.
 *
 * @param meta Cache metadata.
 */
final private class VisorCacheMetadataIndexesTableModel(meta: GridCacheSqlMetadata) extends AbstractTableModel with VisorTableModel {
    /** Rows data. */
    private[this] var rows: Seq[VisorCacheMetadataIndexRow] = Seq.empty

    @impl def getColumnCount(): Int = 3

    @impl def getRowCount(): Int = rows.size

    @impl def valueAt(row: Int, col: Int): Any = {
        val idx = rows(row)

        col match {
            case 0 => idx.name
            case 1 => idx.fields
            case 2 => idx.unique
        }
    }

    @impl def getToolTipText(col: Int): String =
        col match {
            case 0 => VisorGuiUtils.xmlElementToString(<html><b>Index Name</b>{SORT_TOOLTIP_HTML}</html>)
            case 1 => VisorGuiUtils.xmlElementToString(<html><b>Index Fields With Sort Direction</b>{SORT_TOOLTIP_HTML}</html>)
            case 2 => VisorGuiUtils.xmlElementToString(<html><b>Whether This Is A Unique Index</b>{SORT_TOOLTIP_HTML}</html>)
        }

    override def columnWidth(col: Int): Int =
        col match {
            case 0 => 100
            case 1 => 450
            case 2 => 70
        }

    override def getColumnName(col: Int): String =
        col match {
            case 0 => "Name"
            case 1 => "Fields"
            case 2 => "Unique"
        }

    @impl def cellRenderer(col: Int): TableCellRenderer =
        col match {
            case 0 => new VisorTextCellRenderer(2)
            case 1 => new VisorTextCellRenderer(2)
            case 2 => new VisorBooleanTextCellRenderer("Yes", "Unique Index", "No", "Not Unique Index", "%s")
        }

    /**
     * Update table.
     *
     * @param t Selected type.
     */
    def update(t: String) {
        val indexes = meta.indexes(t)

        rows = if (indexes == null)
            Seq.empty
        else {
            collectionAsScalaIterable(indexes).map((ix) => {
                new VisorCacheMetadataIndexRow(
                    ix.name,
                    collectionAsScalaIterable(ix.fields).map((fld) => {
                        fld + (if (ix.descending(fld)) " DESC" else " ASC")
                    }).mkString(", "),
                    ix.unique
                )
            }).toSeq.sortBy(_.name)
        }

        notifyTableDataChanged()
    }

    /**
     * @param actualRow Actual row in model.
     * @return Selection key for given row.
     */
    @impl def selectionKeyAt(actualRow: Int): String = rows(actualRow).name
}

package org.renvano.visor.gui.tabs.objects

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers.VisorTextRenderer
import org.renvano.visor.gui.common.table.VisorTableModel

import javax.swing.SwingConstants
import javax.swing.table._

/**
 * Table model for cache metadata type names.
 */
final private[objects] class VisorCacheMetadataTypesTableModel(
    /** Rows. */
    private[this] val rows: Array[String]
) extends AbstractTableModel with VisorTableModel {
    /**
     * The model has a single column, so only index 0 is matched; any other index throws a
     * MatchError.
     */
    @impl def getValueAt(row: Int, col: Int): AnyRef = {
        col match {
            case 0 => rows(row)
        }
    }

    /**
     * Rows are fixed at construction and never replaced, so showing different type names needs a
     * new model.
     */
    @impl def getRowCount(): Int = {
        rows.size
    }

    @impl def getToolTipText(col: Int) = {
        col match {
            case 0 => "<html><b>Type Name</b>" + SORT_TOOLTIP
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
        }
    }

    /** @inheritdoc */
    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Type"
        }
    }

    /** @inheritdoc */
    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorTextRenderer(SwingConstants.LEFT)
        }
    }

    /** @inheritdoc */
    @impl def getColumnCount(): Int = 1

    /** @inheritdoc */
    @impl def isColumnDraggable(col: Int) = false

    /** @inheritdoc */
    @impl def isColumnSortable(col: Int) = true
}

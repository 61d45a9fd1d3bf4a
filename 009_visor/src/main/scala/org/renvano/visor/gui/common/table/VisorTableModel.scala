package org.renvano.visor.gui.common.table

import javax.swing.table.{AbstractTableModel, TableCellRenderer}

import com.jidesoft.grid.{ColumnDraggableSupport, ToolTipSupport}

import org.renvano.visor.gui.VisorGuiUtils._

/**
 * Interface for Visor GUI table model.
 */
trait VisorTableModel extends AbstractTableModel with ToolTipSupport with ColumnDraggableSupport {
    /** Text to display in table header to enable sort. */
    final protected val SORT_TOOLTIP = "<br>Click Or " + CMD_HTML_KEY + "+Click To Sort This Column</html>"

    /**
     * Gets height of the row.
     */
    def rowHeight: Int = 20

    /**
     * Gets height of the header.
     */
    def headerHeight: Int = 18

    /**
     * Gets cell renderer for given column.
     *
     * @param col Column index in the model.
     */
    def cellRenderer(col: Int): TableCellRenderer

    /**
     * Whether or not column with specified index in the model is sortable.
     *
     * @param col Column index in the model.
     */
    def isColumnSortable(col: Int): Boolean

    /**
     * Whether or not column with specified index in the model is resizable.
     *
     * @param col Column index in the model.
     */
    def isColumnResizable(col: Int) = true

    /**
     * Gets column width.
     *
     * @param col Column index in the model.
     */
    def columnWidth(col: Int) = 0

    /**
     * Gets index of main column or `-1` if none.
     */
    def mainColumn = -1
}

package org.renvano.visor.gui.tabs.node

import javax.swing.table.TableCellRenderer
import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.gui.common.dialogs.VisorValueTableModel
import org.renvano.visor.gui.common.renderers.VisorTextCellRenderer
import org.renvano.visor.gui.VisorGuiUtils._

/**
 * Table model for event types.
 */
class VisorEventTypesTableModel extends VisorValueTableModel[Array[String]] {
    /** Table rows. */
    private[this] var rows = Seq.empty[String]

    /**
     * Renderer for a cell in given column.
     *
     * @param col Column in model.
     * @return Cell renderer.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer =
        new VisorTextCellRenderer(2, filterRange = filterRange(_, col))

    /**
     * Selection binding.
     *
     * @param row Row index.
     * @return Value to check selection.
     */
    @impl def selectionKeyAt(row: Int): String = rows(row)

    /**
     * Un-filtered value to be displayed.
     *
     * @param row Unfiltered row index.
     * @param col Column index.
     * @return Object to display.
     */
    @impl def unfilteredValueAt(row: Int, col: Int): String = rows(row)

    /**
     * Table tooltips.
     *
     * @param col Column index.
     * @return Tooltip.
     */
    @impl def getToolTipTextXml(col: Int) =
        <html><b>Event Type</b>{SORT_TOOLTIP_HTML}</html>

    /**
     * Number of un-filtered rows.
     */
    @impl def unfilteredRowCount = rows.size

    /**
     * Number of columns.
     */
    @impl def getColumnCount() = 1

    /**
     * Column name.
     *
     * @param col Column index.
     */
    override def getColumnName(col: Int): String = "Event Type"

    /**
     * Update model data.
     *
     * @param values Table data.
     */
    @impl def updateModel(values: Array[String]) {
        eventQueue {
            rows = values.toSeq

            notifyTableDataChanged()
        }
    }

    /**
     * Convert un-filtered row to text to filter when non-empty filter applied.
     *
     * @param row Row index.
     * @return Value use to filter.
     */
    @impl protected def textToFilter(row: Int): String =
        rows(row)
}

package org.renvano.visor.gui.common.table

import java.util.Comparator
import javax.swing._
import javax.swing.table.{TableCellRenderer, AbstractTableModel}

import com.jidesoft.grid.{ColumnDraggableSupport, ToolTipSupport}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.common.{VisorCompoundUpdateListener, VisorOverlayBusyMessage}

trait VisorTableModel extends AbstractTableModel with ToolTipSupport with ColumnDraggableSupport {
    /** Tooltip text for sortable columns. */
    final protected val SORT_TOOLTIP =
        "<br>Click Or " + VisorGuiUtils.CMD_HTML_KEY + "+Click To Sort This Column</html>"

    /** Tooltip markup for sortable columns. */
    final protected val SORT_TOOLTIP_HTML = <br/><span>Click Or {scala.xml.Unparsed(VisorGuiUtils.CMD_HTML_KEY)}+Click To Sort This Column</span>

    /** Optional overlay shown when the table is empty. */
    protected var overlay: Option[VisorOverlayBusyMessage[_]] = None

    /**
     * Sets overlay message for table.
     *
     * @param ovr Table overlay.
     */
    def setOverlay[T <: JComponent](ovr: VisorOverlayBusyMessage[T]) {
        overlay = Option(ovr)

        overlay foreach(_.showMessage(getRowCount == 0))
    }

    /** Optional listener for compound updates. */
    protected var compoundLsnr: Option[VisorCompoundUpdateListener] = None

    /**
     * @param lsnr Listener for compound model updates.
     */
    def setCompoundUpdateListener(lsnr: VisorCompoundUpdateListener) {
        compoundLsnr = Option(lsnr)
    }

    /**
     * Fire compound update finished event.
     */
    def updated() {
        compoundLsnr foreach(_.updated())
    }

    /**
     * Runs `M/V/C` model change under compound update.
     *
     * @param f Model change code block.
     */
    def compoundUpdate(f: => Unit) {
        compoundLsnr foreach (_.beginUpdate())

        try
            f
        finally
            compoundLsnr foreach (_.endUpdate())
    }

    /** Table bound to this model, `null` if not bound yet. */
    @volatile var sortableTable: VisorTable = null

    /** Converts a view row to a model row, identity when no table is bound. */
    protected def actualRowAt(row: Int) =
        if (sortableTable == null)
            row
        else
            sortableTable.getActualRowAt(row)

    /** Converts a model row to a view row, identity when no table is bound. */
    protected def sortedRowAt(actualRow: Int) =
        if (sortableTable == null)
            actualRow
        else
            sortableTable.getSortedRowAt(actualRow)

    /** Row height. */
    def rowHeight = 20

    /** Header height. */
    def headerHeight = 18

    /**
     * Returns cell renderer for given column.
     *
     * @param col Column.
     */
    def cellRenderer(col: Int): TableCellRenderer

    /**
     * Returns whether or not column is sortable.
     *
     * @param col Column index.
     */
    def isColumnSortable(col: Int): Boolean = true

    @impl def isColumnDraggable(col: Int): Boolean = true

    /**
     * Returns whether or not column is resizable.
     *
     * @param col Column index.
     */
    def isColumnResizable(col: Int): Boolean = true

    /**
     * Gets width for given column.
     *
     * @param col Column index to calculate width for.
     */
    def columnWidth(col: Int): Int = 0

    /**
     * Gets specific comparator for given column.
     *
     * @param col Column to get comparator for.
     * @return Comparator or `None` if no specific comparator for this column.
     */
    def columnComparator(col: Int): Option[Comparator[_]] = None

    /**
     * Gets main table column.
     *
     * @return Main column.
     */
    def mainColumn: Int = -1

    /**
     * Notify table view to update underlying data.
     */
    def notifyTableDataChanged() {
        fireTableDataChanged()

        overlay foreach(_.showMessage(getRowCount == 0))
    }

    /**
     * @param firstRow First row.
     * @param lastRow Last row.
     * @param showOverlay Whether to show overlay.
     */
    def fireTableRowsInserted(firstRow: Int, lastRow: Int, showOverlay: Boolean) {
        overlay foreach(_.showMessage(showOverlay && getRowCount == 0))

        fireTableRowsInserted(firstRow, lastRow)
    }

    /**
     * Gets selection key for selected item in the table.
     *
     * @param actualRow Actual row to take selection key.
     * @return `Selection` key.
     */
    def selectionKeyAt(actualRow: Int): Any

    /**
     * Remembers current selection.
     *
     * @return Selection keys of selected rows.
     */
    def rememberSelection(): Seq[Any] = {
        val selMdl = sortableTable.getSelectionModel

        (0 until getRowCount) collect {
            case i if selMdl.isSelectedIndex(i) => selectionKeyAt(actualRowAt(i))
        }
    }

    /**
     * Restores earlier selected items.
     *
     * @param sel Objects to select.
     * @return Selected rows.
     */
    def restoreSelection(sel: Seq[Any]): Seq[Int] = {
        if (sel.nonEmpty) {
            val selMdl = sortableTable.getSelectionModel

            selMdl.setValueIsAdjusting(true)

            try {
                sortableTable.clearSelection()

                for (
                    row <- 0 until getRowCount;
                    if sel.contains(selectionKeyAt(actualRowAt(row)))
                ) yield {
                    selMdl.addSelectionInterval(row, row)

                    row
                }
            }
            finally {
                selMdl.setValueIsAdjusting(false)
            }
        }
        else
            Seq.empty
    }

    /**
     * Runs code and keep selections.
     *
     * @param f Function that possibly change table rows.
     */
    def preserveSelection(f: => Unit) {
        compoundUpdate {
            val sel = rememberSelection()

            try
                f
            finally
                restoreSelection(sel)
        }
    }

    /**
     * Restore selection and scroll to the selected row, or select
     * the default row if nothing could be restored.
     *
     * @param sel Previously selected data.
     * @param dfltRow Row to select if selection was not restored, ignored if negative.
     * @return `True` if any row is selected.
     */
    def selectRow(sel: Any, dfltRow: Int = 0): Boolean = {
        restoreSelection(Seq(sel)).headOption match {
            case Some(row) => sortableTable.scrollRowToVisible(row)
            case None if dfltRow >= 0 =>
                sortableTable.addRowSelectionInterval(dfltRow, dfltRow)
                sortableTable.scrollRowToVisible(dfltRow)
            case _ => // No-op.
        }

        sortableTable.getSelectedRowCount > 0
    }

    /**
     * Compute (preferred width - sum of all column widths) to calculate dynamic column width.
     *
     * @param excludeCols Columns to exclude.
     */
    def remainingColumnWidth(excludeCols: Int*): Int =
        VisorPreferences.DEFAULT_MIN_SIZE.width -
            (0 until getColumnCount).filterNot(excludeCols.contains).map(columnWidth).sum - 25

    /**
     *
     * @param row - row in table view.
     * @param col - col in table view.
     * @return Value.
     */
    @impl final def getValueAt(row: Int, col: Int): AnyRef = valueAt(row, col).asInstanceOf[AnyRef]

    /**
     *
     * @param row - row in table view.
     * @param col - col in table view.
     * @return Value.
     */
    protected def valueAt(row: Int, col: Int): Any
}

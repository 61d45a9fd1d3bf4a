package org.renvano.visor.gui.common.table

import javax.swing.JComponent
import javax.swing.table.{AbstractTableModel, TableCellRenderer}

import com.jidesoft.grid.{ColumnDraggableSupport, ToolTipSupport}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils.CMD_HTML_KEY
import org.renvano.visor.gui.common.{VisorCompoundUpdateListener, VisorOverlayBusyMessage}
import org.renvano.visor.gui.pref.VisorPreferences

import scala.collection.Seq
import scala.collection.mutable
import scala.xml.Unparsed

/**
 * Base Visor table model.
 */
trait VisorTableModel extends AbstractTableModel with ToolTipSupport with ColumnDraggableSupport {
    final protected val SORT_TOOLTIP_HTML =
        <span>
            <br/>Click Or {Unparsed(CMD_HTML_KEY)}+Click To Sort This Column
        </span>

    final protected val SORT_TOOLTIP = "<br>Click Or " + CMD_HTML_KEY + "+Click To Sort This Column</html>"

    final protected val DFLT_KEYS_TOOLTIP =
        <span>
            For PARTITIONED Cache: All <b>Primary</b> And <b>Backup</b> Keys<br/>
            For LOCAL And REPLICATED Cache: All Keys (Including Keys With Null Values)
        </span>

    final protected val MEM_SIZE_TOOLTIP =
        <html>
            <b>Total Memory Size</b> On Selected Nodes<br/>
            See Preferences / Cache Size Sampling For Details
            {SORT_TOOLTIP_HTML}
        </html>

    final protected val ENTRY_MEM_SIZE_TOOLTIP =
        <html>
            <b>Average Entry Memory Size</b> On Selected Nodes<br/>
            See Preferences / Cache Size Sampling For Details
            {SORT_TOOLTIP_HTML}
        </html>

    final protected val TOTAL_SIZE_TOOLTIP =
        <html>
            <b>Total Cache Size On Selected Nodes</b>
            {SORT_TOOLTIP_HTML}
        </html>

    /** Overlay shown while table has no rows. */
    protected var overlay: Option[VisorOverlayBusyMessage[_]] = None

    /**
      * Sets overlay to show while table has no rows.
      *
      * @param ovr Overlay to show while table has no rows.
      */
    def setOverlay[T <: JComponent](ovr: VisorOverlayBusyMessage[T]) {
        overlay = Option(ovr)

        overlay.foreach(_.showMessage(getRowCount == 0))
    }

    /** Listeners for compound update. */
    protected val compoundLsnr = mutable.ArrayBuffer.empty[VisorCompoundUpdateListener]

    /**
     * @param lsnr Listener to add.
     */
    def addCompoundUpdateListener(lsnr: VisorCompoundUpdateListener) {
        compoundLsnr += lsnr
    }

    /**
     * @param lsnr Listener to add.
     */
    def setCompoundUpdateListener(lsnr: VisorCompoundUpdateListener) {
        addCompoundUpdateListener(lsnr)
    }

    /**
     * @param lsnr Listener to remove.
     */
    def removeCompoundUpdateListener(lsnr: VisorCompoundUpdateListener) {
        compoundLsnr -= lsnr
    }

    /**
     * Notify listeners on update completed.
     */
    def updated() {
        compoundLsnr.foreach(_.updated())
    }

    /**
     * Compound update function.
     *
     * @param f Function that update model and should be treated as single update.
     */
    def compoundUpdate(f: => Unit) {
        compoundLsnr.foreach(_.beginUpdate())

        try {
            f
        }
        finally {
            compoundLsnr.foreach(_.endUpdate())
        }
    }

    /** Table to workaround JIDE sorting. */
    @volatile var sortableTable: VisorTable = null

    /**
     * Translate visible row index to actual row index in model.
     * Method uses for storing selection.
     *
     * @param row Row index in UI table.
     * @return Row index in model.
     */
    protected def actualRowAt(row: Int): Int = if (sortableTable == null) row else sortableTable.getActualRowAt(row)

    /**
     * Translate actual row index in model to visible row index.
     * Method uses for restoring selection.
     *
     * @param actualRow Row index in model.
     * @return Row index in UI table.
     */
    protected def sortedRowAt(actualRow: Int): Int = if (sortableTable == null) actualRow else sortableTable.getSortedRowAt(actualRow)

    /**
     * @return Row height in pixels.
     */
    def rowHeight = 20

    /**
     * @return Header height in pixels.
     */
    def headerHeight = 18

    /**
     * @param col Column index.
     * @return Renderer for specified column.
     */
    def cellRenderer(col: Int): TableCellRenderer

    /**
     * @param col Column index.
     * @return `True` if column is sortable. By default method returns `true`.
     */
    def isColumnSortable(col: Int): Boolean = true

    @impl def isColumnDraggable(col: Int): Boolean = true

    /**
      * @param col Column index.
      * @return `True` if column is resizable.
      */
    def isColumnResizable(col: Int) = true

    /**
     * @param col Column index.
     * @return Column width in pixels.
     *         0 means that column should be auto-resized.
     */
    def columnWidth(col: Int): Int = 0

    /**
     * @return Column comparator.
     */
    def columnComparator(col: Int): Option[java.util.Comparator[_]] = None

    /**
     * @return Main column index used for first and secondary sorting.
     */
    def mainColumn = -1

    /**
     * Fires table data changed event.
     */
    def notifyTableDataChanged() {
        fireTableDataChanged()

        overlay.foreach(_.showMessage(getRowCount == 0))
    }

    /**
     * Fires table rows inserted event.
     *
     * @param firstRow First row.
     * @param lastRow Last row.
     * @param showOverlay Whether or overlay should be shown.
     */
    def fireTableRowsInserted(firstRow: Int, lastRow: Int, showOverlay: Boolean) {
        overlay.foreach(_.showMessage(showOverlay && getRowCount == 0))

        super.fireTableRowsInserted(firstRow, lastRow)
    }

    /**
     * Gets selection key for given row.
     * Selection key is a value that uniquely identify selected item and
     * usually built from one or more columns values.
     *
     * @param actualRow Actual row index.
     * @return Unique selection key.
     */
    def selectionKeyAt(actualRow: Int): Any

    /**
     * Remember current selection.
     *
     * @return Unique selection keys for selected items
     */
    def rememberSelection(selKeyAt: (Int) => Any = selectionKeyAt): Set[Any] = {
        if (sortableTable == null)
            return Set.empty

        val selMdl = sortableTable.getSelectionModel

        (0 until getRowCount collect {
            case row if selMdl.isSelectedIndex(row) => selKeyAt(actualRowAt(row))
        }).toSet
    }

    /**
      * Gets selection keys for all rows.
      *
      * @return Collection of selection keys for all rows.
      */
    def selectAll(selKeyAt: (Int) => Any = selectionKeyAt): Seq[Any] = {
        0 until getRowCount map {
            row => selKeyAt(actualRowAt(row))
        }
    }

    /**
     * Restores selection.
     *
     * @param sel Unique selection keys.
     */
    def restoreSelection(sel: Set[Any]) {
        if (sortableTable != null) {
            val selMdl = sortableTable.getSelectionModel

            selMdl.setValueIsAdjusting(true)

            try {
                sortableTable.clearSelection()

                if (sel.size > 0)
                    for (row <- 0 until getRowCount)
                        if (sel.contains(selectionKeyAt(actualRowAt(row))))
                            selMdl.addSelectionInterval(row, row)
            }
            finally {
                selMdl.setValueIsAdjusting(false)
            }

            sortableTable.scrollRowToVisible(selMdl.getMinSelectionIndex)
        }
    }

    /**
     * Restores selection.
     *
     * @param sel Unique selection keys.
     * @return Indexes of selected rows.
     */
    def restoreSelectionIxs(sel: Set[Any]): Seq[Int] = {
        if (sortableTable == null)
            Seq.empty
        else {
            val selMdl = sortableTable.getSelectionModel

            selMdl.setValueIsAdjusting(true)

            try {
                sortableTable.clearSelection()

                val selCnt = sel.size

                if (selCnt > 0) {
                    val selIdxs = new mutable.ArrayBuffer[Int](selCnt)

                    for (row <- 0 until getRowCount)
                        if (sel.contains(selectionKeyAt(actualRowAt(row)))) {
                            selMdl.addSelectionInterval(row, row)
                            selIdxs += row
                        }

                    selIdxs.toSeq
                }
                else
                    Seq.empty
            }
            finally {
                selMdl.setValueIsAdjusting(false)
            }
        }
    }

    /**
     * Preserves selection during execution of `f` function.
     *
     * @param f Function during execution of which selection should be preserved.
     */
    def preserveSelection(f: => Unit) {
        compoundUpdate {
            val sel = rememberSelection()

            try {
                f
            }
            finally {
                restoreSelection(sel)
            }
        }
    }

    /**
     * Preserves selection during execution of function `f`.
     *
     * @param f Function during execution of which selection should be preserved.
     */
    def preserveSelection(f: () => Unit)(implicit d: DummyImplicit) {
        preserveSelection(f())
    }

    /**
     * Select row with provided key.
     *
     * @param sel Row selection key.
     * @param dfltRow Row selected in case if key not found.
     * @return `True` if row was selected.
     */
    def selectRow(sel: Any, dfltRow: Int = 0): Boolean = {
        restoreSelectionIxs(Set(sel)).headOption match {
            case Some(row) => sortableTable.scrollRowToVisible(row)
            case None if dfltRow >= 0 && dfltRow < sortableTable.getRowCount =>
                sortableTable.addRowSelectionInterval(dfltRow, dfltRow)
                sortableTable.scrollRowToVisible(dfltRow)
            case _ =>
        }

        sortableTable.getSelectedRowCount > 0
    }

    // Returns the remaining width to set in desired table column.
    def remainingColumnWidth(excludeCols: Int*) = {
        // Useful canvas width can be reduced by height of vertical scroll.
        val totalColumnWidth = VisorPreferences.DEFAULT_MIN_WIDTH - 25

        totalColumnWidth - (0 until getColumnCount).filterNot(excludeCols.contains).map(columnWidth).sum
    }

    @impl final def getValueAt(row: Int, col: Int): AnyRef = valueAt(row, col).asInstanceOf[Object]

    /**
     * Gets value to be displayed at the given row and column.
     *
     * Complex value types should implement proper `toString` method.
     *
     * @param row Row in model.
     * @param col Column in model.
     * @return Value to be rendered.
     */
    protected def valueAt(row: Int, col: Int): Any

    /**
     * @return Default sorting columns.
     */
    def sortColumns: Seq[Int] = Seq(0)
}

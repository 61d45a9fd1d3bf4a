package org.renvano.visor.gui.common.table

import javax.swing.event.TableModelEvent
import javax.swing.table.AbstractTableModel

import org.renvano.grid.util.scala.impl
import org.jetbrains.annotations.Nullable

import scala.collection.mutable.ArrayBuffer

/**
 * Implementation for `AbstractTableModel` with filtering support.
 * 
 * @param colsToFilter Columns to filter.
 */
abstract class VisorFilterableTableModel(private[this] val colsToFilter: Int = 1)
    extends AbstractTableModel with VisorTableModel {
    /** Current filter string. */
    protected var filterStr: String = _

    /** Pairs of unfiltered row index and substring positions for rows matching the filter. */
    private[this] var filterIdxs = Array.empty[(Int, Array[Int])]

    /** Substring positions returned when no filter is set. */
    private val FILTER_INDEXES_STUB: Array[Int] = Array.fill[Int](colsToFilter)(-1)

    /**
     * @return Row count for filtered data.
     */
    @impl def getRowCount(): Int = if (filtered) filterIdxs.length else unfilteredRowCount

    /**
     * Sets the filter to apply to the model.
     *
     * @param filter Filter string to set for rows shown in table.
     */
    def filter(@Nullable filter: String) {
        // Stored lowercased because filterRow also lowercases row text, which makes matching
        // case-insensitive.
        filterStr = if (filter == null) null else filter.toLowerCase

        notifyTableDataChanged()
        updated()
    }

    /**
     * Updates indexes of filtered data by filter string. Filter can change or underlying data can change.
     */
    protected def updateFilterIndexes() {
        // A whitespace-only filter counts as no filter, so every row stays visible.
        if (filterStr != null && filterStr.trim.isEmpty)
            filterStr = null

        if (filtered) {
            val buf = ArrayBuffer.empty[(Int, Array[Int])]

            for (i <- 0 until unfilteredRowCount) {
                val subIdxs = filterRow(i)

                // A row is kept if any column matched. For example, filter "ab" on text "xAbc"
                // gives Array(1).
                if (subIdxs.exists(_ != -1))
                    buf.append((i, subIdxs))
            }

            filterIdxs = buf.toArray
        }
        else
            // When unfiltered, row lookups bypass filterIdxs, so its contents are not needed.
            filterIdxs = Array.empty
    }

    /**
     * Called when the table structure was changed.
     *
     * @param e Table model event.
     */
    override def fireTableChanged(e: TableModelEvent) {
        // Rebuilt first so the sort model and listeners see the current filtered row count.
        updateFilterIndexes()

        if (sortableTable != null) {
            sortableTable.getModel match {
                case sortableModel: VisorSortableTableModel ⇒ sortableModel.updateIndexes()

                case _ ⇒ // Doing-nothing.
            }
        }

        super.fireTableChanged(e)
    }

    /**
     * Filter table model row by current filter.
     * 
     * @param row Row to filter.
     * @return List of start filtering index.
     */
    protected def filterRow(row: Int): Array[Int] = {
        if (filterStr == null)
            // With no filter, every row matches at position 0.
            Array(0)
        else {
            val text = textToFilter(row).toLowerCase

            Array(text.indexOf(filterStr))
        }
    }

    /**
     * Gets string to filter for specified row. All column will be filtered with same string.
     * 
     * @param row Row index to get string for.
     * @return String to filter.
     */
    protected def textToFilter(row: Int): String

    /**
     * Gets row count of unfiltered data.
     * 
     * @return Row count of unfiltered data.
     */
    def unfilteredRowCount: Int

    /**
     * Gets column value for table specified by row and column indexes without filtering.
     *
     * @param row Row index in table.
     * @param col Column index in table.
     * @return Value to be displayed.
     */
    def unfilteredValueAt(row: Int, col: Int): Any

    /**
     * Gets column value for table specified by row and column indexes with filtering.
     *
     * @param row Row index in table.
     * @param col Column index in table.
     * @return Value to be displayed.
     */
    @impl def valueAt(row: Int, col: Int): Any = {
        // A filtered row index must be below filterIdxs.length and is mapped back to its
        // unfiltered row.
        unfilteredValueAt(if (filtered) filterIdxs(row)._1 else row, col)
    }

    /**
     * Gets row index in unfiltered data for specified table row.
     *
     * @param row Row index in table.
     * @return Row index in unfiltered data.
     */
    override protected def actualRowAt(row: Int): Int = {
        // The view row is first resolved through sorting, then through the filter indexes.
        // sortableTable must be set.
        val actualRow = sortableTable.getActualRowAt(row)

        if (filtered) filterIdxs(actualRow)._1 else actualRow
    }

    /**
     * @return `True` if filtered.
     */
    def filtered = filterStr != null

    /**
     * @return Filter string length.
     */
    def filterLen: Int = if (filterStr == null) -1 else filterStr.length

    /**
     * String to filter data or null.
     *
     * @return Filter string.
     */
    def filterText = filterStr

    /**
     * Returns array containing position of filter's substring in cell value.
     *
     * @param row Row in table.
     * @return Position of filter's substring.
     */
    def subStringIndex(row: Int): Array[Int] = {
        // With no filter, every column reports -1, meaning no highlighted substring.
        if (filterStr == null) FILTER_INDEXES_STUB else filterIdxs(sortableTable.getActualRowAt(row))._2
    }
}

/*
 * Filters an underlying row set by case-insensitive substring match and shows only the matching
 * rows. Subclasses supply the raw rows and their text. Each fired table event rebuilds
 * rawFltIndexes, which maps every visible position to an unfiltered row plus its match offsets.
 * Value lookups and sorted-row lookups translate through that array.
 */
package org.renvano.visor.gui.common.table

import org.renvano.grid.util.scala.impl

import javax.swing.event.TableModelEvent
import javax.swing.table.AbstractTableModel
import org.jetbrains.annotations.Nullable
import scala.collection.mutable

/**
 * Filterable table model.
 *
 * @param columnsToFilter Number of columns to filter, starting with first.
 */
abstract class VisorFilterableTableModel(columnsToFilter: Int = 1) extends AbstractTableModel
    with VisorTableModel with VisorDynamicTableModel {
    /** Filter string. */
    protected var filterString: String = null

    /** Filtered row indexes. */
    private[this] var rawFltIndexes = Array.empty[(Int, Array[Int])]

    /**
     * Gets number of rows shown in the table currently.
     *
     * @return Current number of rows in this model.
     */
    @impl def getRowCount(): Int =
        if (filtered) rawFltIndexes.length else unfilteredRowCount

    /**
     * Applies the specified filter to this table model.
     *
     * @param filter Filter string to be applied.
     */
    def filter(@Nullable filter: String) {
        // Lowercasing here pairs with lowercasing the row text in filterRow, which makes matching
        // case-insensitive. The index itself is rebuilt only when fireTableChanged runs.
        filterString = if (filter == null) null else filter.toLowerCase

        // Selection state is read before the data-change notification, and the listener gets
        // updated(true) only if nothing was selected beforehand.
        val isSelWasEmpty = sortableTable.getSelectionModel.isSelectionEmpty

        notifyTableDataChanged()

        if (isSelWasEmpty && dynamicListener != null)
            dynamicListener.updated(true)
    }

    /**
     * Updates filter index.
     */
    protected def updateFilterIndexes() {
        // A blank or whitespace-only query is reset to null, so filter("  ") behaves like no
        // filter once the index is rebuilt.
        if (filterString != null && filterString.trim.isEmpty)
            filterString = null

        if (filtered) {
            val buf = mutable.ArrayBuffer.empty[(Int, Array[Int])]

            for (rowIdx <- 0 until unfilteredRowCount) {
                val subIdxs = filterRow(rowIdx)

                // A row is kept when any offset is not -1. For query "et" and rows Alpha and beta,
                // only beta is kept, as (1, [1]), so getValueAt(0, c) then reads
                // unfilteredValueAt(1, c).
                if (subIdxs.exists(_ != -1)) {
                    buf.append((rowIdx, subIdxs))
                }
            }

            rawFltIndexes = buf.toArray
        }
        else
            rawFltIndexes = Array.empty[(Int, Array[Int])]
    }

    /**
     * Rebuilding the index before super notifies listeners means they see getRowCount and
     * getValueAt consistent with the current filter and rows.
     */
    override def fireTableChanged(e: TableModelEvent) {
        updateFilterIndexes()

        super.fireTableChanged(e)
    }

    /**
     * Applies filter to the one row.
     *
     * @param row Row index.
     * @return Array with filter results.
     */
    protected def filterRow(row: Int): Array[Int] = {
        if (filterString == null)
            Array(0)
        else
            Array(textToFilter(row).toLowerCase.indexOf(filterString))
    }

    /**
     * Override this method to filter table by custom criteria.
     *
     * @param row Row index to convert to string.
     * @return String which will be used in check if table row satisfy filter condition.
     */
    protected def textToFilter(row: Int): String

    /**
     * Gets unfiltered number of rows in this model.
     *
     * @return Unfiltered number of rows in this model.
     */
    def unfilteredRowCount: Int

    /**
     * Gets unfiltered value at specified position.
     *
     * @param row Index of row.
     * @param col Index of column.
     * @return Value at specified position.
     */
    def unfilteredValueAt(row: Int, col: Int): Any

    @impl def getValueAt(row: Int, col: Int): AnyRef = {
        val rowS = if (filtered) rawFltIndexes(row)._1 else row

        unfilteredValueAt(rowS, col).asInstanceOf[AnyRef]
    }

    /**
     * Gets row position after applying both sorting and filtering.
     *
     * @param row Row index to convert.
     * @return Actual row position.
     */
    override protected def actualRowAt(row: Int): Int = {
        // Sorting is undone first, then the filtered position is mapped to the unfiltered row
        // index.
        val rowS = sortableTable.getActualRowAt(row)

        if (filtered) rawFltIndexes(rowS)._1 else rowS
    }

    /**
     * @return `True` if table is currently filtered.
     */
    def filtered: Boolean = filterString != null

    /**
     * @return Length of filter substring.
     */
    def filterLen: Int = {
        // Returns -1 when no filter is set; the query "ab" gives 2.
        if (filterString == null) -1 else filterString.length
    }

    /**
     * @return Filter text.
     */
    def filterText: String = filterString

    /**
     * Gets indexes into row text, i.e. row label.
     *
     * @param row Row index.
     * @return Array of indexes for each word in row value.
     */
    def subStringIndex(row: Int): Array[Int] = {
        // Without a filter, every filtered column reports -1, meaning no match. Otherwise the
        // match offsets stored for the sorted row's entry are returned.
        if (filterString == null) Array.fill(columnsToFilter)(-1) else rawFltIndexes(sortableTable.getActualRowAt(row))._2
    }
}

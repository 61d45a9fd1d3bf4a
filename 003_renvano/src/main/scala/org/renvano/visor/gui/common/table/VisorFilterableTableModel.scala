package org.renvano.visor.gui.common.table

import javax.swing.event.TableModelEvent

import org.renvano.grid.util.scala.impl

import scala.collection._
import javax.swing.table._

import org.jetbrains.annotations.Nullable

/**
 * Abstract Visor table model that supports filtering of string values.
 *
 * @param columnsToFilter Number of columns to filter.
 */
abstract class VisorFilterableTableModel(columnsToFilter: Int = 1) extends AbstractTableModel with VisorTableModel {
    /** Current filter string. */
    protected var filterString: String = null

    /** Filtered indexes. */
    private[this] var rawFltIndexes: Array[(Int, Array[Int])] = Array.empty[(Int, Array[Int])]

    /**
     * @return Number of currently visible rows in the table.
     */
    @impl def getRowCount = if (filtered) rawFltIndexes.length else unfilteredRowCount

    /**
     * Apply filter to table model.
     *
     * @param filter New filter.
     */
    def filter(@Nullable filter: String) {
        filterString = if (filter == null) null else filter.toLowerCase

        notifyTableDataChanged()

        updated()
    }

    /**
     * Updates filter cache.
     */
    protected def updateFilterIndexes() {
        // A whitespace-only filter counts as no filter, so the table shows all unfiltered rows.
        if (filterString != null && filterString.trim.isEmpty)
            filterString = null

        if (filtered) {
            val buf = mutable.ArrayBuffer.empty[(Int, Array[Int])]

            for (i <- 0 until unfilteredRowCount) {
                val subIdxs = filterRow(i)

                // The value -1 means no match in that column. A row is kept if any column matches.
                if (subIdxs.exists(_ != -1))
                    buf.append((i, subIdxs))
            }

            rawFltIndexes = buf.toArray
        }
        else
            rawFltIndexes = Array.empty[(Int, Array[Int])]
    }

    /**
     * @param e Fires table data changed event.
     */
    override def fireTableChanged(e: TableModelEvent) {
        // Rebuilds the filter cache before listeners are notified, so getRowCount and valueAt
        // already reflect the current filter when they handle the event. Every fired event rescans
        // all unfiltered rows.
        updateFilterIndexes()

        super.fireTableChanged(e)
    }

    /**
     * Check row for match to filter and return index of match in text to filter.
     *
     * @param row Row index to check.
     * @return Index of match in string to filter.
     */
    protected def filterRow(row: Int): Array[Int] = {
        if (filterString == null)
            Array(0)
        else
            // Both sides are lower-cased, so matching ignores case. For example, text "GridNode"
            // with filter "node" gives 4.
            Array(textToFilter(row).toLowerCase.indexOf(filterString))
    }

    /**
     * @param row Row index in unfiltered data.
     * @return Text to use in filtration.
     */
    protected def textToFilter(row: Int): String

    /**
     * Total number of rows in unfiltered data.
     */
    def unfilteredRowCount: Int

    /**
     * Value to display at specified position in unfiltered data.
     *
     * @param row Row index.
     * @param col Column index.
     */
    def unfilteredValueAt(row: Int, col: Int): Any

    /**
     * Value to display at specified position (possibly filtered).
     *
     * @param row Row index.
     * @param col Column index.
     */
    @impl def valueAt(row: Int, col: Int): Any =
        // When filtered, row is a position in the filtered list, not in the unfiltered data.
        unfilteredValueAt(if (filtered) rawFltIndexes(row)._1 else row, col)

    /**
     * Get actual row index.
     *
     * @param row Row index.
     * @return Actual row index.
     */
    override protected def actualRowAt(row: Int) = {
        val rowS = sortableTable.getActualRowAt(row)

        if (filtered)
            // The sorted position indexes the filtered list, whose first element is the row in
            // unfiltered data.
            rawFltIndexes(rowS)._1
        else
            rowS
    }

    /**
     * @return `True` if this table is currently filtered.
     */
    def filtered: Boolean = {
        filterString != null
    }

    /**
     * @return Length of filter or `-1` if not filtered.
     */
    def filterLen: Int = if (filterString == null) -1 else filterString.length

    /**
     * @return Filter text or `null` if not filtered.
     */
    def filterText: String = filterString

    /**
     * Returns sub-string index in unfiltered row with given index.
     *
     * @param row Row index.
     */
    def subStringIndex(row: Int): Array[Int] = {
        if (filterString == null) {
            // One -1 per filtered column means there is no match in any column.
            Array.fill(columnsToFilter)(-1)
        } else {
            rawFltIndexes(sortableTable.getActualRowAt(row))._2
        }
    }
}

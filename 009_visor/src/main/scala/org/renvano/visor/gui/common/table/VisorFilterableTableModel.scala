/*
 * Exposes the rows of an unfiltered data source as a Swing table model, keeping only rows whose
 * text contains a lowercase filter substring. Every fireTableChanged event rebuilds rawFltIndexes
 * by running filterRow over all unfiltered rows, so getRowCount and getValueAt map a model row to
 * its raw row through that array while a filter is set. Subclasses supply unfilteredRowCount,
 * unfilteredValueAt and textToFilter. sortableTable must be set before filter, actualRowAt or
 * subStringIndex are called, because they resolve sorted positions through it. The optional
 * overlay is told to show its message when a change leaves zero rows.
 */
package org.renvano.visor.gui.common.table

import javax.swing.event.TableModelEvent
import javax.swing.table.AbstractTableModel

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.VisorOverlayBusyMessage
import org.jetbrains.annotations.Nullable

import scala.collection.mutable.ArrayBuffer

/**
  * Filterable table model.
  */
abstract class VisorFilterableTableModel(
    private[this] val columnsToFilter: Int = 1) // Columns, by which filtering is performed (used in `subStringIndex` method)
    extends AbstractTableModel with VisorTableModel with VisorSortableTableModel with VisorDynamicTableModel {
    /** Mandatory overlay message. */
    @volatile var overlay: Option[VisorOverlayBusyMessage[_]] = None

    /** Current filter string. */
    protected[this] var filterString: String = null

    /**
      * List of raw (unfiltered) indexes and substring indexes for filtered rows. Calculated and saved,
      * when filter was successfully applied.
      */
    private[this] var rawFltIndexes = Array.empty[(Int, Array[Int])]

    /** {@inheritDoc} */
    @impl def getRowCount(): Int = if (filtered) rawFltIndexes.length else unfilteredRowCount

    /**
      * Sets table filtering substring.
      * Use `null` to disable filtering
      *
      * @param filter Filter to use.
      */
    def filter(@Nullable filter: String) {
        // Lowercasing here and in filterRow makes matching case-insensitive, so filter "ABC"
        // matches text "xabcx" at index 1.
        this.filterString = if (filter == null) null else filter.toLowerCase

        // Selection state is captured before the data-change event fires.
        val isSelWasEmpty = sortableTable.getSelectionModel.isSelectionEmpty

        // This reaches fireTableChanged, which recomputes rawFltIndexes, and then shows the
        // overlay if no row passes.
        fireTableDataChanged(true)

        // The listener is told of a change only when nothing was selected before filtering.
        if(isSelWasEmpty && dynamicListener != null)
            dynamicListener.updated(true)
    }

    /**
      * Calculates the list of filtered indexes, when necessary.
      * Empty filter gets reduces to `null`
      */
    protected def updateFilterIndexes() {
        // A blank or whitespace-only filter such as "  " becomes null, so filtered turns false and
        // every row shows.
        if (filterString != null && filterString.trim.isEmpty)
            filterString = null

        if (filtered) {
            val buf = new ArrayBuffer[(Int, Array[Int])]

            // Every raw row is scanned, so each table event costs work proportional to
            // unfilteredRowCount.
            for (i <- 0 until unfilteredRowCount) {
                val subIdxs = filterRow(i)

                // Save row if any column to show.
                if (subIdxs.exists(_ != -1))
                    buf.append((i, subIdxs))
            }

            // For raw texts "alpha", "beta" and "gamma" with filter "mm", only (2, Array(2)) is
            // kept, so model row 0 maps to raw row 2.
            rawFltIndexes = buf.toArray
        }
        else
            // With no filter the array is emptied and getRowCount falls back to
            // unfilteredRowCount.
            rawFltIndexes = Array.empty[(Int, Array[Int])]
    }

    /** Notify table: data changed and next rendering of table should show overlay message. */
    def fireTableDataChanged(showOverlay: Boolean) {
        // The base call reaches the overridden fireTableChanged, so the row count checked below
        // already reflects the new filter.
        fireTableDataChanged()

        overlay.foreach(_.showMessage(showOverlay && getRowCount == 0))
    }

    /**
      * Notify table: rows inserted and next rendering of table should show overlay message.
      *
      * @param firstRow First row in range.
      * @param lastRow Last row in range.
      * @param showOverlay Whether overlay should be shown.
      */
    def fireTableRowsInserted(firstRow: Int, lastRow: Int, showOverlay: Boolean) {
        // Here the overlay is updated before the event, so while filtered, getRowCount still uses
        // indexes from the previous rebuild.
        overlay.foreach(_.showMessage(showOverlay && getRowCount == 0))

        fireTableRowsInserted(firstRow, lastRow)
    }

    /** {@inheritDoc} */
    override def fireTableChanged(e: TableModelEvent) {
        // Rebuilding before notifying listeners means that listeners reacting to the event read
        // indexes that match the current data.
        updateFilterIndexes()

        super.fireTableChanged(e)
    }

    /**
      * Analyzes the row against filter and returns array of indexes, corresponding to start of fragment,
      * matching the filter.
      * If row should not match filter, all indexes in array are -1.
      * If filter is inactive, it returns `Array(0)` for every element (i.e., matching the beginning
      * of first word in row)
      *
      * @param row Row to filter.
      * @return Matching indexes
      */
    protected def filterRow(row: Int): Array[Int] = {
        // Default filter uses unique substring
        if (filterString == null)
            // With no filter every row is kept, because 0 is not -1.
            Array(0)
        else
            // The default checks one column: indexOf yields -1 when the filter is absent, which
            // drops the row.
            Array(textToFilter(row).toLowerCase.indexOf(filterString))
    }

    /**
      * Extract the text to be used for default filtering.
      *
      * @param row Row number to get text.
      * @return Text to use in filter.
      */
    protected def textToFilter(row: Int): String

    /**
      * Actually, there may be not so many rows in model, as getRowCount() returns.
      * Some rows could be filtered out by user criteria.
      *
      * @return Initial row count in table model (don't depend on filter).
      */
    def unfilteredRowCount: Int

    /**
      * Value at the given cell of the unfiltered data.
      *
      * @param row Row number.
      * @param col Column number.
      * @return  Value at given cell.
      */
    def unfilteredValueAt(row: Int, col: Int): Any

    /** {@inheritDoc} */
    @impl def getValueAt(row: Int, col: Int): AnyRef =
        // While filtered, the model row is mapped through rawFltIndexes; for an entry (2, ...) at
        // position 0, model row 0 reads raw row 2.
        unfilteredValueAt(if (filtered) rawFltIndexes(row)._1 else row, col).asInstanceOf[AnyRef]

    /**
      * Resolves row index to actual row in dataModel.
      * Calculates filters and takes into account sorting.
      *
      * @param row Row index in table model.
      * @return row in data model, corresponding to `row`.
      * @see `subStringIndex()`
      */
    protected def actualRowAt(row: Int): Int = {
        // The position is converted through the sorted table first and only then through the
        // filter indexes to reach the raw row.
        val rowS = sortableTable.getActualRowAt(row)

        if (filtered) rawFltIndexes(rowS)._1 else rowS
    }

    /**
      * @return true if model is filtered
      */
    def filtered: Boolean = filterString != null

    /**
      * @return current filter length
      */
    def filterLen: Int = if (filterString == null) -1 else filterString.length

    /**
      * @return Current filter string.
      *
      */
    def filterText: String = filterString

    /**
      * Substring indexes of filter matches for highlighting by renderer.
      *
      * @param row Row index in table model.
      * @return Matching indexes, or `-1` for every filtered column if filter is inactive.
      * @see `filterRow()`
      */
    def subStringIndex(row: Int): Array[Int] = {
        if (filterString == null)
            // Without a filter, one -1 per filtered column is returned, which means nothing to
            // highlight; columnsToFilter defaults to 1.
            Array.fill(columnsToFilter)(-1)
        else
            // The offsets are the ones filterRow produced for the sorted model row during the last
            // rebuild.
            rawFltIndexes(sortableTable.getActualRowAt(row))._2
    }
}

/*
 * Presents every GGFS instance known to the GUI model as an eleven-column sortable, filterable
 * table of capacity, usage and file counts. On construction it loads the rows once, then reloads
 * them whenever the model publishes an update from the TOP source. Each reload also opens a
 * file-system connection for any instance that exposes a TCP endpoint. A preference listener swaps
 * the renderer of the Free column when its setting changes. cleanup() must be called when the
 * table is discarded so that neither registration keeps calling back.
 */
package org.renvano.visor.gui.tabs.ggfs

import javax.swing.table.TableCellRenderer
import org.renvano.grid.util.scala.impl
import org.renvano.visor.fs.ggfs.VisorGgfsFileSystem
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.model.{VisorGgfs, VisorGuiModel, VisorUpdateSource}
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.gui.VisorGuiUtils._

/**
 * Model for GGFS table.
 */
class VisorGgfsTableModel extends VisorFilterableTableModel with VisorTableModelUpdateNotification {
    /**
     * Replaced as a whole on each refresh, never edited in place; it is indexed by unfiltered row
     * position.
     */
    private[this] var rows: Seq[VisorGgfs] = Seq.empty[VisorGgfs]

    private[this] def updateModel() {
        val newRows = VisorGuiModel.cindy.allGgfs

        // Connect to GGFS instances that have TCP endpoint.
        for (ggfs <- newRows if ggfs.tcpEndpoint.isDefined)
            // Runs on every update, even when the table itself is not refreshed.
            VisorGgfsFileSystem.connect(ggfs)

        // Refresh table only if there is something to show or to clear.
        if (rows.nonEmpty || newRows.nonEmpty) {
            // The order matters: the before-change notice comes first, then the new rows, the
            // dynamic listener's updating call, the data-changed event, updated(true), and the
            // after-change notice last. The rows are swapped on the event thread, so the table
            // never reads them before it is told of them.
            eventQueue {
                fireBeforeModelChanged()

                rows = newRows

                if (dynamicListener != null)
                    dynamicListener.updating()

                fireTableDataChanged()

                if (dynamicListener != null)
                    dynamicListener.updated(true)

                fireAfterModelChanged()
            }
        }
    }

    // Listen for renderer preference changes.
    VisorPreferences.register(this, Set("renderers.ggfs.free"), (pref: String) => {
        // Only the free-space key maps to a column, index 5 ("Free"); any other key yields -1,
        // which the check below ignores.
        val col = pref match {
            case "renderers.ggfs.free" => 5
            case _ => -1
        }

        if (col > 0)
            // GGFS free column renderer.
            sortableTable.getColumnModel.getColumn(sortableTable.convertColumnIndexToView(col)).setCellRenderer(cellRenderer(col))
    })

    // Loads the first snapshot before subscribing, so the table is filled even before the first
    // model update arrives.
    updateModel()

    VisorGuiModel.cindy.register(this, VisorUpdateSource.TOP, _ => updateModel())

    /** Cleanup by removing the registered handlers. */
    def cleanup() {
        // Unregisters both the model handler and the preference handler that the constructor
        // added.
        VisorGuiModel.cindy.unregister(this)
        VisorPreferences.unregister(this)
    }

    // Table columns definition.
    @impl def getColumnCount(): Int = 11

    override def getColumnName(col: Int): String = {
        // Indices outside 0 to 10 match no case and throw a MatchError; getToolTipText,
        // unfilteredValueAt and cellRenderer behave the same way.
        col match {
            case 0 => "Name"
            case 1 => "Mode"
            case 2 => "Total"
            case 3 => "Used"
            case 4 => "Used, %"
            case 5 => "Free"
            case 6 => "Free, %"
            case 7 => "Directories"
            case 8 => "Files"
            case 9 => "Files open for read"
            case 10 => "Files open for write"
        }
    }

    @impl def isColumnDraggable(col: Int): Boolean = true

    @impl def isColumnSortable(col: Int): Boolean = true

    @impl def getToolTipText(col: Int): String =
        col match {
            case 0 => "<html>GGFS <b>Name</b>" + SORT_TOOLTIP
            case 1 => "<html>GGFS Work <b>Mode</b>" + SORT_TOOLTIP
            case 2 => "<html>GGFS <b>Total Capacity</b>" + SORT_TOOLTIP
            case 3 => "<html>GGFS <b>Current Used Space</b>" + SORT_TOOLTIP
            case 4 => "<html>GGFS <b>Current Used Space, %</b>" + SORT_TOOLTIP
            case 5 => "<html>GGFS <b>Current Free Space</b>" + SORT_TOOLTIP
            case 6 => "<html>GGFS <b>Current Free Space, %</b>" + SORT_TOOLTIP
            case 7 => "<html>GGFS <b>Current Number Of Directories</b>" + SORT_TOOLTIP
            case 8 => "<html>GGFS <b>Current Number Of Files</b>" + SORT_TOOLTIP
            case 9 => "<html>GGFS <b>Current Number Of Files Opened For Read</b>" + SORT_TOOLTIP
            case 10 => "<html>GGFS <b>Current Number Of Files Opened For Write</b>" + SORT_TOOLTIP
        }

    /**
     * @param col Column index in model.
     * @return Column preferred width.
     */
    override def columnWidth(col: Int): Int = 0

    /**
     * Filtering matches on the GGFS name only.
     */
    @impl protected def textToFilter(row: Int) = rows(row).name

    @impl
    def unfilteredRowCount: Int = rows.size

    @impl def removeListeners() {
        // No-op.
    }

    @impl
    def unfilteredValueAt(row: Int, col: Int): Any = {
        // The index here is the unfiltered one; getRowModel converts a view index with actualRowAt
        // before reading rows.
        val g = rows(row)

        val m = g.metrics

        val total = m.totalSpaceSize
        val used = m.usedSpaceSize
        // For example, total 200 and used 50 give usedPr 25.0 and freePr 75.0. A total of 0 gives
        // -1 for both, which marks the percentage as unknown instead of dividing by zero.
        val usedPr = if (total > 0) used * 100d / total else -1d
        val freePr = if (usedPr < 0) -1d else 100 - usedPr

        col match {
            case 0 => g.name
            case 1 => g.mode
            case 2 => total
            case 3 => used
            case 4 => usedPr
            // Free space is read straight from the metrics, not computed as total minus used.
            case 5 => m.freeSpaceSize
            case 6 => freePr
            case 7 => m.directoriesCount
            case 8 => m.filesCount
            case 9 => m.filesOpenedForRead
            case 10 => m.filesOpenedForWrite
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        val colName = getColumnName(col)

        col match {
            // The renderer is given the start of the filter match in the row's name and the filter
            // length, so the matched text can be highlighted.
            case 0 => new VisorTextRenderer(subStringIndex = row => (subStringIndex(row)(0), filterLen))

            case 1 => new VisorGgfsModeRenderer()
            case 2 => VisorMemoryRenderer("<html><b>Total Capacity</b> => %s</html>", low = 4, trim = false)
            case 3 => VisorMemoryRenderer("<html><b>Used Space</b> => %s</html>", low = 4, trim = false)
            // The doubled %% is printed as a literal percent sign, leaving %s as the only
            // placeholder for the value.
            case 4 => VisorNumberCellRenderer(colName, "<html><b>Used Space, %%</b> => %s</html>", VisorNumberCellRendererMode.PERCENT_POSITIVE)
            case 5 => VisorMemoryRenderer("<html><b>Free Space</b> => %s</html>", low = 4, trim = false)
            case 6 => VisorNumberCellRenderer(colName, "<html><b>Free Space, %%</b> => %s</html>", VisorNumberCellRendererMode.PERCENT_POSITIVE)
            case 7 => VisorNumberCellRenderer(colName, "<html><b>Number Of Directories</b> => %s</html>")
            case 8 => VisorNumberCellRenderer(colName, "<html><b>Number Of Files</b> => %s</html>")
            case 9 => VisorNumberCellRenderer(colName, "<html><b>Number Of Files Opened For Read</b> => %s</html>")
            case 10 => VisorNumberCellRenderer(colName, "<html><b>Number Of Files Opened For Write</b> => %s</html>")
        }
    }

    /**
     * Returns row model.
     *
     * @param row Row index.
     * @return Row model.
     */
    def getRowModel(row: Int): VisorGgfs = rows(actualRowAt(row))
}

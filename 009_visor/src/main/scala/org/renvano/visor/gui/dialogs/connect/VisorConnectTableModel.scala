/*
 * Backs the connect dialog's table of configuration file paths, each paired with a last-modified
 * value. setCfgPaths replaces the full list and rebuilds a second list without "(?)"-prefixed
 * entries. The showQPaths flag picks which list supplies the row count, cell values and filter
 * text, so all three always read the same list. Column 0 shows the timestamp and column 1 the
 * path.
 */
package org.renvano.visor.gui.dialogs.connect

import javax.swing.table.TableCellRenderer

import org.renvano.visor.gui.common.renderers.VisorTextCellRenderer
import org.renvano.visor.gui.common.renderers.VisorTimeStampCellRenderer
import org.renvano.visor.gui.common.table.VisorFilterableTableModel
import org.renvano.grid.util.scala.impl

/**
  * Model for connection dialog.
  */
class VisorConnectTableModel extends VisorFilterableTableModel {
    /** Flag to filter questionable paths in table. */
    private var showQPaths: Boolean = false

    /** Full file paths list - contains all paths for config files. */
    private var allPaths = List.empty[(String, AnyRef)] // FilePath->LastModified

    /** Filtered file paths list - contains only not questionable paths for config files. */
    private var clearPaths = List.empty[(String, AnyRef)] // FilePath->LastModified

    /** Sets configuration files paths. */
    def setCfgPaths(cfgPaths: List[(String, AnyRef)]) {
        // Replaces the previous list, so repeated calls do not accumulate entries.
        allPaths = cfgPaths

        // Questionable paths are marked with "(?)" prefix.
        clearPaths = allPaths.filterNot(_._1.startsWith("(?)"))

        fireTableDataChanged()
    }

    @impl def isColumnSortable(col: Int): Boolean = true

    @impl def isColumnDraggable(col: Int): Boolean = false

    @impl def getColumnCount(): Int = 2

    /**
     * With three paths, one prefixed "(?)", this gives 3 when the flag is set and 2 otherwise.
     */
    @impl def unfilteredRowCount = if (showQPaths) allPaths.size else clearPaths.size

    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        col match {
            // Column 0 reads the tuple's second element and column 1 its first; any other column
            // index throws a MatchError.
            case 0 => if (showQPaths) allPaths(row)._2 else clearPaths(row)._2
            case 1 => if (showQPaths) allPaths(row)._1 else clearPaths(row)._1
        }
    }

    @impl def getToolTipText(col: Int): String = {
        col match {
            case 0 => "<html><b>Time of Last Modification</b>" + SORT_TOOLTIP
            case 1 => "<html><b>Path to Configuration File</b>" + SORT_TOOLTIP
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 =>
                new VisorTimeStampCellRenderer("<b>Last Modification</b> &#10159; ")

            case 1 =>
                // The highlight pairs the first value subStringIndex returns for the row with the
                // filter length.
                new VisorTextCellRenderer(align = 2, isStyled = false,
                    highlight = row => (subStringIndex(row)(0), filterLen))
        }
    }

    /**
     * Filtering reads the same list as the displayed rows, so filter matches line up with visible
     * row indexes.
     */
    @impl protected def textToFilter(row: Int): String = if (showQPaths) allPaths(row)._1 else clearPaths(row)._1

    @impl def removeListeners() {
        // No-op.
    }

    override def getColumnName(col: Int) = {
        col match {
            case 0 => "Last Modified"
            case 1 => "Path"
        }
    }

    override def columnWidth(col: Int): Int = {
        col match {
            case 0 => 125
            case 1 => -500
        }
    }

    /**
     * Sets `show questionable paths` flag.
     */
    private[connect] def setShowQuestionablePaths(showQPaths: Boolean) {
        this.showQPaths = showQPaths

        // Toggling the flag swaps the underlying list, so filter indexes must be rebuilt before
        // listeners re-read the table.
        updateFilterIndexes()

        fireTableDataChanged()
    }

    /**
     * Find index in filtered columns with unfiltered index for this path.
     */
    private[connect] def findClearPathIndex(path: String) = clearPaths.indexWhere(_._1 == path)
}

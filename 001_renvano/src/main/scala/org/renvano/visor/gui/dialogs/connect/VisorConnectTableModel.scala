/*
 * Table model for the connect dialog, listing configuration paths in two columns: last
 * modification time and path. setCfgPaths appends to allPaths and rebuilds clearPaths, which
 * leaves out entries whose path starts with "(?)". The private paths accessor picks one of the two
 * lists by the showQPaths flag. Every row accessor reads through it: cell values, filter text and
 * selection key. Switching the flag through setShowQuestionablePaths keeps the user's selection
 * across the data change.
 */
package org.renvano.visor.gui.dialogs.connect

import org.renvano.grid.util.scala.impl
import javax.swing.table.TableCellRenderer
import org.renvano.visor.gui.common.renderers.{VisorTimeStampCellRenderer, VisorTextCellRenderer}
import org.renvano.visor.gui.common.table.VisorFilterableTableModel

/**
 * Connect dialog table model.
 */
class VisorConnectTableModel extends VisorFilterableTableModel {
    /**
     * Starts false, so questionable paths stay hidden until setShowQuestionablePaths(true) is
     * called.
     */
    private[this] var showQPaths = false

    /* All cfg paths. */
    private[this] var allPaths = List.empty[(String, AnyRef)]

    /* Cfg paths where questionable cfg paths are filtered. */
    private[this] var clearPaths = List.empty[(String, AnyRef)]

    /**
     * Adds cfg paths.
     *
     * @param cfgPaths Cfg paths to add.
     */
    def setCfgPaths(cfgPaths: List[(String, AnyRef)]) {
        // Appends rather than replaces, so passing the same list twice shows each path twice.
        allPaths ++= cfgPaths

        // Rebuilt from the whole accumulated list on every call, so an entry such as "(?) /a.xml"
        // stays in allPaths but never reaches clearPaths.
        clearPaths = allPaths.filterNot(_._1.startsWith("(?)"))

        notifyTableDataChanged()
    }

    /**
     * Tests whether a column can be dragged.
     *
     * @param col Column index.
     */
    override def isColumnDraggable(col: Int) = false

    @impl def getColumnCount() = 2

    /**
     * @return Actual number of rows in table.
     */
    @impl def unfilteredRowCount = paths.size

    /**
     * Column 0 returns the second tuple element (the timestamp) and column 1 the path string. Any
     * other column index throws a MatchError.
     */
    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        col match {
            case 0 => paths(row)._2
            case 1 => paths(row)._1
        }
    }

    @impl def getToolTipText(col: Int) =
        col match {
            case 0 => "<html><b>Time of Last Modification</b>" + SORT_TOOLTIP
            case 1 => "<html><b>Path to Configuration File</b>" + SORT_TOOLTIP
        }

    /**
     * Get cell renderer for given column.
     *
     * @param col Column index in model.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorTimeStampCellRenderer("<b>Last Modification</b> &#10159; ")
            // Path column.
            case 1 => new VisorTextCellRenderer(
                2,
                cutRight = false,
                // Highlights the part of the path matching the filter.
                highlight = row => (subStringIndex(row)(0), filterLen)
            )
        }
    }

    /**
     * The filter matches against the path string only, never the timestamp.
     */
    @impl protected def textToFilter(row: Int): String = paths(row)._1

    /**
     * @param col Column index in model.
     * @return Column title.
     */
    override def getColumnName(col: Int) = {
        col match {
            case 0 => "Last Modified"
            case 1 => "Path"
        }
    }

    /**
     * Gets column width.
     *
     * @param col Column index.
     */
    override def columnWidth(col: Int) =
        col match {
            case 0 => 125
            case 1 => 500
        }

    /**
     * @param actualRow Actual row in table.
     */
    @impl def selectionKeyAt(actualRow: Int): Any = paths(actualRow)._1

    /**
     * @return Cfg paths depending on showQuestionable flag.
     */
    private[this] def paths = {
        // Both lists share the same row indexing, so a row index is only meaningful for the flag
        // value it was computed under.
        if (showQPaths)
            allPaths
        else
            clearPaths
    }
    
    /**
     * @param showQPaths `True` to show questionable cfg paths.
     */
    private[connect] def setShowQuestionablePaths(showQPaths: Boolean) {
        // The selection is saved before the flag changes and restored after
        // notifyTableDataChanged, because row indices shift when questionable rows appear or
        // disappear.
        val sel = rememberSelection()

        this.showQPaths = showQPaths

        notifyTableDataChanged()

        restoreSelection(sel)
    }
}

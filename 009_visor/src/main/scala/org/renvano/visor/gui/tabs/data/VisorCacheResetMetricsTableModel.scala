/*
 * Builds a three-column table with one row per node and drives the metrics reset for the given
 * caches on every node. start hands one background task to U.spawn, which resets the nodes one
 * after another and counts each outcome. Row updates go through U.eventQueue and then fire a table
 * change, which the dialog's listener uses to refresh its Succeeded and Failed labels from okCount
 * and errCount. Call start once only: a second call would reset the nodes again and double the
 * counts.
 */
package org.renvano.visor.gui.tabs.data

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.gui.log.VisorLogFormatter._
import org.renvano.visor.gui.model._
import org.renvano.visor.gui.model.VisorGuiModel._
import org.renvano.visor.gui.{VisorGuiUtils => U}

import java.util.concurrent.atomic.AtomicInteger
import javax.swing.table._

/**
 * Table model for showing results of reset cache metrics tasks.
 */
class VisorCacheResetMetricsTableModel(nodes: Seq[VisorNode], caches: Seq[String]) extends AbstractTableModel with VisorTableModel {
    /**
     * Rows keep the order of the nodes, so row index i always refers to nodes(i).
     */
    private val rows = nodes.map(n => new VisorCacheResetMetricsRow(n.id, n.ipCanonical))

    /**
     * The counters are atomic because the spawned task increments them while the dialog reads them
     * from a table-change listener.
     */
    private val okCnt = new AtomicInteger()
    private val errCnt = new AtomicInteger()

    /**
     * Handle failed cache reset metrics.
     *
     * @param row Failed row.
     * @param e Cause exception ([[null]] if none).
     */
    private def failed(row: VisorCacheResetMetricsRow, e: Exception) {
        // The count is bumped before the row is marked, so the labels can briefly run ahead of the
        // row icons.
        errCnt.getAndIncrement

        VisorLogger.omg("Visor failed to reset cache metrics at node: %s.".format(nodeId(row.nid)), e)

        // Only the row's status change and the table event are queued; the count and the log entry
        // happen on the calling thread.
        U.eventQueue {
            row.finish(false)

            fireTableDataChanged()
        }
    }

    /**
     * Start reset cache metrics process.
     */
    def start() {
        U.spawn {
            rows foreach (row => {
                // Each call is waited on by the res.get below before the next node is tried, so a
                // slow node holds up every row after it.
                val res = cindy.cacheResetMetricsAsync(row.nid, caches)

                // No future counts as a failure with a null cause. With 3 nodes, where 2 complete
                // and 1 gets no future, the labels end at 2 succeeded and 1 failed.
                if (res != null) {
                    try {
                        // An exception thrown here, or by the steps after it, sends the row to
                        // failed and so counts it as an error.
                        res.get

                        // Update rows in table & labels.
                        okCnt.getAndIncrement

                        VisorLogger.fyi("Visor reset cache metrics at node: %s.".format(nodeId(row.nid)))

                        U.eventQueue {
                            row.finish(true)

                            fireTableDataChanged()
                        }
                    }
                    catch {
                        case e: Exception => failed(row, e)
                    }
                }
                else
                    failed(row, null)
            })
        }
    }

    /**
     * @return `Ok` count.
     */
    def okCount(): Int = okCnt.get()

    /**
     * @return `Err` count.
     */
    def errCount(): Int = errCnt.get()

    @impl def isColumnDraggable(col: Int) = true
    @impl def isColumnSortable(col: Int) = true

    /**
     * @param c Column index.
     * @return Return specified column width or `-1` if column can have any width.
     */
    def columnWidth(c: Int): Int = {
        // Each of the three columns gets a width of 100, and any other index throws a MatchError.
        c match {
            case 0 => 100 // Node ID8.
            case 1 => 100 // Node IP.
            case 2 => 100 // Status.
        }
    }

    @impl def getColumnCount = 3
    @impl def getRowCount = rows.size

    /**
     * @param row Row index in model.
     * @param col Column index in model.
     * @return Value in specified column and row.
     */
    @impl def getValueAt(row: Int, col: Int) = rows(row).value(col)

    @impl override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Node ID8"
            case 1 => "Node IP"
            case 2 => "Status"
        }
    }

    @impl override def getToolTipText(col: Int): String = {
        col match {
            case 0 => "<html><b>Node ID8</b>" + SORT_TOOLTIP
            case 1 => "<html><b>Primary IP Address Of Node</b>" + SORT_TOOLTIP
            case 2 => "<html><b>Status</b>" + SORT_TOOLTIP
        }
    }

    /**
     * Returns column cell renderer.
     *
     * @param col Column index in model.
     * @return Column cell renderer or `null` if default renderer should be used.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer = {
        // Column 2's renderer turns the status value into the pending, OK or error icon.
        col match {
            case 0 => new VisorNodeId8CellRenderer
            case 1 => new VisorTextCellRenderer
            case 2 => new VisorCacheResetMetricsStatusRenderer
        }
    }
}

/*
 * Backs the reset dialog's table with one row per given node, showing node ID, IP and reset
 * status. start spawns one background task that resets each node in turn, waiting on each node's
 * future before it moves to the next. That thread counts results in atomic counters. Row status
 * changes and table refreshes are posted to the event queue. Each refresh fires a table event, so
 * listeners can then re-read okCount and errCount.
 */
package org.renvano.visor.gui.tabs.compute

import org.renvano.visor.gui.common.table.VisorTableModel
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.table.{AbstractTableModel, TableCellRenderer}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers.{VisorNodeId8CellRenderer, VisorTextCellRenderer}
import org.renvano.visor.gui.model.VisorNode
import org.renvano.visor.gui.{VisorGuiUtils}
import org.renvano.visor.gui.log.{VisorLogFormatter, VisorLogger}
import org.renvano.visor.gui.model.VisorGuiModel.cindy
import VisorLogFormatter._

/**
 * Reset metrics table model.
 */
class VisorTasksResetMetricsTableModel(nodes: Seq[VisorNode]) extends AbstractTableModel with VisorTableModel {
    /** Rows. */
    private val rows = nodes.map(n => new VisorTasksResetMetricsRow(n.id, n.ipCanonical))

    /** Count of nodes where metrics were reset successfully. */
    private val okCnt = new AtomicInteger()

    /** Count of nodes where metrics reset failed. */
    private[this] val errCnt = new AtomicInteger()

    /**
     * Marks row as failed.
     *
     * @param row Row.
     * @param e Exception.
     */
    private def failed(row: VisorTasksResetMetricsRow, e: Exception) {
        // The count is raised on the background thread before the row update is queued, so it is
        // already current when the queued change event fires.
        errCnt.getAndIncrement

        // The exception is null when no future was returned for the node.
        VisorLogger.omg("Visor failed to reset metrics at node: %s.".format(nodeId(row.nid)), e)

        // The row state change and the change event are posted to the event queue, so Swing reads
        // them on its own thread.
        VisorGuiUtils.eventQueue(() => {
            row.finish(success = false)

            fireTableDataChanged()
        })
    }

    /**
     * Starts resetting.
     */
    def start() {
        // One spawned task handles every row in order, so the caller returns at once while the
        // resets run.
        VisorGuiUtils.spawn({
            rows.foreach(row => {
                val future = cindy.computeResetMetricsAsync(row.nid)

                // A null future counts as a failure and carries no exception.
                if (future != null) {
                    try {
                        // This blocks until the node's reset completes. An exception here marks
                        // only this row failed, and the loop goes on to the next node.
                        future.get()

                        okCnt.getAndIncrement

                        VisorLogger.fyi("Visor reset metrics at node: %s.".format(nodeId(row.nid)))

                        VisorGuiUtils.eventQueue(() => {
                            row.finish(success = true)

                            fireTableDataChanged()
                        })
                    }
                    catch {
                        case e: Exception => failed(row, e)
                    }
                }
                else {
                    failed(row, null)
                }
            })
        })
    }

    /**
     * Returns count of nodes where metrics were reset without errors.
     */
    def okCount: Int = {
        // Read on the event thread while the background task increments it, hence the atomic
        // counter.
        okCnt.get
    }

    /**
     * Returns count of nodes where metrics reset failed.
     */
    def errCount: Int = {
        errCnt.get
    }

    @impl def isColumnDraggable(col: Int) = true

    @impl def isColumnSortable(col: Int) = true

    @impl def getColumnCount: Int = 3

    @impl def getRowCount: Int = rows.size

    /**
     * Delegates to the row's column switch, and row indexes follow the order of the given nodes.
     */
    @impl def getValueAt(row: Int, col: Int): Comparable[_ <: Comparable[_ <: java.io.Serializable]] = rows(row).value(col)

    /** Returns tooltip for column header. */
    @impl override def getToolTipText(col: Int): String = {
        col match {
            case 0 => "<html><b>Node ID8</b>" + SORT_TOOLTIP
            case 1 => "<html><b>Primary IP Address Of Node</b>" + SORT_TOOLTIP
            case 2 => "<html><b>Status</b>" + SORT_TOOLTIP
        }
    }

    /**
     * Column 2 uses the status renderer, which animates rows that are still pending.
     */
    @impl override def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorNodeId8CellRenderer
            case 1 => new VisorTextCellRenderer
            case 2 => new VisorTasksResetMetricsStatusRenderer
        }
    }

    /**
     * Like the other column switches, this handles only columns 0 to 2.
     */
    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Node ID8"
            case 1 => "Node IP"
            case 2 => "Status"
        }
    }

    /**
     * All three columns get the same width of 100.
     */
    override def columnWidth(col: Int): Int = {
        col match {
            case 0 => 100
            case 1 => 100
            case 2 => 100
        }
    }
}

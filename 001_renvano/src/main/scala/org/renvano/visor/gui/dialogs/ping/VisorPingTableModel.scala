/*
 * Builds a six-column Swing table of ping results for a fixed list of node IDs, with one
 * VisorPingRow per ID, and fills it by pinging the nodes on pooled worker tasks. The constructor
 * looks up each ID in a snapshot of known nodes and marks unknown IDs failed at once. start() then
 * launches up to ten tasks that share an atomic index to claim rows, ping them before a 15-second
 * deadline, and pass each result to the GUI thread. VisorPingRow.finish lets a row leave PENDING
 * only once, so late or repeated results are dropped. After the deadline, pending rows are swept
 * to failed.
 */
package org.renvano.visor.gui.dialogs.ping

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.{VisorFormat, VisorGuiUtils}
import org.renvano.visor.gui.common.table.VisorActionTableModel
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.renderers.VisorAnimationState._
import org.renvano.visor.gui.log.{VisorLogFormatter, VisorLogger}
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorNode
import org.renvano.visor.utils.VisorRunnable._
import java.util
import java.util.UUID
import javax.swing.table._
import java.util.concurrent.atomic.{AtomicBoolean, AtomicInteger}

/**
 * Node ping table model.
 * @param nids Sequence of node Ids to ping.
 */
class VisorPingTableModel(nids: Seq[UUID]) extends AbstractTableModel with VisorActionTableModel {
    /** Number of ping threads. */
    private[this] final val PING_THREAD_CNT = 10

    /** Ping timeout. */
    private[this] final val TIMEOUT = 15 * 1000

    // Check that passed collection is not null.
    assert(nids != null)
    // An empty list is rejected, so the row array and the worker count in start() are never zero.
    assert(nids.nonEmpty)

    /**
     * Row order follows nids, and the array never grows, so getRowCount is fixed once construction
     * ends.
     */
    private[this] val rows = new Array[VisorPingRow](nids.size)

    /** Nodes for the moment of ping execution. */
    val nodes: Map[UUID, VisorNode] = VisorGuiModel.cindy.nodesById

    /**
     * This is the write position into rows while nids is walked; it ends equal to nids.size.
     */
    var idx = 0;

    nids.foreach(nid => {
        nodes.get(nid) match {
            case Some(node) =>
                rows(idx) = new VisorPingRow(nid, node.ipCanonical())

            // An ID missing from the snapshot gets no IP and is failed immediately with start and
            // end at -1, so its duration column reads -1 and workers skip it as already done.
            case None =>
                val row = new VisorPingRow(nid, null)

                row.status = FAILED
                row.start = -1
                row.end = -1

                rows(idx) = row

                failCnt.getAndIncrement
                
                VisorLogger.omg("Failed to ping: " + VisorLogFormatter.nodeId(row.id), null, row.id)
        }

        idx += 1
    })

    @impl protected def threadName(): String = "ping"

    @impl def start() {
        // Caps the task count at the row count; for example, 25 IDs give 10 tasks and 3 IDs give
        // 3.
        val max = if (nids.length > PING_THREAD_CNT) PING_THREAD_CNT else nids.length

        // A shared cursor: each getAndIncrement hands one row index to exactly one task, so no two
        // tasks claim the same row.
        val doneCnt = new AtomicInteger

        // This is one absolute deadline shared by all tasks, so the whole run is bounded to about
        // 15 seconds rather than 15 seconds per ping.
        val end = System.currentTimeMillis + TIMEOUT

        // This keeps the timeout sweep from being entered by two tasks at the same time.
        val finGuard = new AtomicBoolean(false)

        for (_ <- 1 to max) {
            pool.submit((() => {
                // Take next index.
                var idx = doneCnt.getAndIncrement

                try {
                    // A task stops when indexes run out, when it is interrupted, or when the
                    // deadline passes; a ping already in flight is not cut short.
                    while (idx < cnt && !Thread.currentThread().isInterrupted && System.currentTimeMillis() < end) {
                        val row = rows(idx)

                        // Rows failed in the constructor, or already finished by the sweep, are
                        // skipped without pinging.
                        if (!row.done) {
                            val nodeId = VisorLogFormatter.nodeId(row.id)

                            val now = System.currentTimeMillis

                            // This call blocks the worker, so start and end times are taken on the
                            // worker and only the model update is posted to the GUI thread.
                            val ok = VisorGuiModel.cindy.pingNode(row.id)

                            val endTime = System.currentTimeMillis

                            // Update GUI from GUI thread.
                            VisorGuiUtils.eventQueue {
                                row.start = now

                                if (ok) {
                                    // finish returns false if the sweep already failed this row,
                                    // so a late success is neither counted nor logged.
                                    if (row.finish(success = true, endTime)) {
                                        okCnt.getAndIncrement

                                        VisorLogger.fyi(
                                            "Visor pinged node %s in %s ms".format(
                                                nodeId,
                                                VisorFormat.number(endTime - now)
                                            ),
                                            row.id
                                        )
                                    }
                                }
                                else if (row.finish(success = false)) {
                                    // This is counted only when finish moved the row out of
                                    // PENDING, which stops double counting against the sweep.
                                    failCnt.getAndIncrement

                                    VisorLogger.omg("Failed to ping: " + nodeId, null, row.id)
                                }

                                // This runs once per processed row, so the table repaints as each
                                // ping completes.
                                notifyTableDataChanged()
                            }
                        }

                        idx = doneCnt.getAndIncrement
                    }
                }
                catch {
                    // An interrupted task shuts the pool down so the other tasks stop too, then
                    // restores its own interrupt flag.
                    case ignored: InterruptedException =>
                        if (!pool.isShutdown)
                            pool.shutdownNow

                        Thread.currentThread().interrupt()
                }

                // Only tasks that stopped because the deadline passed, with the pool still
                // running, try the sweep.
                if (!pool.isShutdown && System.currentTimeMillis() >= end &&
                    finGuard.compareAndSet(false, true)) {
                    try {
                        VisorGuiUtils.eventQueue {
                            var changed = false

                            // Fail nodes that are still pending after timeout.
                            rows.foreach(row => {
                                // The status is checked again on the GUI thread, so rows finished
                                // meanwhile by a worker's posted update are left alone.
                                if (row.status == PENDING) {
                                    changed = true

                                    failCnt.getAndIncrement

                                    row.finish(success = false)

                                    VisorLogger.omg("Failed to ping: " + VisorLogFormatter.nodeId(row.id), null, row.id)
                                }
                            })

                            if (changed)
                                notifyTableDataChanged()
                        }
                    }
                    finally {
                        // This releases the guard once the sweep has been posted, so a later task
                        // can run it again; the PENDING check keeps that harmless.
                        finGuard.compareAndSet(true, false)
                    }
                }
            }): Runnable)
        }
    }

    @impl def getColumnCount(): Int = {
        6
    }

    @impl def getRowCount(): Int = {
        rows.length
    }

    /**
     * Returns the value for the cell at `columnIndex` and `rowIndex`.
     *
     * @param rowIdx Row index.
     * @param colIdx Column index.
     */
    @impl def valueAt(rowIdx: Int, colIdx: Int): Any = {
        // The rowIdx is used directly as an array index.
        rows(rowIdx).value(colIdx)
    }

    /**
     * Header tips.
     */
    @impl def getToolTipText(col: Int) = col match {
        case 0 => "<html><b>Node ID8</b>" + SORT_TOOLTIP
        case 1 => "<html><b>Primary IP Address Of Node</b>" + SORT_TOOLTIP
        case 2 => "<html><b>Ping Start Time</b>" + SORT_TOOLTIP
        case 3 => "<html><b>Ping End Time</b>" + SORT_TOOLTIP
        case 4 => "<html><b>Ping Duration (in msec.)</b>" + SORT_TOOLTIP
        case 5 => "<html><b>Ping Status</b>" + SORT_TOOLTIP
    }

    /**
     * Cell renderer for the column.
     *
     * @param col Column index in the model.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer = col match {
        case 0 => new VisorNodeId8CellRenderer
        case 1 => new VisorTextCellRenderer
        case 2 => new VisorTimeStampCellRenderer("<b>Ping Started</b> &#10159; ", true, right = false)
        case 3 => new VisorTimeStampCellRenderer("<b>Ping Completed</b> &#10159; ", true, right = false)
        case 4 => new VisorTextCellRenderer(0, "", "ms", (o: Long) => o >= 0)
        case 5 => new VisorAnimatedCellRenderer()
    }

    /**
     * Only the ID8 column needs a custom ordering.
     */
    override def columnComparator(col: Int): Option[util.Comparator[_]] = {
        if (col == 0)
            VisorNodeId8CellRenderer.NODE_ID8_COMPARATOR
        else
            None // None means default comparator.
    }

    /**
     * Returns the name of the column at `columnIndex`.  This is used
     * to initialize the table's column header name.
     *
     * @param col Index of the column
     * @return Name of the column.
     */
    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Node ID8"
            case 1 => "Node IP"
            case 2 => "Ping Start"
            case 3 => "Ping End"
            case 4 => "Duration"
            case 5 => "Status"
        }
    }

    /**
     * Predefined column widths.
     *
     * @param col Columns number (index).
     * @return Column width to set.
     */
    override def columnWidth(col: Int): Int = {
        col match {
            case 0 => 100
            case 1 => -150
            case 2 => 155
            case 3 => 155
            case 4 => 100
            case 5 => 80
        }
    }

    @impl def selectionKeyAt(actualRow: Int): String = {
        val row = rows(actualRow)

        // The key combines the node ID with the ping start time, for example "<uuid>-1700" for a
        // row started at 1700 ms.
        row.id + "-" + row.start
    }
}

/**
 * Descriptor for single row
 *
 * @param id Node ID.
 * @param ip IP address.
 */
private case class VisorPingRow(
    id: UUID,
    ip: String) {
    /**
     * These fields are volatile because workers read status through done() while the GUI thread
     * writes it.
     */
    @volatile var status = PENDING
    @volatile var start = 0L
    @volatile var end = 0L

    /**
     * This is true once the row is SUCCESS or FAILED, whichever path set it.
     */
    def done(): Boolean = {
        status != PENDING
    }

    /**
     * Moves a row out of PENDING under the row's lock and returns true only for the first caller.
     * A failure always stores -1 as the end time, whatever time is passed.
     */
    def finish(success: Boolean, time: Long = -1): Boolean = {
        this.synchronized {
            if (status == PENDING) {
                end = if (success) time else -1

                status = if (success) SUCCESS else FAILED

                true
            }
            else {
                false
            }
        }
    }

    /**
     * This reads under the same lock as finish, so end and status are seen together.
     */
    def value(col: Int): Any = {
        this.synchronized {
            col match {
                case 0 => id
                case 1 => ip
                case 2 => start
                case 3 => end
                // For example, start 1000 and end 1250 give 250; a failed row with end -1 gives
                // -1.
                case 4 => if (end > 0) end - start else -1L
                case 5 => status
            }
        }
    }
}

/*
 * Pings a fixed list of nodes in parallel and presents the results as a six-column table. The
 * constructor builds one row per id and marks ids absent from nodesById as failed at once. start()
 * then runs workers on a pool; they claim row indices from a shared counter, ping each row, and
 * hand results to the event queue, where the counters change and the table is refreshed. Once the
 * deadline passes, a worker marks rows still pending as failed. stop() shuts the pool down,
 * interrupting running workers.
 */
package org.renvano.visor.gui.dialogs.ping

import org.renvano.visor.gui.VisorFormat
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.log._
import org.renvano.visor.gui.model._
import org.renvano.grid.util.scala.impl
import javax.swing.table.{TableCellRenderer, AbstractTableModel}
import java.util.UUID
import java.util.concurrent.atomic.{AtomicBoolean}
import org.renvano.visor.utils.VisorRunnable._
import scala.actors.threadpool.AtomicInteger
import scala.actors.threadpool.{TimeUnit, ThreadPoolExecutor, LinkedBlockingQueue}

/**
 * Ping nodes table model.
 *
 * @param nids Sequence of nodes for ping.
 */
class VisorPingTableModel(nids: Seq[UUID]) extends AbstractTableModel with VisorTableModel {
    /**
     * Upper bound on concurrent workers; it sizes both the pool and the number of tasks start()
     * submits.
     */
    private[this] final val PING_THREAD_CNT = 10

    /**
     * Milliseconds from the call to start() until the deadline after which workers stop claiming
     * rows.
     */
    private[this] final val TIMEOUT = 15000

    private[this] val cindy = VisorGuiModel.cindy

    private[this] val cnt = nids.length

    /**
     * Sized from nids, and filled in nids order by the loop below, so table row i matches nids(i).
     */
    private[this] val rows = new Array[Row](cnt)

    /**
     * Atomic because workers read these counters through okCount() and failCount() while the event
     * queue updates them.
     */
    private[this] val okCnt = new AtomicInteger()

    private[this] val failCnt = new AtomicInteger()

    /**
     * Core and max sizes are equal and the queue is unbounded, so at most PING_THREAD_CNT tasks
     * run at once and any extra wait.
     */
    val pool = new ThreadPoolExecutor(PING_THREAD_CNT, PING_THREAD_CNT,
        1000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue[Runnable]())

    // Initialize.
    val nodes = cindy.nodesById

    /**
     * Advanced once per id in both branches, so every array slot is filled even when the id is
     * unknown.
     */
    var idx = 0 // Index in table.

    nids.foreach(nid => {
        nodes.get(nid) match {
            case Some(node) =>
                rows(idx) = new Row(nid, node.ipCanonical)
            case None =>
                val row = new Row(nid, null)

                // An id missing from nodesById gets no IP, is FAILED before any ping, and already
                // counts toward failCount.
                row.status = VisorAnimationState.FAILED
                row.start = -1
                row.end = -1

                rows(idx) = row

                failCnt.getAndIncrement()

                VisorLogger.omg("Failed to ping: " + VisorLogFormatter.nodeId(row.id), null, row.id)
        }

        idx += 1
    })

    /**
     * Starts pings.
     */
    def start() {
        // One task per row up to the thread count, so 25 ids start 10 tasks and 4 ids start 4.
        val max =
            if (nids.length > PING_THREAD_CNT)
                PING_THREAD_CNT
            else
                nids.length

        // Shared claim counter: each getAndIncrement hands out a distinct row index, so no two
        // workers ping the same row.
        val doneCnt = new AtomicInteger()
        val end = System.currentTimeMillis + TIMEOUT
        // Lets only one worker at a time post the timeout sweep.
        val finGuard = new AtomicBoolean()

        for (i <- 1 to max) {
            pool.submit(toVisorRunnable(() => {
                var idx: Int = doneCnt.getAndIncrement

                try {
                    // A worker quits once indices run out, it is interrupted, or the deadline
                    // passes, whichever comes first.
                    while (idx < cnt && !Thread.currentThread().isInterrupted && System.currentTimeMillis() < end) {
                        val row = rows(idx)

                        // Skips rows that are already done, such as ones failed at construction.
                        if (!row.done) {
                            val nodeId = VisorLogFormatter.nodeId(row.id)

                            val now = System.currentTimeMillis

                            // Blocking call made on the worker thread; only the results are handed
                            // to the event queue.
                            val ok = cindy.pingNode(row.id)

                            val pingEnd = System.currentTimeMillis

                            // Row fields, counters and table events change only on the event
                            // queue, so Swing reads see a consistent row.
                            eventQueue(() => {
                                row.start = now

                                if (ok) {
                                    // A counter moves and a log entry is written only when finish
                                    // returns true.
                                    if (row.finish(true, pingEnd)) {
                                        okCnt.getAndIncrement()

                                        VisorLogger.fyi("Visor pinged node %s in %s ms"
                                            .format(nodeId, VisorFormat.number(pingEnd - now)), row.id)
                                    }
                                }
                                else if (row.finish(false)) {
                                    failCnt.getAndIncrement()

                                    VisorLogger.omg("Failed to ping: " + nodeId, null, row.id)
                                }

                                fireTableDataChanged()
                            })
                        }

                        // Takes the next free index, so with 25 rows and 10 workers a worker that
                        // finishes row 0 may go on to row 10.
                        idx = doneCnt.getAndIncrement
                    }
                }
                catch {
                    // An interrupt in one worker shuts down the whole pool and then restores the
                    // interrupt flag on this thread.
                    case ignore: InterruptedException =>
                        if (!pool.isShutdown)
                            pool.shutdownNow

                        Thread.currentThread.interrupt()
                }

                // Mark still pending pings as failed on timeout.
                if (!pool.isShutdown && System.currentTimeMillis() >= end && finGuard.compareAndSet(false, true)) {
                    try {
                        // Runs only when the pool is still live and the deadline has passed, so a
                        // stop() call never triggers the sweep.
                        eventQueue(() => {
                            var changed = false

                            rows.foreach(row => {
                                // Only rows still PENDING are failed; rows already finished keep
                                // their result.
                                if (row.status == VisorAnimationState.PENDING) {
                                    changed = true

                                    failCnt.getAndIncrement()

                                    row.finish(false)

                                    VisorLogger.omg("Failed to ping: " + VisorLogFormatter.nodeId(row.id), null, row.id)
                                }
                            })

                            if (changed)
                                fireTableDataChanged()
                        })
                    }
                    finally {
                        // Clears the guard once the sweep has been posted; the sweep itself may
                        // run later on the event queue.
                        finGuard.compareAndSet(true, false)
                    }
                }
            }))
        }
    }

    /**
     * Stops pings.
     */
    def stop() {
        // Interrupts running workers and drops queued tasks; their catch blocks then see the pool
        // as already shut down.
        pool.shutdownNow
    }

    def totalCount(): Int = cnt
    def okCount(): Int = okCnt.get
    def failCount(): Int = failCnt.get

    ////////////////////////////////////////////////////////////
    // Table model.
    ////////////////////////////////////////////////////////////

    @impl def isColumnDraggable(col: Int): Boolean = true
    @impl def isColumnSortable(col: Int) = true
    @impl def getColumnCount(): Int = 6
    @impl def getRowCount(): Int = cnt

    @impl def getValueAt(rowIdx: Int, colIdx: Int): AnyRef = rows(rowIdx).value(colIdx)

    @impl def getToolTipText(col: Int): String = {
        col match {
            case 0 => "<html><b>Node ID8</b>" + SORT_TOOLTIP
            case 1 => "<html><b>Primary IP Address Of Node</b>" + SORT_TOOLTIP
            case 2 => "<html><b>Ping Start Time</b>" + SORT_TOOLTIP
            case 3 => "<html><b>Ping End Time</b>" + SORT_TOOLTIP
            case 4 => "<html><b>Ping Duration (in msec.)</b>" + SORT_TOOLTIP
            case 5 => "<html><b>Ping Status</b>" + SORT_TOOLTIP
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorNodeId8CellRenderer()
            case 1 => new VisorTextCellRenderer()
            case 2 => new VisorTimeStampCellRenderer("<b>Ping Started</b> &#10159; ", true, false)
            case 3 => new VisorTimeStampCellRenderer("<b>Ping Completed</b> &#10159; ", true, false)
            // The predicate accepts only Long values of zero or more; a negative value fails it.
            case 4 => new VisorTextCellRenderer(0, "", "ms", (v: Any) => v.asInstanceOf[Long] >= 0)
            case 5 => new VisorAnimatedCellRenderer()
        }
    }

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
}

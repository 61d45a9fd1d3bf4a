/*
 * Runs and tracks the stopping of a set of grid nodes as a Swing table model. The constructor
 * builds one Row per requested id and marks rows whose node is already absent from cindy's
 * nodesById as stopped. start submits one background task to a single-thread executor: it asks
 * cindy to stop the remaining nodes, then polls every RETRY_WAIT milliseconds until each row is
 * done, applying row changes and table refreshes through eventQueue. A row's status moves only
 * once, from STOPPING to STOPPED or FAILED, and okCnt counts the moves to STOPPED. stop ends the
 * polling by shutting the executor down.
 */
package org.renvano.visor.gui.dialogs.stopnodes

import org.renvano.grid.{GridEmptyProjectionException, GridException}
import java.util.UUID
import scala.actors.threadpool.{AtomicInteger, Executors}
import org.renvano.visor.gui.model.VisorGuiModel
import javax.swing.table._
import org.renvano.grid.util.scala.impl
import scala.util.control.Breaks._
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.log.{VisorLogFormatter, VisorLogger}
import org.renvano.visor.utils.VisorRunnable._
import org.renvano.visor.gui.dialogs.stopnodes.VisorStopNodeStatus._

/**
 * ==Overview==
 * Table model for nodes stopping process.
 *
 * ==Usage==
 * The only method that should be used from this class is start method.
 * It will start node stopping process that will be displayed in passed in table.
 * User can execute stop method to stop this process, or get counts of stopped
 * and failed nodes.
 *
 * @param nids Set of node ids to stop.
 */
class VisorStopNodesTableModel(nids: Seq[UUID]) extends AbstractTableModel with VisorTableModel {
    /** Wait time between node checks, in milliseconds. */
    private[this] val RETRY_WAIT = 300L

    private[this] val cindy = VisorGuiModel.cindy

    /**
     * Fixes both the size of rows and getRowCount; a duplicated id in nids gets its own row.
     */
    private[this] val cnt = nids.length

    /** Internal storage for table rows. */
    private[this] val rows = new Array[Row](cnt)

    /**
     * Atomic because it is incremented in the constructor and in eventQueue blocks, while okCount
     * and failCount may read it from other threads.
     */
    private[this] val okCnt = new AtomicInteger

    /**
     * Runs the task from start; stop's shutdownNow interrupts that task's wait between polls.
     */
    val pool = Executors.newSingleThreadExecutor

    val nodes = cindy.nodesById

    var idx = 0

    // idx advances once per id, so rows(i) always matches nids(i).
    nids.foreach(nid => {
        nodes.get(nid) match {
            case Some(n) =>
                // The IP stays as read here; only the uptime is refreshed while polling.
                rows(idx) = new Row(nid, n.ipCanonical, n.upTime)

            case None =>
                // Node is already gone, so count it as stopped.
                val row = new Row(nid, null)

                // A finished row is left out of both the stopNodes call and the polling loop.
                row.finish(true)

                rows(idx) = row

                okCnt.getAndIncrement
        }

        idx += 1
    })

    /**
     * Start node stopping process. NOTE: this method should not be called more than once.
     */
    def start() {
        pool.submit(toVisorRunnable(() => {
            try {
                // Only ids of rows still STOPPING are sent.
                cindy.stopNodes(rows.filter(!_.done).map(_.id))

                breakable {
                    try {
                        // Each pass checks every unfinished row again until none is left or the
                        // thread is interrupted.
                        while (!Thread.currentThread().isInterrupted) {
                            var stop = true

                            rows.foreach(row => {
                                if (!row.done) {
                                    val node = cindy.nodesById.get(row.id)

                                    // A node counts as stopped if it is missing from nodesById or
                                    // does not answer a ping; for example, a listed node that
                                    // answers the ping gives ok = false and keeps the loop going.
                                    val ok = node.isEmpty || !cindy.pingNode(row.id)

                                    if (!ok)
                                        stop = false

                                    eventQueue {
                                        if (ok) {
                                            // A row can be queued in two passes before the event
                                            // thread runs the first block, and finish returns true
                                            // only on the first call, so okCnt is not counted
                                            // twice.
                                            if (row.finish(true)) {
                                                okCnt.getAndIncrement()

                                                VisorLogger.fyi("Visor stopped node: " + VisorLogFormatter.nodeId(row.id), row.id)
                                            }
                                        }
                                        else
                                            // node is defined here, because ok is false only when
                                            // node.isEmpty is false.
                                            row.upTime = node.get.upTime

                                        fireTableDataChanged()
                                    }
                                }
                            })

                            // stop is still true only if every unfinished row was ok in this pass.
                            if (stop)
                                break()
                            else
                                Thread.sleep(RETRY_WAIT)
                        }
                    }
                    catch {
                        // The interrupt flag is set again so code further up can still see the
                        // interruption.
                        case ignored: InterruptedException =>
                            if (!pool.isShutdown)
                                pool.shutdownNow()

                            Thread.currentThread().interrupt()
                    }
                }
            }
            catch {
                // Every row is marked stopped, but only rows still STOPPING add to okCnt.
                case empty: GridEmptyProjectionException =>
                    for (row <- rows) {
                        eventQueue {
                            if (row.finish(true))
                                okCnt.getAndIncrement()

                            fireTableDataChanged()
                        }

                        VisorLogger.wtf("Visor stopped node: " + VisorLogFormatter.nodeId(row.id), row.id)
                    }
                // Rows still STOPPING become FAILED; rows already finished keep their status,
                // because finish does nothing for them.
                case e: GridException =>
                    for (row <- rows) {
                        eventQueue {
                            row.finish(false)

                            fireTableDataChanged()
                        }

                        VisorLogger.omg("Failed to stop node: " + VisorLogFormatter.nodeId(row.id), e, row.id)
                    }
            }
        }))
    }

    /**
     * Stop node stopping process.
     */
    def stop() {
        pool.shutdownNow
    }

    /**
     * Gets total nodes count.
     */
    def totalCount() = cnt

    /**
     * Gets successfully stopped nodes count.
     */
    def okCount() = okCnt.get

    /**
     * Gets failed nodes count.
     */
    def failCount() = cnt - okCnt.get

    @impl def isColumnDraggable(col: Int) = true

    @impl def isColumnSortable(col: Int) = true

    @impl def getColumnCount() = 4

    @impl def getRowCount() =  cnt

    /**
     * Each column index maps to a Row field in the order id, ip, upTime, status.
     */
    @impl def getValueAt(rowIdx: Int, colIdx: Int): Object = rows(rowIdx).value(colIdx).asInstanceOf[AnyRef]

    @impl def getToolTipText(col: Int): String = {
        col match {
            case 0 => "<html><b>Node ID8</b>" + SORT_TOOLTIP
            case 1 => "<html><b>Primary IP Address Of Node</b>" + SORT_TOOLTIP
            case 2 => "<html><b>Up Time Of Node, DD:HH:MM</b>" + SORT_TOOLTIP
            case 3 => "<html><b>Node Status</b>" + SORT_TOOLTIP
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorNodeId8CellRenderer
            case 1 => new VisorTextCellRenderer
            case 2 => new VisorTimeRangeCellRenderer("<b>Node Uptime</b> &#10159; ")
            case 3 => new VisorStopNodeStatusRenderer
        }
    }

    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Node ID8"
            case 1 => "Node IP"
            case 2 => "Up Time"
            case 3 => "Status"
        }
    }

    override def columnWidth(col: Int): Int = {
        col match {
            case 0 => 100
            case 1 => -150
            case 2 => 90
            case 3 => 80
        }
    }
}

/** Internal row data structure. */
private[stopnodes] case class Row(id: UUID, ip: String, var upTime: Long = -1L) {
    /**
     * Volatile because the worker thread reads it through done while eventQueue blocks change it
     * through finish.
     */
    @volatile var status: VisorStopNodeStatus = STOPPING

    def done(): Boolean = status != STOPPING

    /**
     * Returns whether this call changed the status, which lets callers count each row only once.
     */
    def finish(success: Boolean): Boolean = {
        if (status == STOPPING) {
            status = if (success) STOPPED else FAILED

            true
        }
        else
            false
    }

    def value(col: Int): Any = {
        col match {
            case 0 => id
            case 1 => ip
            case 2 => upTime
            case 3 => status
        }
    }
}

/*
 * Tracks the stopping of a set of nodes as a four-column Swing table and does the stop work on a
 * background task. The constructor makes one row per requested id, and ids missing from the
 * current topology start out as succeeded. start submits one pool task that first stops the rows
 * without the command flag and polls until each is gone or stops answering pings. It then stops
 * the command-flag rows and waits a bounded time for them to leave the node id set. Row status and
 * the okCnt and failCnt counters change as results arrive, and the remaining methods serve
 * columns, renderers, tooltips and selection from the rows array.
 */
package org.renvano.visor.gui.dialogs.stopnodes

import java.util.{Comparator, UUID}
import javax.swing.table.{AbstractTableModel, TableCellRenderer}

import org.renvano.grid.{GridEmptyProjectionException, GridException}
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table.VisorActionTableModel
import org.renvano.visor.gui.log._
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.utils._
import org.renvano.grid.util.scala.impl

import collection.JavaConversions._
import VisorNodeId8CellRenderer._
import VisorAnimationState._
 

/** Data for single row. */
private case class VisorStopNodesRow(id: UUID, ip: String, var upTime: Long, command: Boolean) {
    /**
     * Volatile because it is written by the pool task and by eventQueue blocks, and read by done()
     * on the pool thread.
     */
    @volatile var status: VisorAnimationState.Value = PENDING

    /**
     * Both SUCCESS and FAILED count as done, and the stop phases filter out done rows.
     */
    def done(): Boolean = status != PENDING

    def finish(success: Boolean) {
        status = if (success) SUCCESS else FAILED
    }

    /**
     * Column order is 0 id, 1 ip, 2 upTime, 3 status, matching getColumnName; any other index
     * throws a MatchError.
     */
    def value(col: Int): Any = col match {
        case 0 => id
        case 1 => ip
        case 2 => upTime
        case 3 => status
    }
}

/**
 * Table model for table that shows selected nodes progress.
 *
 * @param nids Nodes to stop.
 */
class VisorStopNodesTableModel(nids: Seq[UUID]) extends AbstractTableModel with VisorActionTableModel {
    /** Number of checks for node stop. */
    private[this] val RETRY_CNT = 30

    /** Timeout in milliseconds between node stop checks. */
    private[this] val RETRY_WAIT = 1000L

    // Check that non-empty sequence was passed in.
    assert(nids != null)
    // The rows array is sized from nids, so both checks guard its construction.
    assert(nids.nonEmpty)

    /** Rows with collected data. */
    private[this] val rows = new Array[VisorStopNodesRow](nids.size)

    /**
     * A lookup taken once, used only to fill rows here; start queries the model again for live
     * state.
     */
    val nodes = VisorGuiModel.cindy.nodesById

    /**
     * Next free slot in rows, advanced once per nid, so rows keeps the order of nids and a
     * duplicate id gets its own row.
     */
    var idx = 0
    
    // Create rows arrays with node presentation data.
    nids.foreach(nid => {
        nodes.get(nid) match {
            case Some(n) =>
                rows(idx) = VisorStopNodesRow(nid, n.ipCanonical, n.upTime, n.command)

            // Node is not present in last topology update - mark that it is finished.
            case None =>
                // A null ip and an upTime of -1 mark that no node data was available for this id.
                val row = VisorStopNodesRow(id = nid, ip = null, upTime = -1, command = false)

                row.finish(success = true)

                rows(idx) = row

                // Counted as a success now, and start skips this row because done is already true.
                okCnt.getAndIncrement()
        }

        idx += 1
    })

    @impl protected def threadName() = "stop-nodes"

    /**
     * Processes sequentially all nodes to stop.
     */
    @impl def start() {
        pool.submit(VisorRunnable.toVisorRunnable(() => {
            try {
                // Pending rows without the command flag are stopped together in one call before
                // anything else.
                val otherRows = rows.filter(r => !r.done && !r.command)

                VisorGuiModel.cindy.stopNodes(otherRows.map(_.id))

                try {
                    // Wait for completion.
                    var ready = false

                    // Each pass assumes ready, and any row still reachable clears it. For example,
                    // with three rows where one still answers a ping, the loop sleeps RETRY_WAIT
                    // (1000 ms) and checks again. This phase has no retry limit and ends only when
                    // all are stopped or the thread is interrupted.
                    while (!ready && !Thread.currentThread().isInterrupted) {
                        ready = true

                        // Check remaining nodes to see if they stopped.
                        otherRows.foreach(row => {
                            if (!row.done) {
                                val node = VisorGuiModel.cindy.nodesById.get(row.id)

                                // A node counts as stopped when it has left nodesById, or when it
                                // is still listed but does not answer a ping.
                                val ok = node.isEmpty || !VisorGuiModel.cindy.pingNode(row.id)

                                if (!ok)
                                    ready = false

                                eventQueue {
                                    if (ok) {
                                        row.finish(success = true)

                                        okCnt.getAndIncrement()

                                        VisorLogger.fyi("Visor stopped node: " + VisorLogFormatter.nodeId(row.id), row.id)
                                    }
                                    else
                                        // ok being false implies node is defined, so node.get has
                                        // a value; the refreshed uptime keeps the column moving
                                        // while waiting.
                                        row.upTime = node.get.upTime

                                    notifyTableDataChanged()
                                }
                            }
                        })

                        if (!ready)
                            Thread.sleep(RETRY_WAIT)
                    }

                    // Nodes with command flag are stopped after all others.
                    val commandRows = rows.filter(r => !r.done && r.command)

                    if (commandRows.nonEmpty) {
                        val commandNodes = commandRows.map(_.id)

                        VisorGuiModel.cindy.stopNodes(commandNodes)

                        var cnt = 0

                        ready = false

                        // These nodes are judged only by whether any is still in nodeIds. cnt runs
                        // from 0 to 30 with a sleep each time, so after 31 waits of RETRY_WAIT
                        // (about 31 s) all remaining command rows are marked failed together.
                        while (!ready && !Thread.currentThread.isInterrupted)
                            if (commandNodes.intersect(VisorGuiModel.cindy.nodeIds).nonEmpty) {
                                if (cnt <= RETRY_CNT) {
                                    Thread.sleep(RETRY_WAIT)

                                    cnt += 1
                                }
                                else {
                                    ready = true

                                    commandRows.foreach(row => {
                                        VisorLogger.omg("Failed to stop node: " + VisorLogFormatter.nodeId(row.id), null, row.id)

                                        eventQueue {
                                            row.finish(success = false)

                                            failCnt.getAndIncrement()

                                            notifyTableDataChanged()
                                        }
                                    })
                                }
                            }
                            else {
                                // Once none of the ids remain, every command row is marked
                                // successful at once.
                                ready = true

                                commandRows.foreach(row => {
                                    eventQueue {
                                        row.finish(success = true)

                                        okCnt.getAndIncrement()

                                        notifyTableDataChanged()
                                    }

                                    VisorLogger.fyi("Visor stopped node: " + VisorLogFormatter.nodeId(row.id), row.id)
                                })
                            }

                    }
                }
                catch {
                    // An interrupt while sleeping shuts the pool down and then restores the
                    // thread's interrupt flag.
                    case e: InterruptedException =>
                        if (!pool.isShutdown)
                            pool.shutdownNow

                        Thread.currentThread().interrupt()
                }
            }
            catch {
                // An empty projection from a stop call is taken to mean the nodes are already
                // gone, so every row not yet finished is marked successful.
                case ignored: GridEmptyProjectionException =>
                    rows.filter(!_.done).foreach(row => {
                        eventQueue {
                            if (!row.done) {
                                row.finish(success = true)

                                okCnt.getAndIncrement()
                            }

                            notifyTableDataChanged()
                        }

                        VisorLogger.wtf("Visor stopped node: " + VisorLogFormatter.nodeId(row.id), row.id)
                    })

                // Any other grid error marks every row not yet finished failed and logs the
                // exception against each such node.
                case e: GridException =>
                    rows.filter(!_.done).foreach(row => {
                        eventQueue {
                            if (!row.done) {
                                row.finish(success = false)

                                failCnt.getAndIncrement()
                            }

                            notifyTableDataChanged()
                        }

                        VisorLogger.omg("Failed to stop node: " + VisorLogFormatter.nodeId(row.id), e, row.id)
                    })
            }
        }))
    }

    @impl def getColumnCount() = 4

    /**
     * One row per requested id, including ids that were absent at construction.
     */
    @impl def getRowCount() = rows.size

    @impl def valueAt(rowIdx: Int, colIdx: Int): Any = {
        rows(rowIdx).value(colIdx)
    }

    @impl def getToolTipText(col: Int): String = {
        col match {
            // Every header tooltip ends with SORT_TOOLTIP.
            case 0 => "<html><b>Node ID8</b>" + SORT_TOOLTIP
            case 1 => "<html><b>Primary IP Address Of Node</b>" + SORT_TOOLTIP
            case 2 => "<html><b>Up Time Of Node, DD:HH:MM</b>" + SORT_TOOLTIP
            case 3 => "<html><b>Node Status</b>" + SORT_TOOLTIP
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            // Column 3 uses an animated renderer so PENDING rows show progress until finish sets a
            // final state.
            case 0 => new VisorNodeId8CellRenderer
            case 1 => new VisorTextCellRenderer
            case 2 => new VisorTimeRangeCellRenderer("<b>Node Uptime</b> &#10159; ")
            case 3 => new VisorAnimatedCellRenderer
        }
    }

    override def columnComparator(col: Int): Option[Comparator[_]] = {
        col match {
            // Only the id column gets a custom comparator; None leaves the other columns to
            // default sorting.
            case 0 => NODE_ID8_COMPARATOR
            case _ => None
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

    /**
     * Indexes rows directly, so actualRow must be a model index, not a sorted view index.
     */
    @impl def selectionKeyAt(actualRow: Int): UUID = rows(actualRow).id
}

/*
 * Drives a Swing table that tracks the restart of a set of nodes given by ID. The constructor
 * builds one Row per ID and fails a row at once when the node is unknown or does not allow
 * restart. start() hands a single background task the job of asking the grid to restart the
 * remaining nodes, then polls the topology and pairs each newly appeared node with a pending row
 * on the same host. Row changes and table refreshes are posted to the Swing event queue, and the
 * counters are atomic because both threads touch them. stop() ends polling by shutting down the
 * executor.
 */
package org.renvano.visor.gui.dialogs.restartnodes

import javax.swing.table.{AbstractTableModel, TableCellRenderer}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers.{VisorTextCellRenderer, VisorNodeId8CellRenderer}
import org.renvano.visor.gui.common.table.VisorTableModel
import org.renvano.visor.gui.{VisorGuiUtils}
import org.renvano.visor.gui.dialogs.restartnodes.VisorRestartNodeStatus._
import java.util.UUID
import scala.actors.threadpool.{AtomicInteger, Executors}
import org.renvano.visor.gui.log.VisorLogFormatter._
import org.renvano.visor.gui.model.{VisorGuiModel, VisorNode}
import scala.collection.immutable
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.utils.VisorRunnable._
import util.control.Breaks
import org.renvano.grid.{GridEmptyProjectionException, GridException}

/**
 * Visor restart nodes table model.
 */
final private[restartnodes] class VisorRestartNodesTableModel(nids: Seq[UUID]) extends AbstractTableModel with VisorTableModel {
    /**
     * Polling sleeps 1000 ms between passes and gives up after 30 passes, so pending rows fail
     * after about 30 seconds.
     */
    private[this] val RETRY_WAIT = 1000L
    private[this] val RETRY_CNT = 30

    private[this] val cindy = VisorGuiModel.cindy
    private[this] val cnt = nids.length
    /**
     * Rows keep the order of nids, and getRowCount reports their count.
     */
    private[this] val rows = new Array[Row](cnt)
    private[this] val failCnt = new AtomicInteger()
    private[this] val okCnt = new AtomicInteger()

    /**
     * The single worker thread keeps the restart and polling off the UI thread.
     */
    private[this] val pool = Executors.newSingleThreadExecutor()

    /**
     * This is a one-time snapshot used only to build the rows below.
     */
    private[this] val nodes = cindy.nodesById()

    private[this] var idx = 0

    nids foreach (nid => {
        nodes.get(nid) match {
            case Some(n) =>
                // Restart counts as supported only when the attribute equals the string "true"; if
                // it is absent or has any other value, the row is unsupported.
                val row = Row(nid, host(n), n.ipCanonical, n.attributes.get("org.renvano.restart.enabled") match {
                    case Some(o) => o == "true"
                    case None => false
                })

                // Finishing the row here marks it done, so start() leaves it out of the restart
                // request and the matching loop.
                if (!row.supported) {
                    row.finish(success = false)

                    VisorLogger.wtf("Restart is not supported: " + nodeId(nid), evtNodeId = nid)

                    failCnt.getAndIncrement
                }

                rows(idx) = row
            case None =>
                // Unknown nodes get a null host and IP; the row is already done, so the polling
                // loop never looks it up.
                val row = Row(nid, null, null, false)

                row.finish(success = false)

                rows(idx) = row

                VisorLogger.wtf("Restart failed: " + nodeId(nid), evtNodeId = nid)

                failCnt.getAndIncrement
        }

        idx += 1
    })

    /**
     * @return First IP address of node host.
     */
    def host(n: VisorNode): String = n.host.ips.head

    /**
     * Restarts nodes in background and waits for them to rejoin.
     */
    def start(): Unit = {
        pool.submit(toVisorRunnable(() => {
            /**
             * @return Map from host to node IDs.
             */
            def host2nodes: Map[String, Seq[UUID]] = {
                // Groups the live nodes by first host IP, appending IDs in the order the topology
                // yields them.
                var map = Map.empty[String, Seq[UUID]]

                cindy.nodes().foreach(n => {
                    val host = this.host(n)

                    map.get(host) match {
                        case Some(ids) => map += host -> (ids :+ n.id)
                        case None => map += host -> Seq(n.id)
                    }
                })

                map
            }

            /**
             * @param prev Previous.
             * @param latest Latest.
             * @return "latest - prev" diff.
             */
            def newNodes(prev: immutable.Map[String, Seq[UUID]], latest: immutable.Map[String, Seq[UUID]]) = {
                // For each host in latest, keeps only the IDs absent from prev, and drops hosts
                // found only in prev; e.g. prev a->[n1,n2] and latest a->[n2,n3] give a->[n3].
                var diff = Map.empty[String, Seq[UUID]]

                latest.foreach(e => {
                    prev.get(e._1) match {
                        case Some(p) => diff += e._1 -> e._2.diff(p)
                        case None => diff += e._1 -> e._2
                    }
                })

                diff
            }

            // Initial snapshot.
            var prev = host2nodes

            try {
                // Only rows still pending are restarted, and the snapshot above is taken first, so
                // new IDs of restarted nodes show up in the first diff.
                cindy.restartNodes(rows.filter(!_.done).map(_.id))

                Breaks.breakable({
                    try {
                        var cnt = 1

                        while (!Thread.currentThread().isInterrupted) {
                            // Stays true only if every pending row is matched to a new node during
                            // this pass.
                            var stop = true

                            val latest = host2nodes

                            // Declared var because matched IDs are taken out of it as rows claim
                            // them.
                            var diff = newNodes(prev, latest)

                            prev = latest

                            rows foreach (row => {
                                if (!row.done) {
                                    diff.get(row.host) match {
                                        case Some(neighbors) =>
                                            if (!neighbors.isEmpty) {
                                                // Taking the head off the list gives each pending
                                                // row on a host its own new ID; two rows on host h
                                                // with diff h->[x,y] get x and y.
                                                diff = diff + (row.host -> neighbors.tail)

                                                VisorGuiUtils.eventQueue {
                                                    // finish returns false when the row was already
                                                    // finished, so the new ID, counter and log entry are
                                                    // set only once per row.
                                                    if (row.finish(success = true)) {
                                                        row.newId = neighbors.head

                                                        okCnt.getAndIncrement

                                                        VisorLogger.fyi("Visor restarted node: " + nodeId(row.id) + " -> " + nodeId(row.newId),
                                                            evtNodeId = row.id, evtMacs = cindy.nodesById().get(row.newId).get.host.macs)

                                                        fireTableDataChanged()
                                                    }
                                                }
                                            }
                                            else
                                                // The host is known but has no new node yet, so
                                                // another pass is needed.
                                                stop = false
                                        case None =>
                                            stop = false
                                    }
                                }
                            })

                            // On the last allowed pass, every row still pending is failed and
                            // polling ends.
                            if (cnt >= RETRY_CNT) {
                                rows foreach (row => {
                                    if (!row.done) {
                                        VisorGuiUtils.eventQueue {
                                            row.finish(success = false)
                                            failCnt.getAndIncrement

                                            fireTableDataChanged()
                                        }

                                        VisorLogger.omg("Failed to restart node: " + nodeId(row.id), evtNodeId = row.id)
                                    }
                                })

                                Breaks.break()
                            }

                            cnt += 1

                            // All pending rows were matched during this pass, so nothing is left
                            // to wait for.
                            if (stop)
                                Breaks.break()

                            Thread.sleep(RETRY_WAIT)
                        }
                    }
                    catch {
                        case e: InterruptedException =>
                            // Reached when stop() interrupts the sleep; the interrupt flag is set
                            // again so the worker thread still sees it.
                            if (!pool.isShutdown) pool.shutdownNow()

                            Thread.currentThread().interrupt()
                    }
                })
            }
            catch {
                // Every row is sent to finish(false) and logged, including rows that were already
                // done.
                case e: GridEmptyProjectionException =>
                    rows foreach (row => {
                        VisorGuiUtils.eventQueue {
                            row.finish(success = false)
                            failCnt.getAndIncrement

                            fireTableDataChanged()
                        }

                        VisorLogger.wtf("Attempted to restart non-existing node: " + nodeId(row.id), evtNodeId = row.id)
                    })
                case e: GridException =>
                    rows foreach (row => {
                        VisorGuiUtils.eventQueue {
                            row.finish(success = false)
                            failCnt.getAndIncrement

                            fireTableDataChanged()
                        }

                        VisorLogger.omg("Failed to restart node: " + nodeId(row.id), e, evtNodeId = row.id)
                    })
            }
        }))
    }

    /**
     * Stops background restart tracking.
     */
    def stop(): Unit = {
        // shutdownNow interrupts the running task, which ends in the InterruptedException handler
        // in start().
        pool.shutdownNow()
    }

    /**
     * @return Total number of entries.
     */
    def totalCount() = cnt

    /**
     * @return Number of OK entries.
     */
    def okCount() = okCnt.get()

    /**
     * @return Number of entries not restarted successfully.
     */
    def failCount() = cnt - okCnt.get()


    @impl def isColumnDraggable(col: Int) = true
    @impl def isColumnSortable(col: Int) = true
    @impl def getColumnCount(): Int = 5
    @impl def getRowCount(): Int = cnt
    /**
     * Column indices are the ones Row.value maps, from 0 to 4.
     */
    @impl def getValueAt(rowIdx: Int, colIdx: Int): AnyRef = rows(rowIdx).value(colIdx)

    /**
     * Any column outside 0 to 4 throws a MatchError here, in cellRenderer and in getColumnName.
     */
    @impl def getToolTipText(col: Int): String = col match {
        case 0 => "<html><b>Previous ID8</b>" + SORT_TOOLTIP
        case 1 => "<html><b>New ID8</b>" + SORT_TOOLTIP
        case 2 => "<html><b>Primary IP Address Of Node</b>" + SORT_TOOLTIP
        case 3 => "<html><b>Restart Supported</b>" + SORT_TOOLTIP
        case 4 => "<html><b>Node Status</b>" + SORT_TOOLTIP
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = col match {
        case 0 => new VisorNodeId8CellRenderer
        case 1 => new VisorNodeId8CellRenderer
        case 2 => new VisorTextCellRenderer
        case 3 => new VisorTextCellRenderer
        case 4 => new VisorRestartNodeStatusRenderer
    }

    override def getColumnName(col: Int): String = col match {
        case 0 => "Previous ID8"
        case 1 => "New ID8"
        case 2 => "Node IP"
        case 3 => "Restart Supported"
        case 4 => "Status"
    }

    override def columnWidth(col: Int): Int = col match {
        case 0 => 100 // Previous ID8.
        case 1 => 100 // New ID8.
        case 2 => -150 // Node IP.
        case 3 => 150 // Restart Supported.
        case 4 => 80 // Status.
    }
}

/**
 * Table row with restart state of a single node.
 */
private[restartnodes] case class Row(id: UUID, host: String, ip: String, supported: Boolean) {
    /**
     * Stays null until the polling loop pairs this row with a new node; it is set on the event
     * queue and read by the table.
     */
    @volatile var newId: UUID = _
    /**
     * Every row starts as RESTARTING and can leave that status only through finish.
     */
    @volatile var status: VisorRestartNodeStatus = RESTARTING

    /**
     * A row is done once it has left RESTARTING, whether it ended as RESTARTED or FAILED.
     */
    def done(): Boolean = status != RESTARTING

    /**
     * Only the first call changes the status; it returns whether this call did so, so callers can
     * avoid counting a row twice.
     */
    def finish(success: Boolean): Boolean = {
        if (status == RESTARTING) {
            status = if (success) RESTARTED else FAILED

            true
        }
        else
            false
    }

    /**
     * Column order matches getColumnName: previous ID, new ID, IP, support flag as "yes"/"no",
     * status.
     */
    def value(col: Int) = col match {
        case 0 => id
        case 1 => newId
        case 2 => ip
        case 3 => if (supported) "yes" else "no"
        case 4 => status
    }
}

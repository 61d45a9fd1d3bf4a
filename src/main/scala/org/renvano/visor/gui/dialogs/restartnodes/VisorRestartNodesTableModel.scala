package org.renvano.visor.gui.dialogs.restartnodes

import java.util.{Comparator, UUID}
import javax.swing.table.{AbstractTableModel, TableCellRenderer}
import org.renvano.visor.gui.common.table.VisorActionTableModel
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorNode
import org.renvano.visor.gui.model.data.VisorConnectionKind._
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.log.{VisorLogFormatter, VisorLogger}
import org.renvano.grid.util.scala.impl
import org.renvano.grid.{GridEmptyProjectionException, GridException}

/**
 * Model for nodes restart table.
 */
class VisorRestartNodesTableModel(nids: Seq[UUID]) extends AbstractTableModel with VisorActionTableModel {
    assert(nids != null && nids.nonEmpty)

    /** Delay between restart nodes/check attempts. */
    private[this] val RETRY_WAIT = 1000L

    /** Maximum attempts to check for restarted nodes availability. */
    private[this] val RETRY_CNT = 30

    /** Nodes from cache. */
    private[this] val nodes = VisorGuiModel.cindy.nodesById

    private[this] val rows = nids.sortBy(_.toString).map(nid => nodes.get(nid) match {
        case Some(n) =>
            val cookie = VisorGuiModel.cindy.nodeConfig(nid) match {
                case Some(cfg) => cfg.successFile
                case None => null
            }

            val row = new VisorRestartNodesRow(
                nid,
                cookie,
                n.ipCanonical,
                n.attributes.get("org.renvano.restart.enabled") match {
                    case Some(attr) => attr == "true" && cookie != null
                    case None => false
                },
                n.connectable
            )

            if (!row.supported) {
                row.failed("Restart Is Not Supported")

                VisorLogger.wtf("Restart is not supported: " + VisorLogFormatter.nodeId(nid), nid)

                failed()
            }

            row

        case None =>
            val row = new VisorRestartNodesRow(nid, null, null, restartSupported = false, connectable = false)

            row.failed("Node Not Found")

            VisorLogger.wtf("Restart failed: " + VisorLogFormatter.nodeId(nid), nid)

            failed()

            row
    })

    /**
     * Node host as string.
     *
     * @param n Node.
     */
    def host(n: VisorNode): String = n.host.ips.head

    /**
     * Name of the thread restarting nodes.
     */
    @impl protected def threadName() = "restart-nodes"

    /**
     * Start restarting nodes.
     */
    @impl def start() {
        pool.spawn(() => {
            /**
             * Restart nodes and wait for restarted nodes to appear in topology.
             *
             * @param rows Rows with nodes to restart.
             */
            def restartNodes(rows: Seq[VisorRestartNodesRow])  {
                val restartNids = rows.withFilter(!_.done).map(_.id)

                VisorGuiModel.cindy.restartNodes(restartNids)

                var cnt = 1

                while (rows.count(!_.done) > 0 && !Thread.currentThread().isInterrupted) {
                    try {
                        VisorGuiUtils.perceptualDelay(RETRY_WAIT)

                        // Get actual topology after restarts.
                        val nodes = VisorGuiModel.cindy.topology

                        rows.filterNot(_.done).foreach(row => {
                            nodes.withFilter(node => !restartNids.contains(node.id)).foreach(node => {
                                if (row.id != node.id) {
                                    VisorGuiModel.cindy.nodeConfig(node.id) match {
                                        case Some(cfg) if (row.cookie.equals(cfg.successFile)) =>
                                            VisorGuiUtils.eventQueue({
                                                row.succeeded()

                                                row.newId = node.id

                                                VisorLogger.fyi("Visor restarted node: " +
                                                    VisorLogFormatter.nodeId(row.id) + " -> " +
                                                    VisorLogFormatter.nodeId(node.id), row.id, node.host.macs)

                                                succeed()

                                                cnt = 0

                                                notifyTableDataChanged()
                                            })
                                        case _ => // No-op.
                                    }
                                }
                            })
                        })
                    }
                    catch {
                        case e: InterruptedException => throw e
                        case ignored: Exception => // No-op.
                    }
                    finally {
                        if (cnt >= RETRY_CNT) {
                            rows.foreach(row => {
                                if (!row.done) {
                                    VisorLogger.omg("Failed to restart node: " +
                                        VisorLogFormatter.nodeId(row.id), evtNodeId = row.id)

                                    VisorGuiUtils.eventQueue({
                                        if (!row.done) {
                                            row.timeout()

                                            failed()
                                        }

                                        notifyTableDataChanged()
                                    })
                                }
                            })
                        }
                    }

                    cnt += 1
                }
            }

            try {
                val nodesToRestart = rows.filter(!_.done)

                val onePhaseRestart = VisorGuiModel.cindy.connectionKind == INTERNAL ||
                    VisorGuiModel.cindy.nodes.exists(n => {
                        !nodesToRestart.exists(_.id == n.id) && n.connectable
                    }) ||
                    nodesToRestart
                        .size == 1

                val (batch, watcher) = if (onePhaseRestart)
                    (nodesToRestart, None)
                else {
                    val connectableNode = nodesToRestart.find(_.connectable)

                    (nodesToRestart.filterNot(_ == connectableNode.get), connectableNode)
                }

                try {
                    restartNodes(batch)

                    watcher.foreach(row => {
                        if (VisorGuiModel.cindy.topology.count(_.connectable) <= 1)
                            VisorLogger.wtf("Visor will temporary lose connection to grid " +
                                "while restarting connectable node: " + VisorLogFormatter.nodeId(row.id))

                        restartNodes(Seq(row))
                    })
                }
                catch {
                    case ignored: InterruptedException =>
                        if (!pool.isShutdown) pool.shutdownNow()

                        Thread.currentThread().interrupt()
                }
            }
            catch {
                case _: GridEmptyProjectionException =>
                    rows.foreach(row => {
                        VisorGuiUtils.eventQueue({
                            row.failed("Node Not Found")

                            failed()

                            notifyTableDataChanged()
                        })

                        VisorLogger.wtf("Attempted to restart non-existing node: " +
                            VisorLogFormatter.nodeId(row.id), evtNodeId = row.id)
                    })

                case e: GridException =>
                    rows.foreach(row => {
                        VisorGuiUtils.eventQueue({
                            row.failed("Failed To Restart Node")

                            failed()

                            notifyTableDataChanged()
                        })

                        VisorLogger.omg("Failed to restart node: " +
                            VisorLogFormatter.nodeId(row.id), e, row.id)
                    })
            }
        })
    }

    @impl def getColumnCount() = 5

    @impl def getRowCount() = rows.size
    
    @impl def valueAt(rowIdx: Int, colIdx: Int): Any = {
        val row = rows(rowIdx)

        colIdx match {
            case 0 => row.id
            case 1 => if (row.isTimeout) "Timed Out" else row.newId
            case 2 => row.ip
            case 3 => if (row.supported) "yes" else "no"
            case 4 => row.status
        }
    }

    @impl def getToolTipText(col: Int): String = {
        col match {
            case 0 => VisorGuiUtils.xmlElementToString(
                <html><b>Previous ID8</b>{SORT_TOOLTIP_HTML}</html>
            )

            case 1 => VisorGuiUtils.xmlElementToString(
                <html><b>New ID8</b>{SORT_TOOLTIP_HTML}</html>
            )

            case 2 => VisorGuiUtils.xmlElementToString(
                <html><b>Primary IP Address Of Node</b>{SORT_TOOLTIP_HTML}</html>
            )

            case 3 => VisorGuiUtils.xmlElementToString(
                <html><b>Restart Supported</b>{SORT_TOOLTIP_HTML}</html>
            )

            case 4 => VisorGuiUtils.xmlElementToString(
                <html><b>Node Status</b>{SORT_TOOLTIP_HTML}</html>
            )
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorNodeId8CellRenderer()

            case 1 => new VisorNodeId8CellRenderer()

            case 2 => new VisorTextCellRenderer()

            case 3 => new VisorTextCellRenderer()

            case 4 =>
                new VisorAnimatedCellRenderer(
                    tipMk = (data: AnyRef, row: Int) => rows(row).tooltip.getOrElse(data.toString)
                )
        }
    }

    /** Column comparator. */
    override def columnComparator(col: Int): Option[Comparator[_]] = col match {
        case 0 | 1 => VisorNodeId8CellRenderer.NODE_ID8_COMP
        case _ => None
    }

    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Previous ID8"
            case 1 => "New ID8"
            case 2 => "Node IP"
            case 3 => "Restart Supported"
            case 4 => "Status"
        }
    }

    /**
     * @param col Column index in model.
     * @return Column width.
     */
    override def columnWidth(col: Int) = col match {
        case 0 => 100
        case 1 => 100
        case 2 => -150
        case 3 => 150
        case 4 => 80
    }

    /**
     * @param actualRow Actual row in model.
     * @return Selection key.
     */
    @impl def selectionKeyAt(actualRow: Int) = rows(actualRow).id
}

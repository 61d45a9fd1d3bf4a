package org.renvano.visor.gui.dialogs.stopnodes

import org.renvano.grid.{GridEmptyProjectionException, GridException}
import org.renvano.grid.util.scala.impl
import javax.swing.table._
import java.util.{Comparator, UUID}
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.model._
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.utils.VisorDebug
import org.renvano.visor.gui.model.data.{VisorConnectionKind, VisorNode}
import org.renvano.visor.gui.log.{VisorLogFormatter, VisorLogger}
import org.renvano.visor.gui.common.table.VisorActionTableModel

/**
 * Node stopping table model.
 */
class VisorStopNodesTableModel(nids: Seq[UUID]) extends AbstractTableModel with VisorActionTableModel {
    assert(nids != null)
    assert(nids.nonEmpty)

    /** Number of retries. */
    private[this] val RETRY_CNT = 30

    /** Retry wait interval. */
    private[this] val RETRY_WAIT = 1000L

    private[this] val rows = new Array[VisorStopNodesRow](nids.size)
    val nodes: Map[UUID, VisorNode] = VisorGuiModel.cindy.nodesById
    var idx = 0

    /**
     * Name of the thread that stops nodes.
     *
     * @return Thread name.
     */
    @impl protected def threadName(): String = "stop-nodes"

    nids.sortBy(_.toString).foreach(nid => {
        nodes.get(nid) match {
            case Some(n) => rows(idx) = new VisorStopNodesRow(nid, n.ipCanonical, n.upTime, n.connectable)
            case None =>
                val row: VisorStopNodesRow = new VisorStopNodesRow(nid, null, -1, false)
                row.succeeded
                rows(idx) = row
                succeed()
        }

        idx += 1
    })

    @impl def start() {
        pool.spawn(() => {
            def stopNodes(rows: Seq[VisorStopNodesRow]) {
                // Initiate stopping.
                val stopNids = rows.filter(!_.done).map(_.id)

                VisorGuiModel.cindy.stopNodes(stopNids)

                var cnt = 1

                while (rows.count(!_.done) > 0 && !Thread.currentThread().isInterrupted) {
                    try {
                        perceptualDelay(RETRY_WAIT)

                        rows.filterNot(_.done).foreach(row => {
                            val node = VisorGuiModel.cindy.topology.find(_.id == row.id)

                            val nonStop = if (node.isDefined) {
                                // Node still in topology.
                                true
                            }
                            else {
                                // Node is not in topology, check whether it still answers ping.
                                val ping = VisorGuiModel.cindy.pingNode(row.id)

                                // Node that can not be pinged is marked as succeeded.
                                ping._1
                            }

                            eventQueue({
                                if (nonStop) {
                                    node.foreach(n => row.upTime = n.upTime)
                                }
                                else {
                                    row.succeeded
                                    succeed()

                                    VisorLogger.fyi("Visor stopped node: " + VisorLogFormatter.nodeId(row.id), row.id)
                                }

                                notifyTableDataChanged()
                            })
                        })
                    }
                    catch {
                        case ignored @ (_: GridEmptyProjectionException | _: VisorDriverDisconnectedException) =>
                            rows.filterNot(_.done).foreach(row => {
                                eventQueue({
                                    if (!row.done) {
                                        row.succeeded
                                        succeed()
                                    }

                                    notifyTableDataChanged()
                                })

                                VisorLogger.wtf("Visor stopped node: " + VisorLogFormatter.nodeId(row.id), row.id)
                            })

                        case e: GridException =>
                            rows.filterNot(_.done).foreach(row => {
                                eventQueue({
                                    if (!row.done) {
                                        row.timeout
                                        failed()
                                    }

                                    notifyTableDataChanged()
                                })

                                VisorLogger.omg("Failed to stop node: " + VisorLogFormatter.nodeId(row.id), e, row.id)
                            })
                        case e: InterruptedException => throw e
                        case e: Exception => VisorDebug.printStackTrace(e)
                    }
                    finally {
                        if (cnt >= RETRY_CNT) {
                            rows.foreach(row => {
                                if (!row.done) {
                                    VisorLogger.omg("Failed to stop node: " + VisorLogFormatter.nodeId(row.id), evtNodeId = row.id)

                                    eventQueue({
                                        if (!row.done) {
                                            row.timeout
                                            failed()
                                        }

                                        notifyTableDataChanged()
                                    })
                                }
                            })
                        }

                        cnt += 1
                    }
                }
            }

            try {
                val nodesToStop = rows.filterNot(_.done)

                val connectionKind = VisorGuiModel.cindy.connectionKind

                val onePhaseRestart = connectionKind == VisorConnectionKind.INTERNAL ||
                    VisorGuiModel.cindy.nodes.exists(n => !nodesToStop.exists(r => r.id == n.id) && n.connectable) ||
                    nodesToStop.size == 1

                val (batch, watcher) =
                    if (onePhaseRestart)
                        (nodesToStop, None)
                    else {
                        val connectableNode = nodesToStop.find(_.connectable)

                        (nodesToStop.filterNot(_ == connectableNode.get), connectableNode)
                    }

                stopNodes(batch)

                watcher.foreach(lastConnectable => {
                    VisorLogger.wtf("Visor will lose connection to grid due to stopping all connectable nodes")

                    stopNodes(Seq(lastConnectable))
                })
            }
            catch {
                case ie: InterruptedException =>
                    if (!pool.isShutdown)
                        pool.shutdownNow

                    Thread.currentThread().interrupt()
            }
        })
    }

    @impl def getColumnCount(): Int = {
        4
    }

    @impl def getRowCount(): Int = {
        rows.size
    }

    @impl def valueAt(rowIdx: Int, colIdx: Int): Any = {
        val row = rows(rowIdx)

        colIdx match {
            case 0 => row.id
            case 1 => row.ip
            case 2 => row.upTime
            case 3 => row.status
        }
    }

    @impl def getToolTipText(col: Int): String = {
        col match {
            case 0 => xmlElementToString(
                <html><b>Node ID8</b>{SORT_TOOLTIP_HTML}</html>
            )

            case 1 => xmlElementToString(
                <html><b>Primary IP Address Of Node</b>{SORT_TOOLTIP_HTML}</html>
            )

            case 2 => xmlElementToString(
                <html><b>Up Time Of Node, DD:HH:MM</b>{SORT_TOOLTIP_HTML}</html>
            )

            case 3 => xmlElementToString(
                <html><b>Node Status</b>{SORT_TOOLTIP_HTML}</html>
            )
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorNodeId8CellRenderer

            case 1 => new VisorTextCellRenderer

            case 2 => new VisorTimeRangeCellRenderer(xmlElementToString(<span><b>Node Uptime</b> {"\u27af"} </span>))

            case 3 => new VisorAnimatedCellRenderer
        }
    }

    override def columnComparator(col: Int): Option[Comparator[_]] = {
        col match {
            case 0 => VisorNodeId8CellRenderer.NODE_ID8_COMP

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

    @impl def selectionKeyAt(actualRow: Int): UUID = {
        rows(actualRow).id
    }
}

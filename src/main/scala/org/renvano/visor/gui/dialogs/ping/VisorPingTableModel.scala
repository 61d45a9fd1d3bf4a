package org.renvano.visor.gui.dialogs.ping

import org.renvano.grid.util.scala.impl
import java.lang
import java.util.concurrent.atomic.{AtomicBoolean, AtomicInteger}
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.renderers.VisorAnimationState._
import org.renvano.visor.utils.VisorRunnable._
import javax.swing.table._
import org.renvano.visor.gui.{VisorFormat, VisorGuiUtils}
import org.renvano.visor.gui.model.VisorGuiModel
import java.util.{UUID, Comparator}
import org.renvano.visor.gui.common.table.VisorActionTableModel
import org.renvano.visor.gui.log.{VisorLogFormatter, VisorLogger}

/**
 * 'Ping all nodes' table model.
 *
 * @param nids Nodes to ping.
 */
class VisorPingTableModel(nids: Seq[UUID]) extends AbstractTableModel with VisorActionTableModel {
    assert(nids != null)
    assert(!nids.isEmpty)

    private[this] final val PING_THREAD_CNT = 10
    private[this] final val TIMEOUT = 15000

    private[this] val rows = new Array[VisorPingRow](nids.size)

    val nodes = VisorGuiModel.cindy.nodesById

    var idx = 0

    {
        nids.sortBy(_.toString).foreach(nid => {
            nodes.get(nid) match {
                case Some(n) => rows(idx) = VisorPingRow(nid, n.ipCanonical)
                case None =>
                    val row = VisorPingRow(nid, null)

                    row.status = FAILED
                    row.start = -1
                    row.end = -1

                    rows(idx) = row

                    failCnt.getAndIncrement

                    VisorLogger.omg("Failed to ping: " + VisorLogFormatter.nodeId(row.id), null, row.id)
            }

            idx += 1
        })
    }

    @impl protected def threadName() = "ping"

    /**
     * Starts execution of ping operations.
     */
    @impl def start() {
        val max =
            if (nids.length > PING_THREAD_CNT)
                PING_THREAD_CNT
            else
                nids.length

        val doneCnt = new AtomicInteger()

        val end = System.currentTimeMillis() + TIMEOUT

        val finGuard = new AtomicBoolean()

        for (_ <- 1 to max) {
            pool.submit(toVisorRunnable(() => {
                var idx = doneCnt.getAndIncrement

                try {
                    while (idx < cnt && !Thread.currentThread().isInterrupted && System.currentTimeMillis() < end) {
                        val row = rows(idx)

                        if (!row.done()) {
                            val nodeId = VisorLogFormatter.nodeId(row.id)

                            val now = System.currentTimeMillis()

                            val (ok, _, _) = VisorGuiModel.cindy.pingNode(row.id)

                            val end = System.currentTimeMillis()

                            VisorGuiUtils.eventQueue {
                                row.start = now

                                if (ok) {
                                    if (row.finish(success = true, end)) {
                                        okCnt.getAndIncrement()

                                        VisorLogger.fyi("Visor pinged node %s in %s ms".format(
                                            nodeId,
                                            VisorFormat.number(end - now)
                                        ), row.id)
                                    }
                                }
                                else if (row.finish(success = false)) {
                                    failCnt.getAndIncrement()

                                    VisorLogger.omg("Failed to ping: " + nodeId, null, row.id)
                                }

                                notifyTableDataChanged()
                            }
                        }

                        idx = doneCnt.getAndIncrement
                    }
                }
                catch {
                    case _: InterruptedException =>
                        if (!pool.isShutdown)
                            pool.shutdownNow

                        Thread.currentThread().interrupt()
                }

                // Fail all still pending pings once the timeout has expired.
                if (!pool.isShutdown && System.currentTimeMillis() >= end) {
                    if (finGuard.compareAndSet(false, true)) {
                        try {
                            VisorGuiUtils.eventQueue {
                                var changed = false

                                rows foreach (row => {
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
                            finGuard.compareAndSet(true, false)
                        }
                    }
                }
            }))
        }
    }

    @impl def getColumnCount() = 6

    @impl def getRowCount() = rows.length

    @impl def valueAt(rowIdx: Int, colIdx: Int): Any = {
        val row = rows(rowIdx)

        synchronized {
            colIdx match {
                case 0 => row.id
                case 1 => row.ip
                case 2 => row.start.asInstanceOf[lang.Long]
                case 3 => row.end.asInstanceOf[lang.Long]
                case 4 => if (row.end > 0) row.end - row.start else -1L
                case 5 => row.status
            }
        }
    }

    @impl def getToolTipText(col: Int) = {
        col match {
            case 0 => VisorGuiUtils.xmlElementToString(
                <html><b>Node ID8</b>{SORT_TOOLTIP_HTML}</html>
            )
            case 1 => VisorGuiUtils.xmlElementToString(
                <html><b>Primary IP Address Of Node</b>{SORT_TOOLTIP_HTML}</html>
            )
            case 2 => VisorGuiUtils.xmlElementToString(
                <html><b>Ping Start Time</b>{SORT_TOOLTIP_HTML}</html>
            )
            case 3 => VisorGuiUtils.xmlElementToString(
                <html><b>Ping End Time</b>{SORT_TOOLTIP_HTML}</html>
            )
            case 4 => VisorGuiUtils.xmlElementToString(
                <html><b>Ping Duration (in msec.)</b>{SORT_TOOLTIP_HTML}</html>
            )
            case 5 => VisorGuiUtils.xmlElementToString(
                <html><b>Ping Status</b>{SORT_TOOLTIP_HTML}</html>
            )
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer =
        col match {
            case 0 => new VisorNodeId8CellRenderer
            case 1 => new VisorTextCellRenderer
            case 2 => new VisorTimeStampCellRenderer(VisorGuiUtils.xmlElementToString(
                    <span><b>Ping Started</b> {"\u27af"} </span>
                ),
                ms = true,
                date = false
            )
            case 3 => new VisorTimeStampCellRenderer(VisorGuiUtils.xmlElementToString(
                    <span><b>Ping Completed</b> {"\u27af"} </span>
                ),
                ms = true,
                date = false
            )
            case 4 => new VisorTextCellRenderer(
                align = 0,
                prefix = "",
                suffix = "ms",
                isValid = (x: Any) => x.asInstanceOf[Long] >= 0
            )
            case 5 => new VisorAnimatedCellRenderer
        }

    override def columnComparator(col: Int): Option[Comparator[_]] = {
        col match {
            case 0 => VisorNodeId8CellRenderer.NODE_ID8_COMP
            case _ => None
        }
    }

    override def getColumnName(col: Int) = {
        col match {
            case 0 => "Node ID8"
            case 1 => "Node IP"
            case 2 => "Ping Start"
            case 3 => "Ping End"
            case 4 => "Duration"
            case 5 => "Status"
        }
    }

    override def columnWidth(col: Int) = {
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

        row.id + "-" + row.start
    }
}

/**
 * Descriptor of one ping operation.
 */
private case class VisorPingRow(id: UUID, ip: String) {
    @volatile var status: VisorAnimationState = PENDING
    @volatile var start = 0L
    @volatile var end = 0L

    def done() = status != PENDING

    def finish(success: Boolean, time: Long = -1) = synchronized {
        if (status == PENDING) {
            end = if (success) time else -1
            status = if (success) SUCCESS else FAILED

            true
        }
        else
            false
    }
}

package org.renvano.visor.gui.tabs.dr

import java.util.UUID
import javax.swing.table.TableCellRenderer
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data._
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.grid.util.scala.impl

import scala.collection.mutable
import org.renvano.visor.gui.common.table.VisorFilterableTableModel

/**
 * Specific table model to provide sorting capabilities
 */
class VisorDrSenderHubsTableModel extends VisorFilterableTableModel {
    private[this] var rows = Seq.empty[VisorNode]

    @impl def getColumnCount(): Int = 2

    override def getColumnName(col: Int) = col match {
        case 0 => "Sender Hub ID8"
        case 1 => "Sender Hub IP"
    }

    @impl def getToolTipText(col: Int) = col match {
        case 0 => VisorGuiUtils.xmlElementToString(<html><b>Sender Hub Node ID8</b>{SORT_TOOLTIP_HTML}</html>)
        case 1 => VisorGuiUtils.xmlElementToString(<html><b>Primary IP Address Of Sender Hub Node</b>{SORT_TOOLTIP_HTML}</html>)
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = col match {
        case 0 => new VisorNodeId8CellRenderer
        case 1 => new VisorTextCellRenderer
    }

    @impl def unfilteredRowCount: Int = rows.size

    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        val r = rows(row)

        col match {
            case 0 => r.id
            case 1 => r.ipCanonical
        }
    }

    @impl def selectionKeyAt(actualRow: Int): UUID = rows(actualRow).id

    @impl protected def textToFilter(row: Int): String = ""

    /**
     * Refresh data model.
     */
    def refresh() {
        val newRows = VisorGuiModel.cindy.nodesFor(VisorGuiModel.cindy.drSenderHubs).sortBy(_.id)

        if (rows.nonEmpty || newRows.nonEmpty)
            VisorGuiUtils.eventQueue {
                preserveSelection {() =>
                    rows = newRows

                    notifyTableDataChanged()
                }
            }
    }
}

/**
 * Specific table model to provide sorting capabilities
 */
class VisorDrSenderHubsInMetricsTableModel extends VisorFilterableTableModel {
    /** Row for in-metrics table. */
    private class VisorDrSenderHubInMetricsRow(
        val cacheName: String,
        metrics: VisorDrSenderHubInMetrics) {
        assert(cacheName != null)
        assert(metrics != null)

        var batchesReceived = 0L
        var entriesReceived = 0L
        var bytesReceived = 0L

        update(metrics)

        def update(m: VisorDrSenderHubInMetrics) = {
            assert(m != null)

            batchesReceived += m.batchesReceived
            entriesReceived += m.entriesReceived
            bytesReceived += m.bytesReceived

            this
        }
    }

    private[this] var rows = Seq.empty[VisorDrSenderHubInMetricsRow]

    @impl def getColumnCount(): Int = 4

    override def getColumnName(col: Int) = col match {
        case 0 => "Cache Name"
        case 1 => "Batches Received"
        case 2 => "Entries Received"
        case 3 => "Bytes Received"
    }

    @impl def getToolTipText(col: Int) = col match {
        case 0 => VisorGuiUtils.xmlElementToString(<html><b>Cache Name Sender Hubs Configured To Work With</b>{SORT_TOOLTIP_HTML}</html>)
        case 1 => VisorGuiUtils.xmlElementToString(<html><b>Amount Of Batches Received From Data Nodes</b>{SORT_TOOLTIP_HTML}</html>)
        case 2 => VisorGuiUtils.xmlElementToString(<html><b>Amount Of Entries Received From Data Nodes</b>{SORT_TOOLTIP_HTML}</html>)
        case 3 => VisorGuiUtils.xmlElementToString(<html><b>Amount Of Bytes Received From Data Nodes</b>{SORT_TOOLTIP_HTML}</html>)
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = col match {
        case 0 => new VisorTextCellRenderer
        case 1 => VisorNumberCellRenderer(VisorGuiUtils.xmlElementToString(<html><b>Batches Received From Data Nodes</b> => %s</html>))
        case 2 => VisorNumberCellRenderer(VisorGuiUtils.xmlElementToString(<html><b>Entries Received From Data Nodes</b> => %s</html>))
        case 3 => VisorNumberCellRenderer(
            VisorGuiUtils.xmlElementToString(<html><b>Bytes Received From Data Nodes</b> => %s</html>), VisorNumberCellRendererMode.MEMORY)
    }

    @impl def unfilteredRowCount: Int = rows.size

    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        val r = rows(row)

        col match {
            case 0 => r.cacheName
            case 1 => r.batchesReceived
            case 2 => r.entriesReceived
            case 3 => r.bytesReceived
        }
    }

    @impl def selectionKeyAt(actualRow: Int): String = rows(actualRow).cacheName

    @impl protected def textToFilter(row: Int): String = ""

    /**
     * Refresh data model.
     *
     * @param sndHubs Selected sender hubs.
     */
    def refresh(sndHubs: Iterable[UUID]) {
        assert(sndHubs != null)

        val buf = mutable.Map.empty[String, VisorDrSenderHubInMetricsRow]

        VisorGuiModel.cindy.drHubsMetrics._2
            .filterKeys(nid => sndHubs.exists(_ == nid))
            .foreach {
                case (_, dr) =>
                    dr.senderHubInMetrics.foreach(inMetrics =>
                        inMetrics.foreach {
                            case (cacheName, metrics) => buf.get(cacheName) match {
                                case Some(s) => s.update(metrics)
                                case None => buf += cacheName -> new VisorDrSenderHubInMetricsRow(cacheName, metrics)
                            }
                        }
                    )
            }

        val newRows = buf.values.toSeq.sortBy(_.cacheName)

        if (rows.nonEmpty || newRows.nonEmpty)
            VisorGuiUtils.eventQueue {
                preserveSelection {() =>
                    rows = newRows

                    notifyTableDataChanged()
                }
            }
    }
}

/**
 * Specific table model to provide sorting capabilities
 */
class VisorDrSenderHubsOutMetricsTableModel extends VisorFilterableTableModel {
    /** Row for out-metrics table. */
    private class VisorDrSenderHubOutMetricsRow(
        val rmtDc: Byte,
        metrics: VisorDrSenderHubOutMetrics) {
        assert(metrics != null)

        var batchesSent = 0L
        var batchesAcked = 0L
        var entriesSent = 0L
        var entriesAcked = 0L
        var bytesSent = 0L
        var bytesAcked = 0L
        var avgBatchAckTime = 0.0
        var cnt = 0

        update(metrics)

        def update(m: VisorDrSenderHubOutMetrics) = {
            assert(m != null)

            batchesSent += m.batchesSent
            batchesAcked += m.batchesAcked
            entriesSent += m.entriesSent
            entriesAcked += m.entriesAcked
            bytesSent += m.bytesSent
            bytesAcked += m.bytesAcked
            avgBatchAckTime += m.avgBatchAckTime

            cnt += 1

            this
        }

        def aggregate() {
            avgBatchAckTime = if (cnt > 0) avgBatchAckTime / cnt else -1
        }
    }

    private[this] var rows = Seq.empty[VisorDrSenderHubOutMetricsRow]

    @impl def getColumnCount(): Int = 8

    override def getColumnName(col: Int) = col match {
        case 0 => "Rmt DC"
        case 1 => "Batches Sent"
        case 2 => "Batches Acked"
        case 3 => "Entries Sent"
        case 4 => "Entries Acked"
        case 5 => "Bytes Sent"
        case 6 => "Bytes Acked"
        case 7 => "Avg Batch Ack"
    }

    @impl def getToolTipText(col: Int) = col match {
        case 0 => VisorGuiUtils.xmlElementToString(<html><b>Remote Data Center ID</b>{SORT_TOOLTIP_HTML}</html>)
        case 1 => VisorGuiUtils.xmlElementToString(<html><b>Amount Of Batches Sent To Remote Data Centers</b>{SORT_TOOLTIP_HTML}</html>)
        case 2 => VisorGuiUtils.xmlElementToString(<html><b>Amount Of Sent Batches With Received Acknowledgement From Remote Data Centers</b>{SORT_TOOLTIP_HTML}</html>)
        case 3 => VisorGuiUtils.xmlElementToString(<html><b>Amount Of Entries Sent To Remote Data Centers</b>{SORT_TOOLTIP_HTML}</html>)
        case 4 => VisorGuiUtils.xmlElementToString(<html><b>Amount Of Sent Entries With Received Acknowledgement From Remote Data Centers</b>{SORT_TOOLTIP_HTML}</html>)
        case 5 => VisorGuiUtils.xmlElementToString(<html><b>Amount Of Bytes Sent To Remote Data Centers</b>{SORT_TOOLTIP_HTML}</html>)
        case 6 => VisorGuiUtils.xmlElementToString(<html><b>Amount Of Sent Bytes With Received Acknowledgement From Remote Data Centers</b>{SORT_TOOLTIP_HTML}</html>)
        case 7 => VisorGuiUtils.xmlElementToString(<html><b>Average Batch Acknowledgement In Milliseconds</b>{SORT_TOOLTIP_HTML}</html>)
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = col match {
        case 0 => VisorNumberCellRenderer(
            VisorGuiUtils.xmlElementToString(<html><b>Remote Data Center ID</b> => %s</html>), VisorNumberCellRendererMode.NUMBER)
        case 1 => VisorNumberCellRenderer(VisorGuiUtils.xmlElementToString(<html><b>Batches Sent To Remote Data Centers</b> => %s</html>))
        case 2 => VisorNumberCellRenderer(VisorGuiUtils.xmlElementToString(<html><b>Batches With Received Acknowledgement From Remote Data Centers</b> => %s</html>))
        case 3 => VisorNumberCellRenderer(VisorGuiUtils.xmlElementToString(<html><b>Entries Sent To Remote Data Centers</b> => %s</html>))
        case 4 => VisorNumberCellRenderer(VisorGuiUtils.xmlElementToString(<html><b>Entries With Received Acknowledgement From Remote Data Centers</b> => %s</html>))
        case 5 => VisorNumberCellRenderer(
            VisorGuiUtils.xmlElementToString(<html><b>Bytes Sent To Remote Data Centers</b> => %s</html>), VisorNumberCellRendererMode.MEMORY)
        case 6 => VisorNumberCellRenderer(
            VisorGuiUtils.xmlElementToString(<html><b>Bytes With Received Acknowledgement</b> => %s</html>), VisorNumberCellRendererMode.MEMORY)
        case 7 => VisorNumberCellRenderer(
            VisorGuiUtils.xmlElementToString(<html><b>Average Batch Acknowledgement In Milliseconds</b> => %s</html>), VisorNumberCellRendererMode.TIME)
    }

    @impl def unfilteredRowCount: Int = rows.size

    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        val r = rows(row)

        col match {
            case 0 => r.rmtDc
            case 1 => r.batchesSent
            case 2 => r.batchesAcked
            case 3 => r.entriesSent
            case 4 => r.entriesAcked
            case 5 => r.bytesSent
            case 6 => r.bytesAcked
            case 7 => r.avgBatchAckTime
        }
    }

    @impl def selectionKeyAt(actualRow: Int): Byte = rows(actualRow).rmtDc

    @impl protected def textToFilter(row: Int): String = ""

    /**
     * Refresh data model.
     *
     * @param rmtDcs Selected remote data centers.
     */
    def refresh(rmtDcs: Seq[Byte]) {
        assert(rmtDcs != null)

        val buf = mutable.Map.empty[Byte, VisorDrSenderHubOutMetricsRow]

        (VisorGuiModel.cindy.drHubsMetrics _2).values.foreach(dr => {
            dr.senderHubOutMetrics.foreach(outMetrics =>
                outMetrics.foreach {
                    case (rmtDc, metrics) =>
                        if (rmtDcs.contains(rmtDc)) {
                            buf.get(rmtDc) match {
                                case Some(s) => s.update(metrics)
                                case None => buf += rmtDc -> new VisorDrSenderHubOutMetricsRow(rmtDc, metrics)
                            }
                        }
                }
            )
        })

        val newRows = buf.values.toSeq.sortBy(_.rmtDc)

        newRows.foreach(_.aggregate())

        if (rows.nonEmpty || newRows.nonEmpty)
            VisorGuiUtils.eventQueue {
                preserveSelection {() =>
                    rows = newRows

                    notifyTableDataChanged()
                }
            }
    }
}

/**
 * Specific table model to provide sorting capabilities
 */
class VisorDrSenderRemoteReceiversTableModel extends VisorFilterableTableModel {
    /** Row for table. */
    private case class VisorDrRemoteReceiverRow(rmtDc: Byte, addr: String)

    private[this] var rows = Seq.empty[VisorDrRemoteReceiverRow]

    @impl def getColumnCount(): Int = 2

    override def sortColumns = Seq(0, 1)

    override def getColumnName(col: Int) = col match {
        case 0 => "Remote DC"
        case 1 => "Address"
    }

    @impl def getToolTipText(col: Int) = col match {
        case 0 => VisorGuiUtils.xmlElementToString(<html><b>Remote Data Center ID</b>{SORT_TOOLTIP_HTML}</html>)
        case 1 => VisorGuiUtils.xmlElementToString(<html><b>Remote Receiver Hub Address And Port</b>{SORT_TOOLTIP_HTML}</html>)
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = col match {
        case 0 => VisorNumberCellRenderer(
            VisorGuiUtils.xmlElementToString(<html><b>Remote Data Center ID</b> => %s</html>), VisorNumberCellRendererMode.NUMBER)
        case 1 => new VisorTextCellRenderer
    }

    @impl def unfilteredRowCount: Int = rows.size

    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        val r = rows(row)

        col match {
            case 0 => r.rmtDc
            case 1 => r.addr
        }
    }

    @impl def selectionKeyAt(actualRow: Int): String = {
        val row = rows(actualRow)

        row.rmtDc + "-" + row.addr
    }

    def rmtDcAt(actualRow: Int): Byte = rows(actualRow).rmtDc

    @impl protected def textToFilter(row: Int): String = ""

    /**
     * Refresh data model.
     *
     * @param sndHubs Selected sender hubs.
     */
    def refresh(sndHubs: Iterable[UUID]) {
        assert(sndHubs != null)

        val buf = mutable.Set.empty[VisorDrRemoteReceiverRow]

        sndHubs.foreach(nid => {
            val cfgOpt = VisorGuiModel.cindy.nodeConfig(nid)

            if (cfgOpt.isDefined)
                cfgOpt.get.drSenderHub.foreach((sndCfg) => {
                    sndCfg.connectionConfiguration.foreach((conCfg) => {
                        conCfg.receiverHubAddresses.foreach((adr) => {
                            buf += VisorDrRemoteReceiverRow(conCfg.dataCenterId, adr)
                        })
                    })
                })
        })

        val newRows = buf.toSeq.sortBy(_.rmtDc)

        if (rows.nonEmpty || newRows.nonEmpty)
            VisorGuiUtils.eventQueue {
                preserveSelection {() =>
                    rows = newRows

                    notifyTableDataChanged()
                }
            }
    }
}

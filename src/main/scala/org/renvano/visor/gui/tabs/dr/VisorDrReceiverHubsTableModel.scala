package org.renvano.visor.gui.tabs.dr

import javax.swing.table.TableCellRenderer

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.renderers.{VisorNumberCellRenderer, VisorNumberCellRendererMode, VisorNodeId8CellRenderer, VisorTextCellRenderer}
import org.renvano.visor.gui.common.table.VisorFilterableTableModel
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.{VisorDrReceiverHubInMetrics, VisorDrReceiverHubOutMetrics, VisorNode}

import scala.collection.mutable

/**
 * 'Receiver Hubs' table model.
 */
class VisorDrReceiverHubsTableModel extends VisorFilterableTableModel {
    private[this] var rows = Seq.empty[VisorNode]

    @impl def getColumnCount = 2

    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Rcv Hub ID8"
            case 1 => "Rcv Hub IP"
        }
    }

    @impl def getToolTipText(col: Int) = {
        col match {
            case 0 => xmlElementToString(
                <html><b>Receiver Hub Node ID8</b>{SORT_TOOLTIP_HTML}</html>
            )
            case 1 => xmlElementToString(
                <html><b>Primary IP Address Of Receiver Hub Node</b>{SORT_TOOLTIP_HTML}</html>
            )
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorNodeId8CellRenderer
            case 1 => new VisorTextCellRenderer
        }
    }

    @impl def unfilteredRowCount = rows.size

    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        val m = rows(row)

        col match {
            case 0 => m.id
            case 1 => m.ipCanonical
        }
    }

    @impl def selectionKeyAt(actualRow: Int) = rows(actualRow).id

    @impl protected def textToFilter(row: Int) = "" // Not used.

    def refresh() {
        val newRows = VisorGuiModel.cindy.nodesFor(VisorGuiModel.cindy.drReceiverHubs).sortBy(_.id)

        if (rows.nonEmpty || newRows.nonEmpty)
            eventQueue {
                preserveSelection {
                    rows = newRows

                    notifyTableDataChanged()
                }
            }
    }
}

class VisorDrReceiverHubsInMetricsTableModel extends VisorFilterableTableModel {
    private[this] var rows = Seq.empty[VisorDrReceiverHubInMetricsRow]

    @impl def getColumnCount: Int = 4

    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Remote DC"
            case 1 => "Batches Received"
            case 2 => "Entries Received"
            case 3 => "Bytes Received"
        }
    }

    @impl def getToolTipText(col: Int) = {
        col match {
            case 0 => xmlElementToString(
                <html><b>Remote Data Center ID</b>{SORT_TOOLTIP_HTML}</html>
            )
            case 1 => xmlElementToString(
                <html><b>Amount Of Batches Received</b>{SORT_TOOLTIP_HTML}</html>
            )
            case 2 => xmlElementToString(
                <html><b>Amount Of Entries Received</b>{SORT_TOOLTIP_HTML}</html>
            )
            case 3 => xmlElementToString(
                <html><b>Amount Of Bytes Received</b>{SORT_TOOLTIP_HTML}</html>
            )
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => VisorNumberCellRenderer(xmlElementToString(<html><b>Remote Data Center ID</b>{" => %s"}</html>), VisorNumberCellRendererMode.NUMBER)
            case 1 => VisorNumberCellRenderer(xmlElementToString(<html><b>Batches Received</b>{" => %s"}</html>))
            case 2 => VisorNumberCellRenderer(xmlElementToString(<html><b>Entries Received</b>{" => %s"}</html>))
            case 3 => VisorNumberCellRenderer(xmlElementToString(<html><b>Bytes Received</b>{" => %s"}</html>), VisorNumberCellRendererMode.MEMORY)
        }
    }

    @impl def unfilteredRowCount = rows.length

    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        val m = rows(row)

        val v = col match {
            case 0 => m.rmtDc
            case 1 => m.batchesReceived
            case 2 => m.entriesReceived
            case 3 => m.bytesReceived
        }

        v
    }

    @impl def selectionKeyAt(actualRow: Int): Byte = rows(actualRow).rmtDc

    @impl protected def textToFilter(row: Int) = "" // Not used.

    /**
     * @param rcvHubs IDs of receiver hub nodes to collect metrics from.
     */
    def refresh(rcvHubs: Iterable[java.util.UUID]) {
        assert(rcvHubs != null)

        val buf = mutable.Map.empty[Byte, VisorDrReceiverHubInMetricsRow]

        // Sum input metrics of the given receiver hubs per remote data center.
        for ((nid, dr) <- VisorGuiModel.cindy.drHubsMetrics._2.filterKeys(nid => rcvHubs.exists(_ == nid));
             inMetrics <- dr.receiverHubInMetrics;
             (rmtDc, metrics) <- inMetrics) {
            buf.get(rmtDc) match {
                case Some(r) ⇒ r.update(metrics)
                case None ⇒ buf += rmtDc -> new VisorDrReceiverHubInMetricsRow(rmtDc, metrics)
            }
        }

        val newRows = buf.values.toSeq.sortBy(_.rmtDc)

        if (rows.nonEmpty || newRows.nonEmpty) {
            eventQueue {
                preserveSelection {
                    rows = newRows
                    notifyTableDataChanged()
                }
            }
        }
    }

    /**
     * Receiver hub input metrics row.
     *
     * @param rmtDc Remote data center ID.
     * @param metrics Input metrics.
     */
    private class VisorDrReceiverHubInMetricsRow(val rmtDc: Byte, metrics: VisorDrReceiverHubInMetrics) {
        assert(metrics != null)

        var batchesReceived: Long = _

        var entriesReceived: Long = _

        var bytesReceived: Long = _

        update(metrics)

        /**
         * Update metrics.
         *
         * @param m Input metrics.
         * @return Receiver hub input metrics row.
         */
        def update(m: VisorDrReceiverHubInMetrics): VisorDrReceiverHubInMetricsRow = {
            assert(m != null)

            batchesReceived += m.batchesReceived
            entriesReceived += m.entriesReceived
            bytesReceived += m.bytesReceived

            this
        }
    }
}

class VisorDrReceiverHubsOutMetricsTableModel extends VisorFilterableTableModel {
    private[this] var rows = Seq.empty[VisorDrReceiverHubOutMetricsRow]

    @impl def getColumnCount = 9

    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Rcv Hub ID8"
            case 1 => "Rcv Hub IP"
            case 2 => "Batches Sent"
            case 3 => "Batches Acked"
            case 4 => "Avg Batch Ack"
            case 5 => "Entries Sent"
            case 6 => "Entries Acked"
            case 7 => "Bytes Sent"
            case 8 => "Bytes Acked"
        }
    }

    @impl def getToolTipText(col: Int) = {
        col match {
            case 0 => xmlElementToString(
                <html><b>Receiver Hub Node ID8</b>{SORT_TOOLTIP_HTML}</html>
            )
            case 1 => xmlElementToString(
                <html><b>Primary IP Address Of Receiver Hub Node</b>{SORT_TOOLTIP_HTML}</html>
            )
            case 2 => xmlElementToString(
                <html><b>Amount Of Batches Sent To Caches</b>{SORT_TOOLTIP_HTML}</html>
            )
            case 3 => xmlElementToString(
                <html><b>Amount Of Batches Stored In Caches</b>{SORT_TOOLTIP_HTML}</html>
            )
            case 4 => xmlElementToString(
                <html><b>Average Batch Acknowledgement In Milliseconds</b>{SORT_TOOLTIP_HTML}</html>
            )
            case 5 => xmlElementToString(
                <html><b>Amount Of Entries Sent To Caches</b>{SORT_TOOLTIP_HTML}</html>
            )
            case 6 => xmlElementToString(
                <html><b>Amount Of Entries Stored In Caches</b>{SORT_TOOLTIP_HTML}</html>
            )
            case 7 => xmlElementToString(
                <html><b>Amount Of Bytes Sent To Caches</b>{SORT_TOOLTIP_HTML}</html>
            )
            case 8 => xmlElementToString(
                <html><b>Amount Of Bytes Stored In Caches</b>{SORT_TOOLTIP_HTML}</html>
            )
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorNodeId8CellRenderer
            case 1 => new VisorTextCellRenderer
            case 2 => VisorNumberCellRenderer(xmlElementToString(<html><b>Batches Sent To Caches</b>{" => %s"}</html>))
            case 3 => VisorNumberCellRenderer(xmlElementToString(<html><b>Batches Stored In Caches</b>{" => %s"}</html>))
            case 4 => VisorNumberCellRenderer(xmlElementToString(<html><b>Average Batch Acknowledgement</b>{" => %s"}</html>), VisorNumberCellRendererMode.TIME)
            case 5 => VisorNumberCellRenderer(xmlElementToString(<html><b>Entries Sent To Caches</b>{" => %s"}</html>))
            case 6 => VisorNumberCellRenderer(xmlElementToString(<html><b>Entries Stored In Caches</b>{" => %s"}</html>))
            case 7 => VisorNumberCellRenderer(xmlElementToString(<html><b>Bytes Sent To Caches</b>{" => %s"}</html>), VisorNumberCellRendererMode.MEMORY)
            case 8 => VisorNumberCellRenderer(xmlElementToString(<html><b>Bytes Stored In Caches</b>{" => %s"}</html>), VisorNumberCellRendererMode.MEMORY)
        }
    }

    @impl def unfilteredRowCount = rows.length

    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        val m = rows(row)

        val v = col match {
            case 0 => m.rcvHub.id
            case 1 => m.rcvHub.ipCanonical
            case 2 => m.batchesSent
            case 3 => m.batchesAcked
            case 4 => m.avgBatchAckTime
            case 5 => m.entriesSent
            case 6 => m.entriesAcked
            case 7 => m.bytesSent
            case 8 => m.bytesAcked
        }

        v
    }

    @impl def selectionKeyAt(actualRow: Int) = rows(actualRow).rcvHub.id

    @impl protected def textToFilter(row: Int) = "" // Not used.

    def refresh() {
        val buf = mutable.ArrayBuffer.empty[VisorDrReceiverHubOutMetricsRow]

        for ((rcvHubId, dr) <- VisorGuiModel.cindy.drHubsMetrics._2;
             node <- VisorGuiModel.cindy.nodesById.get(rcvHubId);
             outMetrics <- dr.receiverHubOutMetrics)
            buf += new VisorDrReceiverHubOutMetricsRow(node, outMetrics)

        val newRows = buf.toSeq.sortBy(_.rcvHub.id)

        if (rows.nonEmpty || newRows.nonEmpty)
            eventQueue {
                preserveSelection {
                    rows = newRows

                    notifyTableDataChanged()
                }
            }
    }

    /**
     * Receiver output metrics row.
     *
     * @param rcvHub Receiver node.
     * @param metrics Output metrics from receiver hub.
     */
    private class VisorDrReceiverHubOutMetricsRow(
        val rcvHub: VisorNode,
        metrics: VisorDrReceiverHubOutMetrics
    ) {
        assert(metrics != null)

        val batchesSent: Int = metrics.batchesSent

        val entriesSent: Long = metrics.entriesSent

        val bytesSent: Long = metrics.bytesSent

        val batchesAcked: Int = metrics.batchesAcked

        val entriesAcked: Long = metrics.entriesAcked

        val bytesAcked: Long = metrics.bytesAcked

        val avgBatchAckTime: Double = metrics.avgBatchAckTime
    }
}

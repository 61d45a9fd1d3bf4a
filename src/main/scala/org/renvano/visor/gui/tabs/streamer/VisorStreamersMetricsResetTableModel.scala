package org.renvano.visor.gui.tabs.streamer

import java.util.{Comparator, UUID}
import javax.swing.table.{AbstractTableModel, TableCellRenderer}

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table.VisorActionTableModel
import org.renvano.visor.gui.log.{VisorLogFormatter, VisorLogger}
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.utils.VisorRunnable._

/**
 * Streamers metrics reset table model.
 */
private class VisorStreamersMetricsResetTableModel(
    streamerNames: Seq[String]) extends AbstractTableModel with VisorActionTableModel {
    assert(streamerNames != null)
    assert(streamerNames.nonEmpty)

    /** */
    private[this] val streamers = VisorGuiModel.cindy.streamers

    /** One row per streamer and node that runs it, sorted by streamer name and node ID. */
    private[this] val rows = (for (s <- streamerNames) yield {
        (for (nid <- streamers.filter(p => p._2.exists(_.name == s)).keys;
                n <- VisorGuiModel.cindy.nodesById.get(nid)) yield
            new VisorStreamersMetricsResetRow(s, n.id, n.ipCanonical))
    }).flatten.sortBy(r => (r.streamer, r.nid.toString))

    /** */
    @impl protected def threadName(): String = "streamers-metrics-reset"

    /**
     * @param row Failed row.
     * @param e Optional exception.
     */
    private[this] def failed(row: VisorStreamersMetricsResetRow, e: Exception) {
        fail()
        VisorLogger.omg("Visor failed to reset streamer %s metrics at node: %s.".format(
            VisorLogFormatter.streamerId(row.streamer), VisorLogFormatter.nodeId(row.nid)), e)

        VisorGuiUtils.eventQueue(() => {
            row.finish(success = false)

            notifyTableDataChanged()
        })
    }

    /**
     * Starts metrics reset in background threads.
     */
    @impl def start() {
        for (row <- rows)
            pool.submit(() => {
                if (VisorGuiModel.cindy.streamerMetricsReset(row.nid, row.streamer)) {
                    ok()

                    VisorLogger.fyi("Visor reset streamer %s metrics at node: %s.".format(
                        VisorLogFormatter.streamerId(row.streamer),
                        VisorLogFormatter.nodeId(row.nid)))

                    VisorGuiUtils.eventQueue(() => {
                        row.finish(success = true)

                        notifyTableDataChanged()
                    })
                }
                else
                    failed(row, null)
            })

    }

    /**
     * @return Row count in model.
     */
    @impl def getRowCount(): Int = {
        rows.size
    }

    /**
     * @return Column count in model.
     */
    @impl def getColumnCount(): Int = {
        4
    }

    /**
     * @param row Row index.
     * @param col Column index.
     * @return Object value in specified row and column.
     */
    @impl def valueAt(row: Int, col: Int): Any = {
        val sm = rows(row)

        (col: @unchecked) match {
            case 0 => sm.streamer
            case 1 => sm.nid
            case 2 => sm.ip
            case 3 => sm.status
        }
    }

    /**
     * @return Tool tip for table's header.
     * @param col Column index.
     */
    @impl def getToolTipText(col: Int): String = {
        (col: @unchecked) match {
            case 0 =>
                VisorGuiUtils.xmlElementToString(
                    <html><b>Streamer</b>{SORT_TOOLTIP_HTML}</html>
                )

            case 1 =>
                VisorGuiUtils.xmlElementToString(
                    <html><b>Node ID8</b>{SORT_TOOLTIP_HTML}</html>
                )

            case 2 =>
                VisorGuiUtils.xmlElementToString(
                    <html><b>Primary IP Address Of Node</b>{SORT_TOOLTIP_HTML}</html>
                )

            case 3 =>
                VisorGuiUtils.xmlElementToString(
                    <html><b>Status</b>{SORT_TOOLTIP_HTML}</html>
                )
        }
    }

    /**
     * @return Cell renderer for specified column.
     *  @param col Column index in column model.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer = (col: @unchecked) match {
        case 0 => new VisorTextCellRenderer
        case 1 => new VisorNodeId8CellRenderer
        case 2 => new VisorTextCellRenderer
        case 3 => new VisorAnimatedCellRenderer
    }

    /**
     * @return Column comparator or `None` if default comparator should be used.
     * @param col Column index in column model.
     */
    override def columnComparator(col: Int): Option[Comparator[_]] = col match {
        case 1 => VisorNodeId8CellRenderer.NODE_ID8_COMP
        case _ => None // Use default comparator.
    }

    /**
     * @param col Column index in column model.
     * @return Column title.
     */
    override def getColumnName(col: Int): String = col match {
        case 0 => "Streamer"
        case 1 => "Node ID8"
        case 2 => "Node IP"
        case 3 => "Status"
    }

    /**
     * @param col Column index in column model.
     * @return Column width.
     */
    override def columnWidth(col: Int): Int = 100

    /**
     * @param actualRow Row index.
     * @return Unique object identifier at given row.
     */
    @impl def selectionKeyAt(actualRow: Int): UUID = rows(actualRow).nid

    /**
     * @return Pair of column indexes to sort initially.
     */
    override def sortColumns = Seq(0, 1)
}

package org.renvano.visor.gui.tabs.streamer

import javax.swing.table.TableCellRenderer
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers.{VisorAnimatedCellRenderer, VisorNodeId8CellRenderer, VisorTextCellRenderer}
import java.util.Comparator
import org.renvano.visor.gui.common.renderers.VisorNodeId8CellRenderer._
import org.renvano.visor.gui.common.table.VisorActionTableModel
import org.renvano.visor.gui.model.VisorGuiModel
import javax.swing.table.AbstractTableModel
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.log.VisorLogFormatter._
import org.renvano.visor.gui.log.VisorLogger._
import org.renvano.visor.utils.VisorRunnable._

/**
 * Streamer reset model.
 *
 * Constructs model of streamers, which will be reset.
 *
 * @param streamerNames List of streamer names to reset.
 */
private class VisorStreamersResetTableModel(streamerNames: Seq[String]) extends AbstractTableModel
    with VisorActionTableModel {

    assert(streamerNames != null)

    /** Streamers grouped by node ID . */
    private[this] val streamers = VisorGuiModel.cindy.streamers

    /** Rows to show in table. */
    private[this] val rows = streamerNames.map(s =>
        streamers.filter(_._2.exists(_.name == s)).keys.
            flatMap(nid => VisorGuiModel.cindy.nodesById.get(nid)).
            map(n => new VisorStreamersResetRow(s, n.id, n.ipCanonical))
    ).flatten.sortBy(r => (r.streamer, r.nid.toString))

    @impl protected def threadName() = "streamers-reset"

    /**
     * @param row Action row.
     * @param e Exception.
     */
    private[this] def failed(row: VisorStreamersResetRow, e: Exception) {
        fail()

        omg("Visor failed to reset streamer %s at node: %s."
            .format(streamerId(row.streamer), nodeId(row.nid)), e)

        VisorGuiUtils.eventQueue {
            row.finish(success = false)

            notifyTableDataChanged()
        }
    }

    /**
     * Just start.
     */
    @impl def start() {
        rows.foreach(r => {
            pool.submit(() => {
                if (VisorGuiModel.cindy.streamerReset(r.nid, r.streamer)) {
                    ok()

                    fyi("Visor reset streamer %s at node: %s."
                        .format(streamerId(r.streamer), nodeId(r.nid)))

                    VisorGuiUtils.eventQueue {
                        r.finish(success = true)

                        notifyTableDataChanged()
                    }
                }
                else
                    failed(r, null)
            })
        })
    }

    /** Number of columns. */
    @impl def getColumnCount() = 4

    /** Number of rows. */
    @impl def getRowCount() = rows.size

    /** Access data by row and column. */
    @impl def valueAt(row: Int, col: Int): Any = {
        val sm = rows(row)
        col match {
            case 0 => sm.streamer
            case 1 => sm.nid
            case 2 => sm.ip
            case 3 => sm.status
        }
    }

    /** Column tooltips. */
    @impl def getToolTipText(col: Int) = {
        import VisorGuiUtils._

        col match {
            case 0 => xmlElementToString(<html><b>Streamer</b>{SORT_TOOLTIP_HTML}</html>)
            case 1 => xmlElementToString(<html><b>Node ID8</b>{SORT_TOOLTIP_HTML}</html>)
            case 2 => xmlElementToString(<html><b>Primary IP Address Of Node</b>{SORT_TOOLTIP_HTML}</html>)
            case 3 => xmlElementToString(<html><b>Status</b>{SORT_TOOLTIP_HTML}</html>)
        }
    }

    /**
     * Renderer for given column.
     *
     * @param col Column index in the model.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorTextCellRenderer
            case 1 => new VisorNodeId8CellRenderer
            case 2 => new VisorTextCellRenderer
            case 3 => new VisorAnimatedCellRenderer
        }
    }

    /**
     * Comparator for given column, if any.
     *
     * @param col Column index in the model.
     */
    override def columnComparator(col: Int): Option[Comparator[_]] = {
        col match {
            case 1 => NODE_ID8_COMP

            case _ => None
        }
    }

    /** Column names. */
    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Streamer"
            case 1 => "Node ID8"
            case 2 => "Node IP"
            case 3 => "Status"
        }
    }

    override def columnWidth(col: Int) = 100

    /**
     * Selection key at the given visual row.
     *
     * @param actualRow Actual row.
     */
    @impl def selectionKeyAt(actualRow: Int): String = {
        val row = rows(actualRow)

        row.streamer + row.nid.toString
    }

    /** Initial order. */
    override def sortColumns = Seq(0, 1)
}

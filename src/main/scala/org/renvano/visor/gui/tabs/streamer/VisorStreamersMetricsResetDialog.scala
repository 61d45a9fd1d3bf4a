package org.renvano.visor.gui.tabs.streamer

import java.awt.Window
import java.util.UUID
import java.util.Comparator
import javax.swing.table.{AbstractTableModel, TableCellRenderer}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.VisorActionDialog
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.renderers.VisorAnimationState._
import org.renvano.visor.gui.common.table.VisorActionTableModel
import org.renvano.visor.gui.log.VisorLogger._
import org.renvano.visor.gui.log.VisorLogFormatter
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.utils.VisorRunnable._

/**
 * Streamer metrics reset dialog.
 *
 * @param streamerNames Streamer names to reset metrics for.
 */
class VisorStreamersMetricsResetDialog(streamerNames: Seq[String], win: Window)
    extends VisorActionDialog(
        win,
        new VisorStreamersMetricsResetTableModel(streamerNames),
        xmlElementToString(
            <html><b>Closes</b>Reset Streamers Metirics Dialog</html>
        ),
        "clock_history",
        "Reset Streamers Metrics",
        "Streamers {" + streamerNames.size + ":b}"
) {
    // No-op.
}

/**
 * Streamer metrics reset dialog companion object.
 */
object VisorStreamersMetricsResetDialog {
    /**
     * Creates new dialog and make it visible.
     *
     * @param streamersNames Streamers names to open dialog for.
     */
    def openFor(streamersNames: Seq[String], win: Window) {
        new VisorStreamersMetricsResetDialog(streamersNames, win).centerShow()
    }
}

/**
 * Data for single table row.
 *
 * @param streamer Streamer name.
 * @param nid Node ID.
 * @param ip IP address of node.
 */
private case class VisorStreamersMetricsResetRow(
    streamer: String,
    nid: UUID,
    ip: String
) {
    /** Resetting status. */
    @volatile private var status = PENDING

    /**
     * Completes progress bar.
     *
     * @param success Whether reset was successful or not.
     */
    def finish(success: Boolean) {
        status = if (success) VisorAnimationState.SUCCESS else VisorAnimationState.FAILED
    }

    /**
     * Value for given column.
     *
     * @param col Column index.
     */
    def value(col: Int) = {
        col match {
            case 0 => streamer
            case 1 => nid
            case 2 => ip
            case 3 => status
        }
    }
}

/**
 * Streamers metrics reset table model.
 *
 * @param streamerNames Streamers names to reset metrics for.
 */
private class VisorStreamersMetricsResetTableModel(streamerNames: Seq[String])
    extends AbstractTableModel with VisorActionTableModel {
    assert(streamerNames != null)
    assert(streamerNames.nonEmpty)

    @impl protected def threadName(): String = "streamers-metrics-reset"

    private[this] val streamers = VisorGuiModel.cindy.streamers

    /** Table rows. */
    private[this] val rows = streamerNames.flatMap(s =>
        streamers.filter(_._2.exists(_.name == s)).keys.flatMap(VisorGuiModel.cindy.nodesById.get(_)).map(n =>
            VisorStreamersMetricsResetRow(s, n.id, n.ipCanonical))
    )

    private[this] def failed(row: VisorStreamersMetricsResetRow, e: Exception) {
        failCnt.getAndIncrement()

        omg("Visor failed to reset streamer %s metrics at node: %s.".format(
            VisorLogFormatter.streamerId(row.streamer), VisorLogFormatter.nodeId(row.nid)), e)

        eventQueue {
            row.finish(false)

            notifyTableDataChanged()
        }
    }

    @impl def start() {
        for (row <- rows)
            pool.submit(toVisorRunnable(() => {
                if (VisorGuiModel.cindy.streamerMetricsReset(row.nid, row.streamer)) {
                    okCnt.getAndIncrement()

                    fyi("Visor reset streamer %s metrics at node: %s.".format(
                        VisorLogFormatter.streamerId(row.streamer), VisorLogFormatter.nodeId(row.nid)))

                    eventQueue {
                        row.finish(true)

                        notifyTableDataChanged()
                    }
                }
                else
                    failed(row, null)
            }))
    }

    @impl def getColumnCount(): Int = 4

    @impl def getRowCount(): Int = rows.size

    @impl def valueAt(row: Int, col: Int) = rows(row).value(col)

    @impl def getToolTipText(col: Int): String = {
        col match {
            case 0 => "<html><b>Streamer</b>" + SORT_TOOLTIP
            case 1 => "<html><b>Node ID8</b>" + SORT_TOOLTIP
            case 2 => "<html><b>Primary IP Address Of Node</b>" + SORT_TOOLTIP
            case 3 => "<html><b>Status</b>" + SORT_TOOLTIP
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorTextCellRenderer()
            case 1 => new VisorNodeId8CellRenderer()
            case 2 => new VisorTextCellRenderer()
            case 3 => new VisorAnimatedCellRenderer()
        }
    }

    override def columnComparator(col: Int): Option[Comparator[_]] =
        if (col == 1) VisorNodeId8CellRenderer.NODE_ID8_COMPARATOR
        else None

    override def getColumnName(col: Int) = {
        col match {
            case 0 => "Streamer"
            case 1 => "Node ID8"
            case 2 => "Node IP"
            case 3 => "Status"
        }
    }

    override def columnWidth(col: Int): Int = 100

    @impl def selectionKeyAt(actualRow: Int): UUID = rows(actualRow).nid
}

package org.renvano.visor.gui.tabs.sql

import org.apache.ignite.internal.util.scala.impl
import javax.swing.table._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.utils.VisorDebug
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table.{VisorActionTableModelRow, VisorActionTableModel}
import java.awt.Window
import java.util.{Comparator, UUID}
import org.renvano.visor.gui.log.{VisorLogFormatter, VisorLogger}
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.common.VisorComparator

/**
 * Reset Cache Query Metrics dialog.
 */
class VisorQueriesDetailMetricsResetDialog(win: Window) extends VisorActionDialog(
    win,
    new VisorQueriesDetailMetricsResetTableModel,
    <html><b>Closes</b> Reset Cache Query Metrics Dialog</html>,
    "clock_history",
    "Reset History",
    "Reset Queries Monitoring History",
    "No Nodes To Reset Queries Monitoring History") {
    // No-op.
}

/**
 * Companion object that does initialization of the dialog.
 */
object VisorQueriesDetailMetricsResetDialog extends Serializable {
    /**
     * Creates and shows new dialog for resetting cache queries history.
     *
     * @param win Parent window.
     */
    def openFor(win: Window) {
        val dlg = new VisorQueriesDetailMetricsResetDialog(win)

        dlg.centerShow()
    }
}

/**
 * Row in data nodes table.
 *
 * @param nid Node ID.
 * @param ip Canonical IP.
 */
private case class VisorQueriesDetailMetricsResetRow(
    nid: UUID,
    ip: String
) extends VisorActionTableModelRow

/**
 * Nodes table model to show nodes where queries monitoring history is reset.
 */
private class VisorQueriesDetailMetricsResetTableModel extends AbstractTableModel with VisorActionTableModel {
    /** Actual rows collection. */
    private[this] val rows = VisorGuiModel.cindy.nodes().map(n =>
        VisorQueriesDetailMetricsResetRow(n.id(), n.ipCanonical)).sortBy(_.nid.toString)

    @impl def getColumnCount() = 3

    @impl def getRowCount() = rows.size

    @impl def valueAt(row: Int, col: Int): Any = {
        val r = rows(row)

        col match {
            case 0 => r.nid
            case 1 => r.ip
            case 2 => r.state
        }
    }

    @impl def getToolTipTextXml(col:Int) =  col match {
        case 0 => <html><b>Node ID8</b>{SORT_TOOLTIP_HTML}</html>
        case 1 => <html><b>Primary IP Address Of Node</b>{SORT_TOOLTIP_HTML}</html>
        case 2 => <html><b>Status</b>{SORT_TOOLTIP_HTML}</html>
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = col match {
        case 0 => new VisorNodeId8CellRenderer
        case 1 => new VisorTextCellRenderer
        case 2 => new VisorAnimatedCellRenderer
    }

    override def columnComparator(col: Int): Option[Comparator[_]] = col match {
        case 0 => VisorComparator.NODE_ID8_COMP
        case _ => None
    }

    override def getColumnName(col: Int) = col match {
        case 0 => "Node ID8"
        case 1 => "Node IP"
        case 2 => "Status"
    }

    @impl def selectionKeyAt(actualRow: Int) = rows(actualRow).nid

    @impl protected def threadName() = "queries-monitoring-reset"

    @impl def start() {
        pool.spawn("resetQueriesHistory") {
            for (row <- rows) {
                VisorDebug.debugModel()

                try {
                    if (VisorGuiModel.cindy.queryResetDetailMetrics(row.nid)) {
                        VisorLogger.fyi("Visor reset queries monitoring history at node: %s."
                            .format(VisorLogFormatter.nodeId(row.nid)))

                        VisorGuiUtils.eventQueue {
                            succeed()

                            row.succeed()

                            notifyTableDataChanged()
                        }
                    }
                    else
                        failed(row, null)
                }
                catch {
                    case e: Exception =>
                        failed(row, e)
                }
            }
        }
    }

    /**
     * Failed row.
     *
     * @param row Failed row.
     * @param e Exception (`null` if node did not confirm reset).
     */
    private[this] def failed(row: VisorQueriesDetailMetricsResetRow, e: Exception) {
        VisorLogger.omg("Visor failed to reset queries monitoring history at node: %s."
            .format(VisorLogFormatter.nodeId(row.nid)), e)

        VisorGuiUtils.eventQueue {
            failed()

            row.failed()

            notifyTableDataChanged()
        }
    }
}

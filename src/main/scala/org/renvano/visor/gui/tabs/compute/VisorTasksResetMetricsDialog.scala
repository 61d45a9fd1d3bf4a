package org.renvano.visor.gui.tabs.compute

import java.awt.Window
import java.util.{Comparator, UUID}
import javax.swing.table.{AbstractTableModel, TableCellRenderer}

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.VisorActionDialog
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table.VisorActionTableModel
import org.renvano.visor.gui.log.{VisorLogFormatter, VisorLogger}
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorNode
import org.renvano.visor.utils.VisorRunnable._

/**
 * Reset metrics dialog window.
 */
class VisorTasksResetMetricsDialog(nodes: Seq[VisorNode], win: Window)
    extends VisorActionDialog(
        win,
        new VisorTasksResetMetricsTableModel(nodes),
        xmlElementToString(<html><b>Closes</b> Reset Compute Metrics Dialog</html>),
        "clock_history",
        "Reset Compute Metrics",
        s"Reset Metrics For Nodes: {${nodes.length}:b}") {
}

/**
 * Companion object.
 */
object VisorTasksResetMetricsDialog {
    /**
     * Opens Visor reset metrics dialog window.
     *
     * @param nodes Collection of nodes to reset metrics for.
     * @param win Parent window.
     */
    def openFor(nodes: Seq[VisorNode], win: Window) {
        new VisorTasksResetMetricsDialog(nodes, win).centerShow()
    }
}

/**
  * Row in tasks reset metrics table model.
  *
  * @param nid Node ID.
  * @param ip Node IP address.
  */
private case class VisorTasksResetMetricsRow(
    val nid: UUID,
    val ip: String) {
    /** Animation state. */
    @volatile var status = VisorAnimationState.PENDING

    /**
     * Finish reset metrics for table row.
     */
    def finish(success: Boolean) {
        status = if (success) VisorAnimationState.SUCCESS else VisorAnimationState.FAILED
    }
}

/**
 * Table model for reset tasks metrics.
 *
 * @param nodes List of nodes to reset metrics for.
 */
private class VisorTasksResetMetricsTableModel(nodes: Seq[VisorNode]) extends AbstractTableModel
    with VisorActionTableModel {
    assert(nodes != null)
    assert(nodes.nonEmpty)

    /** Table rows, sorted by node ID. */
    private[this] val rows = nodes.map(
        n => VisorTasksResetMetricsRow(n.id, n.ipCanonical)).
        sortBy(_.nid.toString)

    @impl protected def threadName() = "tasks-metrics-reset"

    /**
     * Counts and logs failed reset and marks row as failed.
     */
    private[this] def failed(row: VisorTasksResetMetricsRow, e: Exception) {
        failCnt.getAndIncrement()

        VisorLogger.omg("Visor failed to reset metrics at node: %s.".format(VisorLogFormatter.nodeId(row.nid)), e)

        eventQueue {
            row.finish(false)

            notifyTableDataChanged()
        }
    }

    @impl def start() {
        pool.submit(() => {
            rows.foreach(row => {
                try {
                    if (VisorGuiModel.cindy.computeResetMetrics(row.nid)) {
                        okCnt.getAndIncrement()

                        VisorLogger.fyi("Visor reset metrics at node: %s.".format(VisorLogFormatter.nodeId(row.nid)))

                        eventQueue {
                            row.finish(true)

                            notifyTableDataChanged()
                        }
                    }
                    else
                        failed(row, null)
                }
                catch {
                    case e: Exception => failed(row, e)
                }
            })
        })
    }

    @impl def getColumnCount(): Int = 3

    @impl def getRowCount(): Int = rows.size

    @impl def valueAt(row: Int, col: Int): Any = {
        val tm = rows(row)

        col match {
            case 0 => tm.nid
            case 1 => tm.ip
            case 2 => tm.status
        }
    }

    @impl def getToolTipText(col: Int) = {
        col match {
            case 0 =>
                xmlElementToString(<html><b>Node ID8</b>{SORT_TOOLTIP_HTML}</html>)

            case 1 =>
                xmlElementToString(<html><b>Primary IP Address Of Node</b>{SORT_TOOLTIP_HTML}</html>)

            case 2 =>
                xmlElementToString(<html><b>Status</b>{SORT_TOOLTIP_HTML}</html>)
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer =
        col match {
            case 0 => new VisorNodeId8CellRenderer
            case 1 => new VisorTextCellRenderer
            case 2 => new VisorAnimatedCellRenderer
        }

    override def columnComparator(col: Int): Option[Comparator[_]] =
        col match {
            case 0 => VisorNodeId8CellRenderer.NODE_ID8_COMP
            case _ => None
        }

    override def getColumnName(col: Int): String =
        col match {
            case 0 => "Node ID8"
            case 1 => "Node IP"
            case 2 => "Status"
        }

    override def columnWidth(col: Int) =
        col match {
            case 0 => 100
            case 1 => 100
            case 2 => 100
        }

    @impl def selectionKeyAt(actualRow: Int): UUID = rows(actualRow).nid
}

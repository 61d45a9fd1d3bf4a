package org.renvano.visor.gui.tabs.profiler

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.VisorActionDialog
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table.VisorActionTableModel
import org.renvano.visor.gui.model.VisorGuiModel._
import org.renvano.visor.gui.VisorGuiUtils._
import java.awt.Window
import java.util.UUID
import javax.swing.table._
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.gui.log.VisorLogFormatter
import org.renvano.visor.utils.VisorRunnable._
import java.util.Comparator

/**
 * Confirmation dialog and logic for clearing GGFS profiler logs.
 *
 * @param ggfsName GGFS name to clear logs from.
 * @param win Parent window.
 */
class VisorGgfsProfilerClearDialog(ggfsName: String, win: Window) extends VisorActionDialog(
    win,
    new VisorGgfsProfilerClearTableModel(ggfsName),
    xmlElementToString(<html><b>Closes</b>Clear GGFS Profiler Logs Dialog</html>),
    "brush",
    "Clear GGFS Profiler Logs",
    "NOTE: All Profiler Log Files Will Be Deleted For GGFS Instance: {" + ggfsName + ":b}") {
}

private[profiler] case class VisorGgfsProfilerClearRow(nid: UUID, ip: String) {
    @volatile private var status: VisorAnimationState.Value = VisorAnimationState.PENDING
    @volatile private var deleted: Int = 0
    @volatile private var failed: Int = 0

    def finish(success: Boolean, del: Int, fail: Int) {
        status = if (success) VisorAnimationState.SUCCESS else VisorAnimationState.FAILED
        deleted = del
        failed = fail
    }

    def value(col: Int) = {
        col match {
            case 0 => nid
            case 1 => ip
            case 2 => deleted
            case 3 => failed
            case 4 => status
        }
    }
}

/**
 * Table model for clear confirmation dialog.
 *
 * @param ggfsName GGFS name to clear logs from.
 */
private[profiler] class VisorGgfsProfilerClearTableModel(ggfsName: String)
    extends AbstractTableModel with VisorActionTableModel {
    assert(ggfsName != null)

    /** Nodes to clear logs on, one per host. */
    private[this] val rows = cindy.ggfsNodes(ggfsName).
        flatMap(id => cindy.nodesById.get(id)).
        groupBy(_.host).values.map(nodes => {
        val n = nodes.head
        
        new VisorGgfsProfilerClearRow(n.id, n.ipCanonical)
    }).toSeq

    @impl protected def threadName() = "ggfs-profiler-clear"

    /**
     * Called when clear operation failed.
     *
     * @param row Row to mark as failed.
     * @param e Exception that caused the error, may be `null`.
     */
    private[this] def failed(row: VisorGgfsProfilerClearRow, e: Exception) {
        failCnt.getAndIncrement()

        VisorLogger.omg("Visor failed to delete GGFS profiler logs " +
            "at node: %s.".format(VisorLogFormatter.nodeId(row.nid)), e)

        eventQueue {
            row.finish(false, 0, 0)

            notifyTableDataChanged()
        }
    }

    /**
     * Clears GGFS profiler logs.
     */
    @impl def start() {
        pool.submit(toVisorRunnable(() => {
            for (row <- rows) {
                try {
                    cindy.ggfsProfilerClearLogs(ggfsName, row.nid) match {
                        case Some((success, fail)) =>
                            try {
                                okCnt.getAndIncrement()

                                VisorLogger.fyi("Visor cleared GGFS profiler logs " +
                                    "at node: %s.".format(VisorLogFormatter.nodeId(row.nid)))

                                eventQueue {
                                    row.finish(true, success, fail)

                                    notifyTableDataChanged()
                                }
                            }
                            catch {
                                case e: Exception => failed(row, e)
                            }

                        case None => failed(row, null)
                    }
                }
                catch {
                    case e: Exception => failed(row, e)
                }
            }
        }))
    }

    @impl def getColumnCount = 5

    @impl def getRowCount = rows.size

    @impl def valueAt(row: Int, col: Int): Any = rows(row).value(col)

    @impl def getToolTipText(col: Int): String =
        col match {
            case 0 => "<html><b>Node ID8</b>" + SORT_TOOLTIP
            case 1 => "<html><b>Primary IP Address Of Node</b>" + SORT_TOOLTIP
            case 2 => "<html>Number Of <b>Successfully Deleted</b> Files" + SORT_TOOLTIP
            case 3 => "<html>Number Of <b>Not Deleted</b> Files" + SORT_TOOLTIP
            case 4 => "<html><b>Status</b>" + SORT_TOOLTIP
        }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorNodeId8CellRenderer()
            case 1 => new VisorTextCellRenderer()
            case 2 => VisorNumberCellRenderer(xmlElementToString(<html><b>Files Deleted</b> => %s</html>))
            case 3 => VisorNumberCellRenderer(xmlElementToString(<html><b>Files Not Deleted</b> => %s</html>))
            case 4 => new VisorAnimatedCellRenderer()
        }
    }

    override def columnComparator(col: Int): Option[Comparator[_]] =
        col match {
            case 0 => VisorNodeId8CellRenderer.NODE_ID8_COMPARATOR
            case _ => None
        }

    override def getColumnName(col: Int): String =
        col match {
            case 0 => "Node ID8"
            case 1 => "Node IP"
            case 2 => "Deleted"
            case 3 => "Not Deleted"
            case 4 => "Status"
        }

    override def columnWidth(col: Int) = 100

    @impl def selectionKeyAt(actualRow: Int) = rows(actualRow).nid
}

/**
 * Companion object that opens the dialog.
 */
object VisorGgfsProfilerClearDialog {
    /**
     * Creates and shows GGFS profiler clear dialog.
     *
     * @param ggfsName GGFS name to clear logs from.
     * @param win Parent window.
     */
    def openFor(ggfsName: String, win: Window) {
        new VisorGgfsProfilerClearDialog(ggfsName, win).centerShow()
    }
}

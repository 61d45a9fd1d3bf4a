package org.renvano.visor.gui.tabs.profiler

import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.common.{VisorComparator, VisorTimeouts}
import org.renvano.visor.gui.common.renderers.{VisorAnimatedCellRenderer, VisorNodeId8CellRenderer, VisorNumberCellRenderer, VisorTextCellRenderer}
import org.renvano.visor.gui.common.table.{VisorActionTableModel, VisorActionTableModelRow}
import org.renvano.visor.gui.common.VisorActionDialog
import org.renvano.visor.gui.log.VisorLogFormatter._
import org.renvano.visor.gui.log.VisorLogger._
import org.renvano.visor.gui.model.VisorGuiModel.cindy
import org.renvano.visor.utils.VisorDebug._
import org.renvano.visor.gui.model.data.VisorNode
import org.renvano.visor.gui.VisorGuiUtils._

import java.awt.Window
import java.util.{Comparator, UUID}
import javax.swing.table.{AbstractTableModel, TableCellRenderer}

/**
 * Clear profiler logs for IGFS.
 */
class VisorIgfsProfilerClearDialog(igfsName: String, win: Window) extends VisorActionDialog(
    win,
    new VisorIgfsProfilerClearTableModel(igfsName),
    <html><b>Closes</b> Clear IGFS Profiler Logs Dialog</html>, "brush",
    "Clear IGFS Profiler Logs",
    "NOTE: All Profiler Log Files Will Be Deleted For IGFS Instance: {" + igfsName + ":b}",
    "No IGFS To Clear Profiler Logs") {
}

object VisorIgfsProfilerClearDialog {
    /**
     * @param igfsName IGFS name to show clear logs for.
     */
    def openFor(igfsName: String, win: Window) {
        new VisorIgfsProfilerClearDialog(igfsName, win).centerShow()
    }
}

/**
 * IGFS profiler clear action model view.
 */
private case class VisorIgfsProfilerClearRow(nid: UUID, ip: String) extends VisorActionTableModelRow {
    @volatile var deleted = 0
    @volatile var notDeleted = 0

    def succeeded(del: Int, notDel: Int) {
        succeed()

        deleted = del;
        notDeleted = notDel;
    }
}

/**
 * IGFS profiler clear action table model.
 *
 * @param igfsName IGFS name to show clear logs for.
 */
private class VisorIgfsProfilerClearTableModel(igfsName: String) extends AbstractTableModel with VisorActionTableModel {
    assert(igfsName != null)

    // One row per host: the first node of each host.
    private[this] val rows = cindy.igfsNodes(igfsName).flatMap(cindy.nodesById.get(_)).
        groupBy(_.host).values.map((nodes: Seq[VisorNode]) => {
            val n = nodes.head

            VisorIgfsProfilerClearRow(n.id, n.ipCanonical)
        }).toSeq.sortBy(_.nid.toString)

    @impl protected def threadName() = "igfs-profiler-clear"

    private[this] def failed(row: VisorIgfsProfilerClearRow, e: Exception): Unit = {
        failed()

        omg("Visor failed to delete IGFS profiler logs at node: %s.".format(nodeId(row.nid)), e)

        eventQueue {
            row.failed()

            notifyTableDataChanged()
        }
    }

    @impl def start() {
        pool.spawn("clearIgfsProfilerLog") {

            for (row <- rows) {
                debugModel()

                try {
                    val res = cindy.igfsProfilerClearLogs(igfsName, row.nid).get(VisorTimeouts.longTimeout)

                    succeed()

                    fyi("Visor cleared IGFS profiler logs at node: %s.".format(nodeId(row.nid)))

                    eventQueue {
                        row.succeeded(res.getDeleted, res.getNotDeleted)

                        notifyTableDataChanged()
                    }
                }
                catch {
                    case e: Exception => failed(row, e)
                }
            }
        }
    }

    @impl def getColumnCount = 5

    @impl def getRowCount = rows.size

    @impl def valueAt(row: Int, col: Int): Any = {
        val gp = rows(row)

        col match {
            case 0 => gp.nid
            case 1 => gp.ip
            case 2 => gp.deleted
            case 3 => gp.notDeleted
            case 4 => gp.state
        }
    }

    @impl def getToolTipTextXml(col: Int) = {
        col match {
            case 0 => <html><b>Node ID8</b>{SORT_TOOLTIP_HTML}</html>
            case 1 => <html><b>Primary IP Address Of Node</b>{SORT_TOOLTIP_HTML}</html>
            case 2 => <html>Number Of <b>Successfully Deleted</b> Files{SORT_TOOLTIP_HTML} </html>
            case 3 => <html>Number Of <b>Not Deleted</b> Files{SORT_TOOLTIP_HTML} </html>
            case 4 => <html><b>Status</b>{SORT_TOOLTIP_HTML}</html>
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorNodeId8CellRenderer
            case 1 => new VisorTextCellRenderer
            case 2 => VisorNumberCellRenderer(<html><b>Files Deleted</b> => %s</html>)
            case 3 => VisorNumberCellRenderer(<html><b>Files Not Deleted</b> => %s</html>)
            case 4 => new VisorAnimatedCellRenderer
        }
    }

    override def columnComparator(col: Int): Option[Comparator[_]] = {
        col match {
            case 0 => VisorComparator.NODE_ID8_COMP
            case _ => None
        }
    }

    override def getColumnName(col: Int) = {
        col match {
            case 0 => "Node ID8"
            case 1 => "Node IP"
            case 2 => "Deleted"
            case 3 => "Not Deleted"
            case 4 => "Status"
        }
    }

    @impl def selectionKeyAt(actualRow: Int): UUID = {
        rows(actualRow).nid
    }
}

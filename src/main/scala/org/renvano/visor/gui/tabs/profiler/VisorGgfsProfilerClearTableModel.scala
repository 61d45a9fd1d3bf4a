package org.renvano.visor.gui.tabs.profiler

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.renderers.{VisorAnimatedCellRenderer, VisorNodeId8CellRenderer, VisorNumberCellRenderer, VisorTextCellRenderer}
import org.renvano.visor.gui.common.table.VisorActionTableModel
import org.renvano.visor.gui.log.VisorLogger._
import org.renvano.visor.gui.log.VisorLogFormatter._
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.utils.VisorRunnable._
import org.renvano.grid.util.scala.impl
import java.util
import java.util.UUID
import javax.swing.table.{AbstractTableModel, TableCellRenderer}
import VisorGuiModel.cindy._

/**
 * GGFS profiler clear logs table model.
 *
 * @param ggfsName GGFS name.
 */
private class VisorGgfsProfilerClearTableModel(ggfsName: String) extends AbstractTableModel with VisorActionTableModel {
    assert(ggfsName != null)

    // One row per host, represented by its first GGFS node.
    private[this] val rows =
        ggfsNodes(ggfsName).
                flatMap(nid => nodesById.get(nid)).
                groupBy(node => node.host).
                values.
                map(nodes => {
                    val node = nodes.head

                    new VisorGgfsProfilerClearRow(node.id, node.ipCanonical)
                }).toSeq

    @impl protected def threadName(): String = "ggfs-profiler-clear"

    private[this] def failed(row: VisorGgfsProfilerClearRow, e: Exception) {
        failCnt.getAndIncrement

        omg("Visor failed to delete GGFS profiler logs at node: %s.".format(nodeId(row.nid)), e)

        eventQueue {
            row.failed()

            notifyTableDataChanged()
        }
    }

    /**
     * Clears profiler logs on every row's node in background.
     */
    @impl def start() {
        pool.submit(() => {
            rows foreach (row => {
                try {
                    ggfsProfilerClearLogs(ggfsName, row.nid) match {
                        case Some((success, fail)) =>
                            try {
                                okCnt.getAndIncrement

                                fyi("Visor cleared GGFS profiler logs at node: %s.".format(nodeId(row.nid)))

                                eventQueue {
                                    row.succeeded(success.toInt, fail.toInt)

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
            })
        })
    }

    /**
     * @return Number of columns.
     */
    @impl def getColumnCount(): Int = 5

    /**
     * @return Number of rows to show in table.
     */
    @impl def getRowCount(): Int = rows.size

    /**
     * @param row Row in model.
     * @param col Column in model.
     * @return Value for given cell.
     */
    @impl def valueAt(row: Int, col: Int): Any = {
        val r = rows(row)

        col match {
            case 0 => r.nid
            case 1 => r.ip
            case 2 => r.deleted
            case 3 => r.notDeleted
            case 4 => r.state
        }
    }

    /**
     * @param col Column index.
     * @return Tool tip for column header.
     */
    @impl def getToolTipText(col: Int): String = {
        col match {
            case 0 => xmlElementToString(<html><b>Node ID8</b>{SORT_TOOLTIP_HTML}</html>)
            case 1 => xmlElementToString(<html><b>Primary IP Address Of Node</b>{SORT_TOOLTIP_HTML}</html>)
            case 2 => xmlElementToString(<html>Number Of <b>Successfully Deleted</b> Files{SORT_TOOLTIP_HTML} </html>)
            case 3 => xmlElementToString(<html>Number Of <b>Not Deleted</b> Files{SORT_TOOLTIP_HTML} </html>)
            case 4 => xmlElementToString(<html><b>Status</b>{SORT_TOOLTIP_HTML}</html>)
        }
    }

    /**
     * @param col Column index in model.
     * @return Cell renderer for given column.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer =
        col match {
            case 0 => new VisorNodeId8CellRenderer
            case 1 => new VisorTextCellRenderer
            case 2 => VisorNumberCellRenderer(xmlElementToString(<html><b>Files Deleted</b> => %s</html>))
            case 3 => VisorNumberCellRenderer(xmlElementToString(<html><b>Files Not Deleted</b> => %s</html>))
            case 4 => new VisorAnimatedCellRenderer
        }

    override def columnComparator(col: Int): Option[util.Comparator[_]] = {
        col match {
            case 0 => VisorNodeId8CellRenderer.NODE_ID8_COMPARATOR
            case _ => None
        }
    }

    /**
     * @param col Column index in model.
     * @return Column title.
     */
    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Node ID8"
            case 1 => "Node IP"
            case 2 => "Deleted"
            case 3 => "Not Deleted"
            case 4 => "Status"
        }
    }

    override def columnWidth(col: Int): Int = 100

    /**
     * @param actualRow Actual row in this model.
     * @return Key for the row that should be selected.
     */
    @impl def selectionKeyAt(actualRow: Int): UUID = rows(actualRow).nid
}

package org.renvano.visor.gui.tabs.dr

import java.util.Comparator
import javax.swing.table.{AbstractTableModel, TableCellRenderer}

import org.renvano.grid.util.scala.impl
import org.renvano.visor.common.VisorComparator._
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table.VisorActionTableModel
import org.renvano.visor.gui.log.VisorLogFormatter._
import org.renvano.visor.gui.log.VisorLogger._
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.utils.VisorDebug._
import org.renvano.visor.gui.VisorGuiUtils._

/**
 * DR reset metrics table model.
 */
private class VisorDrResetMetricsTableModel extends AbstractTableModel with VisorActionTableModel {

    private[this] val rows = VisorGuiModel.cindy.nodes
        .map(n => new VisorDrResetMetricsRow(n.id, n.ipCanonical)).sortBy(_.nid)

    private[this] def failed(row: VisorDrResetMetricsRow, e: Exception) {
        omg("Visor failed to reset DR metrics at node: %s.".format(nodeId(row.nid)), e)

        eventQueue {
            failed()
            row.failed()

            notifyTableDataChanged()
        }
    }

    @impl protected def threadName = "dr-metrics-reset"

    @impl def start() {
        pool.spawn {
            rows foreach (row => {
                try {
                    debugModel()

                    if (VisorGuiModel.cindy.drResetMetrics(row.nid)) {
                        fyi("Visor reset DR metrics at node: %s.".format(nodeId(row.nid)))

                        eventQueue {
                            succeed()
                            row.succeed()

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
        }
    }

    @impl def getColumnCount = 3

    @impl def getRowCount = rows.size

    @impl def valueAt(row: Int, col: Int): Any = {
        val r = rows(row)

        col match {
            case 0 => r.nid
            case 1 => r.ip
            case 2 => r.state
        }
    }

    @impl def getToolTipText(col: Int) = xmlElementToString {
        col match {
            case 0 => <html><b>Node ID8</b>{SORT_TOOLTIP_HTML}</html>
            case 1 => <html><b>Primary IP Address Of Node</b>{SORT_TOOLTIP_HTML}</html>
            case 2 => <html><b>Status</b>{SORT_TOOLTIP_HTML}</html>
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorNodeId8CellRenderer
            case 1 => new VisorTextCellRenderer
            case 2 => new VisorAnimatedCellRenderer
        }
    }

    override def columnComparator(col: Int): Option[Comparator[_]] = {
        col match {
            case 0 => NODE_ID8_COMP
            case _ => None
        }
    }

    override def getColumnName(col: Int) = {
        col match {
            case 0 => "Node ID8"
            case 1 => "Node IP"
            case 2 => "Status"
        }
    }

    @impl def selectionKeyAt(actualRow: Int) = rows(actualRow).nid
}

package org.renvano.visor.gui.tabs.ggfs

import java.util.Comparator
import javax.swing.table._
import org.renvano.visor.gui.common.table.VisorActionTableModel
import org.renvano.visor.gui.common.renderers.{VisorTextCellRenderer, VisorAnimatedCellRenderer, VisorNodeId8CellRenderer}
import org.renvano.visor.gui.common.renderers.VisorNodeId8CellRenderer._
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorNode
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.log.{VisorLogFormatter, VisorLogger}
import org.renvano.visor.utils.VisorRunnable._
import org.renvano.grid.util.scala.impl

/**
 * Reset GGFS metrics table model.
 */
private class VisorGgfsResetMetricsTableModel(nodes: Seq[VisorNode], ggfsNames: Seq[String])
    extends AbstractTableModel with VisorActionTableModel {
    assert(nodes != null)
    assert(nodes.nonEmpty)
    assert(ggfsNames != null)
    assert(ggfsNames.nonEmpty)

    private[this] val rows = nodes.map(node => new VisorGgfsResetMetricsRow(node.id, node.ipCanonical))

    @impl protected def threadName() = "ggfs-reset-metrics"

    private[this] def failed(row: VisorGgfsResetMetricsRow, e: Exception) {
        failCnt.getAndIncrement()

        VisorLogger.omg("Visor failed to reset GGFS metrics at node: %s.".format(
            VisorLogFormatter.nodeId(row.nid)), e)

        VisorGuiUtils.eventQueue {
            row.finish(success = false)

            notifyTableDataChanged()
        }
    }

    @impl def start() {
        pool.submit(() => {
            rows.foreach((row: VisorGgfsResetMetricsRow) => {
                if (VisorGuiModel.cindy.ggfsResetMetrics(row.nid, ggfsNames: _*))
                    try {
                        okCnt.getAndIncrement()

                        VisorLogger.fyi("Visor reset metrics at node: %s.".format(
                            VisorLogFormatter.nodeId(row.nid)))

                        VisorGuiUtils.eventQueue {
                            row.finish(success = true)

                            notifyTableDataChanged()
                        }
                    }
                    catch {
                        case e: Exception => failed(row, e)
                    }
                else
                    failed(row, null)
            })
        })
    }

    @impl def getColumnCount(): Int = 3

    @impl def getRowCount(): Int = rows.size

    @impl def valueAt(row: Int, col: Int) = rows(row).value(col)

    override def getColumnName(col: Int) = col match {
        case 0 => "Node ID8"
        case 1 => "Node IP"
        case 2 => "Status"
    }

    @impl def getToolTipText(col: Int) = col match {
        case 0 => VisorGuiUtils.xmlElementToString(<html><b>Node ID8</b>{SORT_TOOLTIP_HTML}</html>)
        case 1 => VisorGuiUtils.xmlElementToString(<html><b>Primary IP Address Of Node</b>{SORT_TOOLTIP_HTML}</html>)
        case 2 => VisorGuiUtils.xmlElementToString(<html><b>Status</b>{SORT_TOOLTIP_HTML}</html>)
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = col match {
        case 0 => new VisorNodeId8CellRenderer()
        case 1 => new VisorTextCellRenderer()
        case 2 => new VisorAnimatedCellRenderer()
    }

    override def columnWidth(col: Int) = col match {
        case 0 => 100
        case 1 => 100
        case 2 => 100
    }

    override def columnComparator(col: Int): Option[Comparator[_]] = col match {
        case 0 => NODE_ID8_COMPARATOR
        case _ => None
    }

    @impl def selectionKeyAt(actualRow: Int) = rows(actualRow).nid
}

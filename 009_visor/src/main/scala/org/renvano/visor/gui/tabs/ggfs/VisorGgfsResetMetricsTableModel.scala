/*
 * Tracks a metrics reset of the named GGFS instances across a set of nodes, shown as a
 * three-column table of node id, IP and status. One row is built for each node up front. start
 * then walks the rows in a spawned task, calling ggfsResetMetricsAsync for each node and waiting
 * on its future. Each outcome bumps an atomic counter first and then queues the row's status
 * change and a table refresh through eventQueue. The counters are never reset, so a second start
 * call would count every node twice.
 */
package org.renvano.visor.gui.tabs.ggfs

import java.util.concurrent.atomic.AtomicInteger
import javax.swing.table._

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.log._
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.VisorNode

import scala.collection.Seq

/** Table model for reset metrics status .*/
class VisorGgfsResetMetricsTableModel(
    nodes: Seq[VisorNode],
    ggfsNames: Seq[String]
) extends AbstractTableModel with VisorTableModel {
    /** Row objects. */
    private val rows: Seq[VisorGgfsResetMetricsRow] =
        // Rows keep the order of the given nodes, and getValueAt indexes this sequence directly.
        nodes.map(node => new VisorGgfsResetMetricsRow(node.id, node.ipCanonical()))

    /** OK status counter. */
    private val okCnt = new AtomicInteger()

    /** Error count. */
    private val errCnt = new AtomicInteger()

    /**
      * Marks row as failed and logs the error.
      */
    private def failed(row: VisorGgfsResetMetricsRow, e: Exception) {
        // The count goes up before the row update is queued, so a listener reacting to the refresh
        // sees the new total.
        errCnt.getAndIncrement()

        VisorLogger.omg(
            "Visor failed to reset GGFS metrics at node: %s.".format(VisorLogFormatter.nodeId(row.nid))
            , e
        )

        eventQueue(() => { row.finish(false); fireTableDataChanged() })
    }

    /**
      * Trigger for all nodes to reset metrics.
      */
    def start() {
        // Nodes are handled one after another. Because future.get blocks, the next node's reset is
        // not requested until the previous one has finished or failed.
        spawn(rows.foreach(row => {
            val future = VisorGuiModel.cindy.ggfsResetMetricsAsync(row.nid, ggfsNames)

            if (future != null)
                try {
                    future.get()

                    okCnt.getAndIncrement()

                    VisorLogger.fyi("Visor reset metrics at node: %s.".format(VisorLogFormatter.nodeId(row.nid)))

                    eventQueue(() => { row.finish(true); fireTableDataChanged() })
                }
                catch {
                    case e: Exception => failed(row, e)
                }
            else
                // A null future counts as a failure and is logged with no exception.
                failed(row, null)
        }))
    }

    /**
      * @return OK count.
      */
    def okCount: Int = {
        okCnt.get
    }

    /**
      * @return Error count.
      */
    def errCount: Int = {
        errCnt.get
    }

    @impl def isColumnDraggable(col: Int) = true
    @impl def isColumnSortable(col: Int): Boolean = true
    @impl def getColumnCount: Int = 3
    @impl def getRowCount: Int = rows.size
    @impl def getValueAt(row: Int, col: Int) = rows(row).value(col)

    override def getColumnName(col: Int): String = col match {
        case 0 => "Node ID8"
        case 1 => "Node IP"
        case 2 => "Status"
    }

    @impl def getToolTipText(col: Int): String = {
        (col match {
            case 0 => "<html><b>Node ID8</b>"
            case 1 => "<html><b>Primary IP Address Of Node</b>"
            case 2 => "<html><b>Status</b>"
        }) + SORT_TOOLTIP
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = col match {
        case 0 => new VisorNodeId8CellRenderer
        case 1 => new VisorTextCellRenderer
        case 2 => new VisorGgfsResetMetricsStatusRenderer
    }

    def columnWidth(col: Int) = col match {
        case 0 => 100 // Node ID8.
        case 1 => 100 // Node IP.
        case 2 => 100 // Status.
    }
}

package org.renvano.visor.gui.tabs.data.partitions.lost

import java.awt.Window
import java.util.{Comparator, UUID}
import javax.swing.table.{AbstractTableModel, TableCellRenderer}

import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.common.VisorComparator._
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.common.VisorActionDialog
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table.{VisorActionTableModel, VisorActionTableModelRow}
import org.renvano.visor.gui.log.{VisorLogFormatter, VisorLogger}
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorNode
import org.renvano.visor.utils.VisorDebug

import scala.xml.Elem

/**
 * Reset cache lost partitions dialog.
 */
class VisorCacheResetLostPartitionsDialog(
    nids: Seq[UUID],
    caches: Seq[String],
    win: Window
) extends VisorActionDialog(
    win,
    new VisorCacheResetLostPartitionsTableModel(nids, caches),
    // Close button tooltip.
    <html><b>Closes</b> Reset Cache Lost Partitions Dialog</html>,
    "data_reset",
    "Reset Cache Lost Partitions",
    s"Reset Lost Partitions For Caches: {${caches.size}:b}",
    "No Caches To Reset Lost Partitions"
) {}

/**
 * Interactive dialog opener.
 */
object VisorCacheResetLostPartitionsDialog extends Serializable {
    def openFor(nids: Seq[UUID], caches: Seq[String], win: Window) {
        new VisorCacheResetLostPartitionsDialog(nids, caches, win).centerShow()
    }
}

private case class VisorCacheResetLostPartitionsRow(
    nid: UUID,
    ip: String
) extends VisorActionTableModelRow

/**
 * Reset cache lost partitions dialog table model.
 */
private class VisorCacheResetLostPartitionsTableModel(nids: Seq[UUID], caches: Seq[String])
    extends AbstractTableModel with VisorActionTableModel {
    assert(caches != null)
    assert(caches.nonEmpty)

    /** Sort by node ID column by default. */
    override def sortColumns = Seq(0)

    /** Nodes of the given caches, limited to the given node IDs. */
    val nodes = caches.flatMap(cache => VisorGuiModel.cindy.cacheNodeIds(cache)).toSet.
        flatMap((nid: UUID) => VisorGuiModel.cindy.nodesById.get(nid)).
        filter(n => nids.contains(n.id))

    /** Rows to display in the table. */
    private[this] val rows = nodes.headOption.map((n: VisorNode) => {
        VisorCacheResetLostPartitionsRow(n.id, n.ipCanonical)
    }).toSeq.sortBy(_.nid.toString)

    /** Thread name. */
    @impl protected def threadName(): String = "caches-lost-partition-reset"

    /**
     * @param row Row.
     * @param e Exception.
     */
    private[this] def failed(row: VisorCacheResetLostPartitionsRow, e: Exception) {
        VisorLogger.omg("Visor failed to reset cache lost partitions at node: %s.".format(
            VisorLogFormatter.nodeId(row.nid)
        ), e)

        VisorGuiUtils.eventQueue {
            failed()

            row.failed()

            notifyTableDataChanged()
        }
    }

    @impl def start() {
        pool.spawn("resetLostPartitions")(() => rows.foreach(row => {
            VisorDebug.debugModel()

            try {
                if (VisorGuiModel.cindy.cacheResetLostPartitions(row.nid, caches)) {
                    VisorLogger.fyi("Visor reset cache lost partitions at node: %s.".format(VisorLogFormatter.nodeId(row.nid)))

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
                case e: Exception => failed(row, e)
            }
        }))
    }

    @impl def getColumnCount(): Int = 3

    @impl def getRowCount(): Int = rows.size

    @impl def valueAt(row: Int, col: Int): Any = {
        val r = rows(row)

        col match {
            case 0 => r.nid
            case 1 => r.ip
            case 2 => r.state
        }
    }

    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Node ID8"
            case 1 => "Node IP"
            case 2 => "Status"
        }
    }

    @impl def getToolTipTextXml(col: Int): Elem  = {
        col match {
            case 0 =>
                <html><b>Node ID8</b>{SORT_TOOLTIP_HTML}</html>

            case 1 =>
                <html><b>Primary IP Address Of Node</b>{SORT_TOOLTIP_HTML}</html>

            case 2 =>
                <html><b>Status</b>{SORT_TOOLTIP_HTML}</html>
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorNodeId8CellRenderer()
            case 1 => new VisorTextCellRenderer()
            case 2 => new VisorAnimatedCellRenderer()
        }
    }

    override def columnComparator(col: Int): Option[Comparator[_]] = {
        col match {
            case 0 => NODE_ID8_COMP

            case _ => None
        }
    }

    @impl def selectionKeyAt(actualRow: Int) = rows(actualRow).nid
}

package org.renvano.visor.gui.tabs.data

import java.awt.Window

import org.renvano.visor.gui.common.renderers.{VisorAnimatedCellRenderer, VisorTextCellRenderer, VisorNodeId8CellRenderer}
import org.renvano.visor.gui.common.renderers.VisorNullableNameCellRenderer._

import org.apache.ignite.internal.util.scala.impl
import org.apache.ignite.internal.visor.util.VisorTaskUtils._
import org.renvano.visor.common.VisorComparator
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.VisorActionDialog
import org.renvano.visor.gui.common.table.{VisorActionTableModelRow, VisorActionTableModel}
import org.renvano.visor.gui.log.VisorLogFormatter._
import org.renvano.visor.gui.log.VisorLogger._
import org.renvano.visor.gui.model.VisorGuiModel._
import org.renvano.visor.utils.VisorDebug._

import java.util.{Comparator, UUID}
import javax.swing.table.{TableCellRenderer, AbstractTableModel}

/**
 * Reset cache query metrics dialog.
 *
 * @param caches Caches to reset query metrics for.
 * @param win Parent window.
 */
class VisorCacheResetQueryMetricsDialog(
    caches: Seq[String],
    win: Window
)
    extends VisorActionDialog(
        win,
        new VisorCacheResetQueryMetricsTableModel(caches),
        <html><b>Closes</b> Reset Cache Query Metrics Dialog</html>,
        "clock_history",
        "Reset Cache Query Metrics",
        "Reset Query Metrics For Caches: {" + caches.size + ":b}",
        "No Caches To Reset Query Metrics") {
    // No-op.
}

/**
 * Cache to nodes table.
 *
 * @param caches Selected caches.
 */
private class VisorCacheResetQueryMetricsTableModel(caches: Seq[String]) extends AbstractTableModel
    with VisorActionTableModel {
    assert(caches != null)
    assert(caches.nonEmpty)

    @impl protected def threadName() = "caches-query-metrics-reset"

    /** Nodes where selected caches are deployed. */
    val nodes = caches.flatMap(cache => cindy.cacheNodeIds(cache)).toSet.flatMap((nid: UUID) => cindy.nodesById.get(nid))

    /** Initial rows with empty status. */
    private[this] val rows = {
        cindy.caches.filterKeys(id => nodes.exists(_.id == id)).flatMap(nc =>
            nc._2.filter(c => caches.contains(c.name)).map(c => {
                val n = nodes.find(_.id == nc._1).get

                new VisorCacheResetQueryMetricsRow(c.name, n.id, n.ipCanonical)
            })).toSeq.sortBy(p => (p.nid.toString, escapeName(p.cache)))
    }

    /**
     * Fail visor action on node.
     *
     * @param row Table row with node to reset query metrics.
     * @param e Error.
     */
    private[this] def failed(row: VisorCacheResetQueryMetricsRow, e: Exception) {
        // Nullable error means that request was rejected.
        omg("Visor failed to reset cache query metrics at node: %s.".format(nodeId(row.nid)), e)

        eventQueue {
            failed()
            row.failed()
            notifyTableDataChanged()
        }
    }

    /**
     * Starts action for all rows.
     */
    @impl def start() {
        pool.spawn("resetQueryMetrics") {
            rows.foreach((row: VisorCacheResetQueryMetricsRow) => {
                debugModel()

                try {
                    if (cindy.cacheResetQueryMetrics(row.nid, row.cache)) {
                        fyi("Visor reset cache query metrics at node: %s.".format(nodeId(row.nid)))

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

    /**
     * @return Row count.
     */
    @impl def getRowCount(): Int = {
        rows.size
    }

    /**
     * @return Column count.
     */
    @impl def getColumnCount() = 4

    /**
     * @param col Column index.
     * @return Column name.
     */
    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Cache Name"
            case 1 => "Node ID8"
            case 2 => "Node IP"
            case 3 => "Status"
        }
    }

    /**
     * @param row Row index.
     * @param col Column index.
     * @return Cached value.
     */
    @impl def valueAt(row: Int, col: Int): Any = {
        val r = rows(row)

        col match {
            case 0 => r.cache
            case 1 => r.nid
            case 2 => r.ip
            case 3 => r.state
        }
    }

    /**
     * @param col Column index.
     * @return Tooltip for given column.
     */
    @impl def getToolTipTextXml(col: Int): xml.Elem = {
        col match {
            case 0 => <html><b>Cache Name</b>{SORT_TOOLTIP_HTML}</html>
            case 1 => <html><b>Node ID8</b>{SORT_TOOLTIP_HTML}</html>
            case 2 => <html><b>Primary IP Address Of Node</b>{SORT_TOOLTIP_HTML}</html>
            case 3 => <html><b>Status</b>{SORT_TOOLTIP_HTML}</html>
        }
    }

    /**
     * @param col Column index.
     * @return Cell renderer for given column.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => cache()
            case 1 => new VisorNodeId8CellRenderer
            case 2 => new VisorTextCellRenderer
            case 3 => new VisorAnimatedCellRenderer
        }
    }

    override def columnComparator(col: Int): Option[Comparator[_]] = {
        col match {
            case 1 => VisorComparator.NODE_ID8_COMP

            case _ => None
        }
    }

    /**
     * @param actualRow Actual row index.
     * @return Unique row key across all rows (used for selection preserving on update).
     */
    @impl def selectionKeyAt(actualRow: Int): String = {
        val r = rows(actualRow)

        r.nid + r.cache
    }

    /**
     * @return Columns to be used for sorting.
     */
    override def sortColumns = Seq(0, 1)
}

/**
 * Companion object.
 */
object VisorCacheResetQueryMetricsDialog {
    /**
     * Opens window.
     *
     * @param caches Caches to reset query metrics for.
     * @param win Parent window.
     */
    def openFor(caches: Seq[String], win: Window) {
        new VisorCacheResetQueryMetricsDialog(caches, win) centerShow()
    }
}

/**
 * Cache queries table row.
 *
 * @param cache Cache name.
 * @param nid Node Id.
 * @param ip Nodes ip address.
 */
private case class VisorCacheResetQueryMetricsRow(
    cache: String,
    nid: UUID,
    ip: String
) extends VisorActionTableModelRow

package org.renvano.visor.gui.tabs.data

import java.util.{Comparator, UUID}
import javax.swing.table.{AbstractTableModel, TableCellRenderer}

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.common.renderers.{VisorAnimatedCellRenderer, VisorNodeId8CellRenderer, VisorTextCellRenderer}
import org.renvano.visor.gui.common.table.VisorActionTableModel
import org.renvano.visor.gui.log.VisorLogFormatter._
import org.renvano.visor.gui.log.VisorLogger._
import org.renvano.visor.gui.model.VisorGuiModel.cindy
import org.renvano.visor.gui.model.data.VisorNode
import org.renvano.visor.utils.VisorRunnable._

/**
 * ==Overview==
 *
 * Implements table model for reset cache metrics.
 */
private class VisorCacheResetMetricsTableModel(
    private[this] val caches: Seq[String]) extends AbstractTableModel with VisorActionTableModel {
    assert(caches != null)
    assert(caches.nonEmpty)

    /** Name of the action thread. */
    @impl protected def threadName(): String = "caches-metrics-reset"

    /** Nodes. */
    val nodes =
        caches.flatMap(cache => cindy.cacheNodeIds(cache))
            .toSet.flatMap((nid: UUID) => cindy.nodesById.get(nid))

    /** Rows. */
    private[this] val rows: Seq[VisorCacheResetMetricsRow] = cindy.caches.
        filterKeys(id => nodes.exists((n: VisorNode) => n.id == id)).
        flatMap(nc => nc._2.filter(c => caches.contains(c.name)).map(c => {
        val n = nodes.find(_.id == nc._1).get

        new VisorCacheResetMetricsRow(c.name, n.id, n.ipCanonical)
    })).toSeq.sortBy(p => (p.nid.toString, p.cache))

    /**
     * @param row Table row.
     * @param e Error.
     */
    private[this] def failed(row: VisorCacheResetMetricsRow, e: Exception) {
        omg("Visor failed to reset cache metrics at node: %s.".format(nodeId(row.nid)), e)

        VisorGuiUtils.eventQueue(() => {
            fail()

            row.finish(success = false)

            notifyTableDataChanged()
        })
    }

    /**
     * Starts cache metrics reset action.
     */
    @impl def start() {
        pool.submit(() => {
            rows foreach (row => {
                try {
                    if (cindy.cacheResetMetrics(row.nid, row.cache)) {
                        fyi("Visor reset cache metrics at node: %s.".format(nodeId(row.nid)))

                        VisorGuiUtils.eventQueue(() => {
                            ok()

                            row.finish(success = true)

                            notifyTableDataChanged()
                        })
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

    /**
     * @return Number of columns.
     */
    @impl def getColumnCount = 4

    /**
     * @return Number of rows.
     */
    @impl def getRowCount = rows.size

    /**
     * @param row Row index.
     * @param col Columns index.
     * @return Value for cell (row, col).
     */
    @impl def valueAt(row: Int, col: Int): Any = {
        val r = rows(row)

        col match {
            case 0 => r.cache
            case 1 => r.nid
            case 2 => r.ip
            case 3 => r.status
        }
    }

    /**
     * @param col Column index.
     * @return Tool tip text for given column.
     */
    @impl def getToolTipText(col: Int) = {
        col match {
            case 0 => VisorGuiUtils.xmlElementToString(
                <html>
                    <b>Cache Name</b>{SORT_TOOLTIP_HTML}
                </html>
            )
            case 1 => VisorGuiUtils.xmlElementToString(
                <html>
                    <b>Node ID8</b>{SORT_TOOLTIP_HTML}
                </html>
            )
            case 2 => VisorGuiUtils.xmlElementToString(
                <html>
                    <b>Primary IP Address Of Node</b>{SORT_TOOLTIP_HTML}
                </html>
            )
            case 3 => VisorGuiUtils.xmlElementToString(
                <html>
                    <b>Status</b>{SORT_TOOLTIP_HTML}
                </html>
            )
        }
    }

    /**
     * @param col Column index in model.
     * @return Cell renderer for cells in given column.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 1 => new VisorNodeId8CellRenderer()
            case 3 => new VisorAnimatedCellRenderer()
            case _ => new VisorTextCellRenderer()
        }
    }

    /**
     * @param col Column index in model.
     * @return Comparator object or `None` if default comparator should be used.
     */
    override def columnComparator(col: Int): Option[Comparator[_]] = {
        col match {
            case 1 => VisorNodeId8CellRenderer.NODE_ID8_COMP
            case _ => None
        }
    }

    /**
     * @param col Column index.
     * @return Column title.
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
     * @param col Column index.
     * @return Default column width in pixels.
     */
    override def columnWidth(col: Int): Int =
        col match {
            case _ => 100
        }

    /**
     * @param actualRow Selected row in underlying model.
     * @return Unique selection ID.
     */
    @impl def selectionKeyAt(actualRow: Int): String = {
        val r = rows(actualRow)

        r.nid + r.cache
    }

    override def sortColumns = Seq(0, 1)
}

package org.renvano.visor.gui.tabs.data

import org.renvano.grid.util.scala.impl

import javax.swing.table.TableCellRenderer
import org.renvano.visor.utils.VisorRunnable
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.common.table.VisorActionTableModel
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.common.renderers.VisorAnimatedCellRenderer
import org.renvano.visor.gui.common.renderers.VisorNodeId8CellRenderer
import org.renvano.visor.gui.common.renderers.VisorTextCellRenderer
import org.renvano.visor.gui.log.{VisorLogFormatter, VisorLogger}
import java.util

/**
 * Reset caches metrics table model.
 *
 * @param caches Selected caches.
 */
private class VisorCacheResetMetricsTableModel(caches: Seq[String])
    extends VisorActionTableModel {
    assert(caches != null)
    assert(caches.nonEmpty)

    /** All nodes with specified caches. */
    val nodes = caches.flatMap(cache => VisorGuiModel.cindy.cacheNodeIds(cache)).toSet
        .flatMap((nid: java.util.UUID) => VisorGuiModel.cindy.nodesById.get(nid))

    /** Contains all selected caches. Mutations should happen only in EDT. */
    private[this] val rows = {
        val nids = VisorGuiModel.cindy.caches.filterKeys(id => nodes.exists(_.id == id))

        nids.flatMap(pair => {
            val nid = pair._1
            val cs = pair._2

            cs.filter(c => caches.contains(c.name)).map(c => {
                val n = nodes.find(_.id == nid).get

                VisorCacheResetMetricsRow(c.name, n.id, n.ipCanonical)
            })
        }).toSeq.sortBy(p => p.nid + p.cache)
    }

    private[this] def failed(row: VisorCacheResetMetricsRow, e: Exception) {
        VisorLogger.omg("Visor failed to reset cache metrics " +
                            s"at node: ${VisorLogFormatter.nodeId(row.nid)}.", e)

        VisorGuiUtils.eventQueue {
            failCnt.getAndIncrement()

            row.finish(false)

            notifyTableDataChanged()
        }
    }

    @impl def start() {
        pool.submit(VisorRunnable.toVisorRunnable(() => {
            rows.foreach(row => {
                try {
                    if (VisorGuiModel.cindy.cacheResetMetrics(row.nid, row.cache)) {
                        VisorLogger.fyi(s"Visor reset cache metrics at node: ${VisorLogFormatter.nodeId(row.nid)}.")

                        VisorGuiUtils.eventQueue {
                            okCnt.getAndIncrement()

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
        }))
    }

    @impl def getColumnCount() = 4

    @impl def getRowCount() = rows.size

    @impl def valueAt(row: Int, col: Int) = rows(row).value(col)

    @impl def getToolTipText(col: Int): String = {
        val html = col match {
            case 0 => <html><b>Node ID8</b>{SORT_TOOLTIP_HTML}</html>
            case 1 => <html><b>Cache Name</b>{SORT_TOOLTIP_HTML}</html>
            case 2 => <html><b>Primary IP Address Of Node</b>{SORT_TOOLTIP_HTML}</html>
            case 3 => <html><b>Status</b>{SORT_TOOLTIP_HTML}</html>
        }

        VisorGuiUtils.xmlElementToString(html)
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = col match {
        case 0 => new VisorNodeId8CellRenderer
        case 3 => new VisorAnimatedCellRenderer
        case _ => new VisorTextCellRenderer
    }

    override def columnComparator(col: Int): Option[util.Comparator[_]] =
        col match {
            case 0 => VisorNodeId8CellRenderer.NODE_ID8_COMPARATOR
            case _ => None
        }

    override def getColumnName(col: Int) = col match {
        case 0 => "Node ID8"
        case 1 => "Cache Name"
        case 2 => "Node IP"
        case 3 => "Status"
    }

    override def columnWidth(col: Int) = 100

    @impl def selectionKeyAt(actualRow: Int): String = {
        val r = rows(actualRow)

        r.nid + r.cache
    }

    @impl protected def threadName() = "caches-metrics-reset"
}

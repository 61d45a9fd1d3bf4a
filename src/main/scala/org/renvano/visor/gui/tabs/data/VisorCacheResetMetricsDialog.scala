package org.renvano.visor.gui.tabs.data

import java.awt.Window
import java.util.{Comparator, UUID}

import javax.swing.table.{AbstractTableModel, TableCellRenderer}

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.VisorActionDialog
import org.renvano.visor.gui.common.table.VisorActionTableModel
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.renderers.VisorAnimationState._
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.log.{VisorLogFormatter, VisorLogger}
import org.renvano.visor.utils.VisorRunnable._

/**
 * Reset caches metrics dialog.
 */
class VisorCacheResetMetricsDialog(caches: Seq[String], win: Window)
    extends VisorActionDialog(
        win,
        new VisorCacheResetMetricsTableModel(caches),
        xmlElementToString(<html><b>Closes</b> Reset Cache Metrics Dialog</html>),
        bannerIco = "clock_history", bannerTitle = "Reset Cache Metrics",
        bannerSubTitle = "Reset Metrics For Caches: {" + caches.size + ":b}") {
}

/**
  * Singleton companion object.
  */
object VisorCacheResetMetricsDialog {
    /**
      * Show caches metrics reset dialog.
      *
      * @param caches Caches to reset.
      * @param win Parent window.
      */
    def openFor(caches: Seq[String], win: Window) {
        new VisorCacheResetMetricsDialog(caches, win).centerShow()
    }
}

private case class VisorCacheResetMetricsRow(
    cache: String,
    nid: UUID,
    ip: String
) {
    /** Animation state to animate upon update completion. */
    @volatile private var status = PENDING

    def finish(success: Boolean) {
        status = if (success) SUCCESS else FAILED
    }

    def value(col: Int) = {
        col match {
            case 0 => nid
            case 1 => cache
            case 2 => ip
            case 3 => status
        }
    }
}

/**
 * Table model for caches.
 */
private class VisorCacheResetMetricsTableModel(caches: Seq[String]) extends AbstractTableModel
        with VisorActionTableModel {
    assert(caches != null)
    assert(caches.nonEmpty)

    /** All nodes where caches with given names are started. */
    val nodes = caches.flatMap(VisorGuiModel.cindy.cacheNodeIds).toSet.
        flatMap((id: UUID) => VisorGuiModel.cindy.nodesById.get(id))

    /** Rows to show in table. */
    private[this] val rows = VisorGuiModel.cindy.caches.
        filterKeys(id => nodes.exists(_.id == id)).flatMap(nc => {
        nc._2.filter(c => caches.contains(c.name)).map(c => {
            val n = nodes.find(_.id == nc._1).get

            VisorCacheResetMetricsRow(c.name, n.id, n.ipCanonical)
        })
    }).toSeq.sortBy(p => p.nid + p.cache)

    /**
      * Handles node failure.
      *
      * @param row Row.
      * @param e Error.
      */
    private[this] def failed(row: VisorCacheResetMetricsRow, e: Exception) {
        VisorLogger.omg("Visor failed to reset cache metrics at node: %s.".format(
            VisorLogFormatter.nodeId(row.nid)), e)

        VisorGuiUtils.eventQueue {
            failCnt.getAndIncrement()

            row.finish(success = false)

            notifyTableDataChanged()
        }
    }

    @impl protected def threadName(): String = "caches-metrics-reset"

    @impl def start() {
        pool.submit(() => {
            rows.foreach(row => {
                try {
                    if (VisorGuiModel.cindy.cacheResetMetrics(row.nid, row.cache)) {
                        VisorLogger.fyi("Visor reset cache metrics at node: %s.".format(
                            VisorLogFormatter.nodeId(row.nid)))

                        VisorGuiUtils.eventQueue {
                            okCnt.getAndIncrement()

                            row.finish(success = true)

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
        })
    }

    @impl def getColumnCount = 4
    @impl def getRowCount = rows.size
    @impl def valueAt(row: Int, col: Int) = rows(row).value(col)

    @impl def getToolTipText(col: Int): String = {
        "<html>" + (col match {
            case 0 => "<b>Node ID8</b>" + SORT_TOOLTIP
            case 1 => "<b>Cache Name</b>" + SORT_TOOLTIP
            case 2 => "<b>Primary IP Address Of Node</b>" + SORT_TOOLTIP
            case 3 => "<b>Status</b>" + SORT_TOOLTIP
        })
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorNodeId8CellRenderer

            case 3 => new VisorAnimatedCellRenderer

            case _ => new VisorTextCellRenderer
        }
    }

    override def columnComparator(col: Int): Option[Comparator[_]] = {
        col match {
            case 0 => VisorNodeId8CellRenderer.NODE_ID8_COMPARATOR

            case _ => None
        }
    }

    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Node ID8"
            case 1 => "Cache Name"
            case 2 => "Node IP"
            case 3 => "Status"
        }
    }

    override def columnWidth(col: Int) = 100

    @impl def selectionKeyAt(actualRow: Int): String = {
        val r = rows(actualRow)

        r.nid + r.cache
    }
}

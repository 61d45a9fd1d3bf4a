package org.renvano.visor.gui.tabs.data.rebalance

import org.apache.ignite.internal.util.scala.impl
import org.apache.ignite.internal.visor.util.VisorTaskUtils._
import org.renvano.visor.common.VisorComparator
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.renderers.{VisorNodeId8CellRenderer, VisorAnimatedCellRenderer, VisorNullableNameCellRenderer, VisorTextCellRenderer}
import org.renvano.visor.gui.common.table.VisorActionTableModel
import org.renvano.visor.gui.common.table.VisorActionTableModelRow
import org.renvano.visor.gui.log.{VisorLogFormatter, VisorLogger}
import org.renvano.visor.gui.model.VisorGuiModel.cindy
import org.renvano.visor.utils.VisorDebug._

import java.util.Comparator
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.table.{AbstractTableModel, TableCellRenderer}
import org.apache.ignite.cache.CacheMode._
import scala.collection.mutable.{ArrayBuffer => mbuffer}

/**
 * Rebalance control nodes cache table model.
 */
private[rebalance] class VisorRebalanceCachesTableModel(
    val nids: Seq[UUID], names: Seq[String]) extends AbstractTableModel with VisorActionTableModel {
    assert(nids != null)
    assert(nids.nonEmpty)
    assert(names != null)
    assert(names.nonEmpty)

    /** */
    private[this] val nodes = cindy.nodesById

    /** Table rows. */
    private[this] var rows = mbuffer.empty[VisorRebalanceCachesRow]

    /** */
    protected[this] val unsupportedCnt = new AtomicInteger

    @impl protected def threadName() = "rebalance-caches"

    // Fill table on creation.
    cindy.caches foreach (e => e._2 foreach (c => {
        if (names.contains(c.name) && nids.contains(e._1)) {
            val n = nodes(e._1)

            rows += VisorRebalanceCachesRow(c.name, e._1, n.ipCanonical)
        }
    }))

    // Sort rows.
    rows = rows.sortBy(r => (escapeName(r.name).toLowerCase, r.nid.toString))

    /**
     * Failed callback.
     */
    private[this] def failed(nid: UUID) {
        eventQueue {
            rows.filter(r => r.nid == nid && !r.disabled).foreach(row => {
                row.failed()

                failed()
            })

            notifyTableDataChanged()
        }
    }

    /**
     * Disable caches which does not support re-balance operation.
     */
    private[this] def unsupportedCaches(nid: UUID, names: Seq[String]) {
        eventQueue {
            rows.filter(row => row.nid == nid && names.contains(row.name)).foreach(row => {
                row.disable()
                unsupportedCnt.getAndIncrement()

                doStep(failed = true)
            })

            notifyTableDataChanged()
        }
    }

    /**
     * Start table actions.
     */
    @impl def start() {
        pool.spawn("rebalanceCaches", () => {
            nids.foreach(nid => {
                debugModel()

                cindy.caches.get(nid) match {
                    case None => failed(nid)

                    case Some(caches) =>
                        // Disable caches that don't support re-balancing.
                        unsupportedCaches(nid,
                            caches.filter(c => c.mode == LOCAL && names.contains(c.name)).map(c => c.name))

                        val nonLoc = caches.filter(c => c.mode != LOCAL && names.contains(c.name)).map(c => c.name)

                        if (nonLoc.nonEmpty) {
                            cindy.rebalanceCaches(nid, nonLoc).listen(
                                _ => eventQueue {
                                    rows.filter(r => r.nid == nid && nonLoc.contains(r.name)).foreach(_.succeed())
                                    succeed(nonLoc.size)
                                    notifyTableDataChanged()
                                },
                                ex => {
                                    VisorLogger.omg("Visor failed to rebalance caches on node: " + VisorLogFormatter.nodeId(nid), ex, nid)

                                    failed(nid)
                                })
                        }
                }
            })
        })
    }

    /**
     * Returns count of columns.
     */
    @impl def getColumnCount(): Int = {
        4
    }

    /**
     * Returns count of rows.
     */
    @impl def getRowCount(): Int = {
        rows.size
    }

    /**
     * Gets value at specified position.
     *
     * @param row Row index.
     * @param col Column index.
     * @return Value at specified position.
     */
    @impl def valueAt(row: Int, col: Int): Any = {
        val cache = rows(row)

        col match {
            case 0 => cache.name

            case 1 => cache.nid

            case 2 => cache.ip

            case 3 => cache.state
        }
    }

    /**
     * Gets tooltip at specified cell.
     *
     * @param col Column index.
     */
    @impl def getToolTipTextXml(col: Int) =
        col match {
            case 0 => <html><b>Cache Name</b>{SORT_TOOLTIP_HTML}</html>
            case 1 => <html><b>Node ID8</b>{SORT_TOOLTIP_HTML}</html>
            case 2 => <html><b>Primary IP Address Of Node</b>{SORT_TOOLTIP_HTML}</html>
            case 3 => <html><b>Rebalance Operation Status</b>{SORT_TOOLTIP_HTML}</html>
        }

    /**
     * Gets cell renderer for specified cell.
     *
     * @param col Column index.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => VisorNullableNameCellRenderer.cache()

            case 1 => new VisorNodeId8CellRenderer

            case 2 => new VisorTextCellRenderer

            case 3 => new VisorAnimatedCellRenderer(tipMk = (data: AnyRef, i: Int) => {
                val row = rows(i)

                if (row.disabled) "REBALANCE UNSUPPORTED" else data.toString
            })
        }
    }

    /**
     * @param col Column index.
     * @return Comparator object or `None` if comparator is not provided.
     */
    override def columnComparator(col: Int): Option[Comparator[_]] =
        col match {
            case 1 => VisorComparator.NODE_ID8_COMP

            case _ => None
        }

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
     * @param col Column index.
     * @return Default column width in pixels.
     */
    override def columnWidth(col: Int): Double = {
        col match {
            case 0 => 60
            case 1 => 15
            case 2 => 15
            case 3 => 10
        }
    }

    /**
     * @param actualRow Actual row index in the model.
     * @return Unique ID for selection preservation during refresh.
     */
    @impl def selectionKeyAt(actualRow: Int): String = {
        val row = rows(actualRow)

        row.name + row.nid
    }

    /**
     * @return Columns to be used for sorting by default.
     */
    override def sortColumns: Seq[Int] = Seq(0, 1)

    /**
     * @return Count of unsupported nodes and caches.
     */
    override def unsupportedCount(): Int = {
        unsupportedCnt.get()
    }
}

/**
 *
 * @param name Cache name.
 * @param nid Node ID.
 * @param ip Node IP
 */
private case class VisorRebalanceCachesRow(
    name: String,
    nid: UUID,
    ip: String
) extends VisorActionTableModelRow

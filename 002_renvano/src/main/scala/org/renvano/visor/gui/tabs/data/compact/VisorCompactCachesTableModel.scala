/*
 * Tracks a compact operation over the chosen caches on the chosen nodes, one table row per cache
 * and node pair, built from the model's current cache snapshot and sorted by cache name. start()
 * hands one background task to a single-thread executor, and that task sends one async compact
 * request per node. Each reply, or a request that could not be sent, is applied on the event
 * queue: the node's rows get their status and key counts, the success or failure counter rises,
 * and the table is refreshed. pendingCount() is the row total minus both counters.
 */
package org.renvano.visor.gui.tabs.data.compact

import java.util.UUID

import javax.swing.table.{AbstractTableModel, TableCellRenderer}

import org.renvano.grid._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.renderers.{VisorNodeId8CellRenderer, VisorAnimatedCellRenderer, VisorTextCellRenderer}
import org.renvano.visor.gui.common.table.VisorTableModel
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.utils.VisorDebug
import org.renvano.visor.utils.VisorRunnable._

import scala.actors.threadpool.{AtomicInteger, Executors}
import scala.collection.mutable.ArrayBuffer
import scala.util.Random

import org.renvano.scalar.scalar._

/**
 * Compact caches table model.
 */
class VisorCompactCachesTableModel(val nids: Seq[UUID], names: Seq[String]) extends AbstractTableModel with VisorTableModel {
    /** All nodes on topology. */
    private[this] val nodes = VisorGuiModel.cindy.nodesById

    /** Task executor. */
    private[this] val pool = Executors.newSingleThreadExecutor

    /** Table rows. */
    private[this] var rows = ArrayBuffer.empty[Row]

    /** Number of compacted caches. */
    private[this] val okCnt = new AtomicInteger()

    /** Number of caches that failed to compact. */
    private[this] val failCnt = new AtomicInteger()

    // Fill initial table content.
    VisorGuiModel.cindy.caches.foreach(e => {
        // Every node id that has caches must also be in nodesById, or get throws while the table
        // is being built.
        val n = nodes.get(e._1).get

        // A row is added only when both the cache name and its node were selected. A selected
        // cache on an unselected node gets no row.
        e._2.foreach(c =>
            if (names.contains(c.name) && nids.contains(e._1))
                rows += new Row(c.name, e._1, n.ipCanonical, c.size)
        )
    })

    // sortBy is stable, so rows with the same cache name on different nodes keep the order they
    // were added in.
    rows = rows.sortBy(_.name)

    /** Caches count. */
    private[this] val cnt = rows.size

    /** Compact operation. */
    def start() {
        // With a single thread, the loop over nodes runs once and in order. It sends each request
        // without waiting for the earlier replies.
        pool.submit(toVisorRunnable(() => {
            for (nid <- nids) {
                val fut = VisorGuiModel.cindy.compactCachesAsync(nid, names)

                // This Pause Needed For Debug Only.
                if (VisorDebug.DEBUG_MODEL)
                    // The remainder can be negative, so abs keeps the pause between 0 and 2999 ms.
                    Thread.sleep((new Random().nextLong() % 3000).abs)

                // Query can't be sent for some reasons.
                if (fut == null) {
                    // Rows are only changed on the event queue. Here every row of this node fails
                    // and failCnt grows by that row count.
                    eventQueue(() => {
                        rows.filter(_.nid == nid).foreach(_.finish(false))

                        failCnt.getAndAdd(rows.count(_.nid == nid))

                        fireTableDataChanged()
                    })
                }
                else {
                    // Subscribe response handler on execution.
                    fut.listenAsync((f: GridFuture[Map[String, (Int, Int)]]) => {
                        // A failed get gives None, which marks the whole node as failed and leaves
                        // an empty result map.
                        val res = try Some(fut.get) catch { case e: Exception => None }
                        val map = res.getOrElse(Map.empty[String, (Int, Int)])

                        eventQueue(() => {
                            rows.filter(_.nid == nid).foreach(row => {
                                row.finish(res.isDefined)

                                // A cache missing from a successful reply still counts as
                                // finished, with 0 compacted keys and a remaining value of -1.
                                map.get(row.name) match {
                                    case None =>
                                        row.compacted = 0
                                        row.remaining = -1

                                    case Some(res) =>
                                        row.compacted = res._1
                                        row.remaining = res._2
                                }
                            })

                            // Adds the number of rows finished for this node, including rows whose
                            // cache is missing from the response.
                            (if (res.isDefined) okCnt else failCnt).getAndAdd(rows.count(_.nid == nid))

                            fireTableDataChanged()
                        })
                    })
                }
            }
        }))
    }

    /** Stop compacting. */
    def stop() {
        // This stops only the executor task. Futures obtained earlier are not touched by this
        // call.
        pool.shutdownNow
    }

    /** Number of completed rows. */
    def okCount(): Int = okCnt.get

    /** Number of pending rows. */
    def pendingCount(): Int = cnt - okCnt.get - failCnt.get

    // Implementation of table model.
    @impl def isColumnDraggable(col: Int) = true

    // Implementation of table model.
    @impl def isColumnSortable(col: Int) = true

    // Implementation of table model.
    @impl def getColumnCount() = 6

    // Implementation of table model.
    @impl def getRowCount() = cnt

    // Implementation of table model.
    @impl def getValueAt(row: Int, col: Int): AnyRef = rows(row).value(col)

    // Implementation of table model.
    @impl def getToolTipText(col: Int): String = col match {
        case 0 => "<html><b>Cache Name</b>" + SORT_TOOLTIP
        case 1 => "<html><b>Node ID8</b>" + SORT_TOOLTIP
        case 2 => "<html><b>Primary IP Address Of Node</b>" + SORT_TOOLTIP
        case 3 => "<html><b>Compacted Keys</b><br>For PARTITIONED Cache: All <b>Primary</b> And <b>Backup</b> Keys\n        <br>For LOCAL And REPLICATED Cache: All Keys (Including Keys With Null Values)" + SORT_TOOLTIP
        case 4 => "<html><b>Remaining Keys</b><br>For PARTITIONED Cache: All <b>Primary</b> And <b>Backup</b> Keys\n        <br>For LOCAL And REPLICATED Cache: All Keys (Including Keys With Null Values)" + SORT_TOOLTIP
        case 5 => "<html><b>Compact Operation Status</b>" + SORT_TOOLTIP
    }

    // Implementation of table model.
    @impl def cellRenderer(col: Int): TableCellRenderer = col match {
        case 0 => new VisorTextCellRenderer(2)
        case 1 => new VisorNodeId8CellRenderer
        case 2 => new VisorTextCellRenderer
        case 3 => new VisorTextCellRenderer
        // Remaining values are valid only when not null and at least 0, so the -1 set for caches
        // missing from a reply is not valid.
        case 4 => new VisorTextCellRenderer(valid = d => d != null && d.asInstanceOf[Int] >= 0)
        case 5 => new VisorAnimatedCellRenderer
    }

    /** Column name. */
    override def getColumnName(col: Int) = col match {
        // Column indices 0 to 5 match the tooltips, renderers and widths. Any other index throws a
        // MatchError.
        case 0 => "Cache Name"
        case 1 => "Node ID8"
        case 2 => "Node IP"
        case 3 => "Compacted Keys"
        case 4 => "Remaining Keys"
        case 5 => "Status"
    }

    /** Column width. */
    override def columnWidth(col: Int) = col match {
        case 0 => -120
        case 1 => 100
        case 2 => 160
        case 3 => 100
        case 4 => 100
        case 5 => 60
    }
}

/*
 * Builds a Swing table with one row per selected cache on each selected node, taken from the
 * model's cache snapshot, then runs a swap backup for each node on a worker pool. Each worker
 * reads the node's configuration and marks caches that have swap disabled. For the selected caches
 * that have swap enabled, it starts an asynchronous backup and, when that finishes, writes the
 * evicted and remaining counts into the matching rows. All row updates and table change events
 * happen on the Swing event queue. A shared atomic counter counts finished rows so callers can
 * show progress; start launches the work after construction and stop cancels it.
 */
package org.renvano.visor.gui.tabs.data.swap

import org.renvano.grid.GridFuture
import org.renvano.grid.util.scala.impl
import org.renvano.scalar.scalar._
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table.VisorTableModel
import org.renvano.visor.gui.model.VisorGuiModel.cindy
import org.renvano.visor.utils.{VisorDebug, VisorRunnable}

import java.util.UUID
import javax.swing.table._

import scala.actors.threadpool.{AtomicInteger, Executors}
import scala.collection.mutable.ArrayBuffer

/**
 * Table model for swap backups of caches on given nodes.
 */
private[swap] class VisorSwapBackupCachesTableModel(
    val nids: Seq[UUID],
    names: Seq[String]
) extends AbstractTableModel with VisorTableModel {
    /**
     * Every node ID found in cindy.caches must be present in this map, because the constructor
     * calls .get on the lookup and throws NoSuchElementException when the node is missing.
     */
    private[this] val nodes = cindy.nodesById

    /**
     * Up to ten nodes are backed up at the same time; the tasks for any further nodes wait in the
     * pool's queue.
     */
    private[this] val pool = Executors.newFixedThreadPool(10)

    /**
     * This is a var only so it can be replaced with its sorted copy; the rows are not added or
     * removed after construction.
     */
    private[this] var rows = ArrayBuffer.empty[Row]

    /**
     * Incremented once for each row marked failed, disabled or finished, on the event queue;
     * completedCount and pendingCount read it from any thread.
     */
    private[this] val completedCnt = new AtomicInteger()

    for (e <- cindy.caches) {
        val n = nodes.get(e._1).get

        for (c <- e._2)
            // Both filters must match: with names = Seq("a") and nids = Seq(n1), cache "a" on
            // another node gets no row.
            if (names.contains(c.name) && nids.contains(e._1)) {
                val row = new Row(
                    c.name,
                    e._1,
                    n.ipCanonical,
                    c.size
                )

                rows += row
            }
    }

    // Sorting by name puts the rows of one cache on different nodes next to each other.
    rows = rows.sortBy(_.name)

    /**
     * Fixed row total that getRowCount and pendingCount rely on; this is valid because rows never
     * changes size after this point.
     */
    private[this] val cnt = rows.size

    /**
     * Marks rows of given caches on given node as failed, by default all rows of the node.
     *
     * @param nid Remote node ID.
     * @param caches Names of caches to mark.
     */
    private[this] def failed(nid: UUID, caches: Seq[String] = names) {
        VisorGuiUtils.eventQueue {
            // By default caches is the full selected name list, so every row of the node is marked
            // failed.
            for (r <- rows if r.nid == nid && caches.contains(r.name)) {
                r.finish(false)

                completedCnt.getAndIncrement()
            }

            fireTableDataChanged()
        }
    }

    /**
     * Marks rows of given caches on given node as having swap disabled.
     *
     * @param nid Remote node ID.
     * @param names Names of caches with disabled swap.
     */
    private[this] def swapDisabled(nid: UUID, names: Seq[String]) {
        VisorGuiUtils.eventQueue {
            // This names parameter hides the constructor's names; only caches that already have a
            // row can be marked.
            for (r <- rows if r.nid == nid && names.contains(r.name)) {
                r.disable()

                completedCnt.getAndIncrement()
            }

            fireTableDataChanged()
        }
    }

    /**
     * Performs swap backups asynchronously.
     */
    def start() {
        for (nid <- nids) {
            // One task per node, so each node's configuration lookup and backup call runs off the
            // event thread.
            pool.submit(VisorRunnable.toVisorRunnable(() => {
                // With no configuration for the node, every row of that node is marked failed and
                // no backup is attempted.
                cindy.nodeConfig(nid) match {
                    case None =>
                        failed(nid)

                    case Some(conf) =>
                        val caches = conf.caches

                        // Caches with disabled swap storage.
                        swapDisabled(nid, caches.filter(!_.swapEnabled).map(_.name))

                        // Only caches that are both selected and swap-enabled are sent for backup;
                        // if there are none, no backup call is made.
                        val enabled = caches.filter(c => c.swapEnabled && names.contains(c.name)).map(_.name)

                        if (enabled.size > 0) {
                            val fut = cindy.swapCacheBackupsAsync(nid, enabled)

                            if (VisorDebug.DEBUG_MODEL) {
                                // Math.abs of nextLong % 3000 gives a debug delay between 0 and
                                // 2999 ms.
                                val ms = (new scala.util.Random().nextLong() % 3000).abs

                                Thread.sleep(ms)
                            }

                            // A null future is treated as a failure of the swap-enabled caches of
                            // the node.
                            if (fut != null)
                                fut.listenAsync(toInClosure((f: GridFuture[Map[String, (Int, Int)]]) => {
                                    // If get throws, the enabled rows of the node are marked
                                    // failed and the null map skips the success update below.
                                    val map = try fut.get() catch { case e: Exception => failed(nid, enabled); null }

                                    if (map != null) VisorGuiUtils.eventQueue {
                                        for (r <- rows if r.nid == nid && enabled.contains(r.name)) {
                                            r.finish(true)

                                            completedCnt.getAndIncrement()

                                            map.get(r.name) match {
                                                // A cache missing from the result map gets evicted 0
                                                // and remaining -1.
                                                case None =>
                                                    r.evicted = 0
                                                    r.remaining = -1

                                                case Some((evicted, remaining)) =>
                                                    r.evicted = evicted
                                                    r.remaining = remaining
                                            }
                                        }

                                        fireTableDataChanged()
                                    }
                                }))
                            else
                                failed(nid, enabled)
                        }
                }
            }))
        }
    }

    /**
     * Stops swap backups asynchronously.
     */
    def stop() {
        // Interrupts tasks that are running and drops queued nodes; rows for those nodes are never
        // completed, so they stay counted as pending.
        pool.shutdownNow
    }

    /** Number of completed swap backups. */
    def completedCount(): Int = {
        completedCnt.get()
    }

    /** Number of pending swap backups. */
    def pendingCount(): Int = {
        // For example, with 5 rows and 3 completed, this returns 2.
        cnt - completedCnt.get()
    }

    /** {@inheritDoc} */
    @impl def isColumnDraggable(col: Int): Boolean = {
        true
    }

    /** {@inheritDoc} */
    @impl def isColumnSortable(col: Int): Boolean = {
        true
    }

    /** {@inheritDoc} */
    @impl def getColumnCount(): Int = 6

    /** {@inheritDoc} */
    @impl def getRowCount(): Int = cnt

    /** {@inheritDoc} */
    @impl def getValueAt(row: Int, col: Int): AnyRef = rows(row).value(col)

    /** {@inheritDoc} */
    @impl def getToolTipText(col: Int): String = {
        // The indices match getColumnName; any column outside 0 to 5 throws a MatchError.
        col match {
            case 0 => "<html><b>Cache Name</b>" + SORT_TOOLTIP
            case 1 => "<html><b>Node ID8</b>" + SORT_TOOLTIP
            case 2 => "<html><b>Primary IP Address Of Node</b>" + SORT_TOOLTIP
            case 3 =>
                "<html><b>Evicted Keys</b>" +
                "<br>" +
                "For PARTITIONED Cache: All <b>Primary</b> And <b>Backup</b> Keys\n" +
                "        <br>For LOCAL And REPLICATED Cache: All Keys (Including Keys With Null Values)" +
                SORT_TOOLTIP
            case 4 =>
                "<html><b>Remaining Keys</b>" +
                "<br>" +
                "For PARTITIONED Cache: All <b>Primary</b> And <b>Backup</b> Keys\n" +
                "        <br>For LOCAL And REPLICATED Cache: All Keys (Including Keys With Null Values)" +
                SORT_TOOLTIP
            case 5 => "<html><b>Swap Backup Operation Status</b>" + SORT_TOOLTIP
        }
    }

    /** {@inheritDoc} */
    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorTextCellRenderer(2)
            case 1 => new VisorNodeId8CellRenderer()
            case 2 => new VisorTextCellRenderer()
            // A value counts as valid when it is non-null and, if it is an Integer, at least zero;
            // for example -1 fails the check.
            case 3 => new VisorTextCellRenderer(valid = (v: Any) =>
                v != null && (!v.isInstanceOf[Integer] || v.asInstanceOf[Integer] >= 0))
            case 4 => new VisorTextCellRenderer()
            // Shows the DISABLED animation state as "SWAP DISABLED" and every other state by its
            // toString.
            case 5 => new VisorAnimatedCellRenderer(text = (data: Any) => {
                data.asInstanceOf[VisorAnimationState.Value] match {
                    case VisorAnimationState.DISABLED => "SWAP DISABLED"
                    case _ =>  data.toString
                }
            })
        }
    }

    /** {@inheritDoc} */
    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Cache Name"
            case 1 => "Node ID8"
            case 2 => "Node IP"
            case 3 => "Evicted Keys"
            case 4 => "Remaining Keys"
            case 5 => "Status"
        }
    }

    /** {@inheritDoc} */
    override def columnWidth(col: Int): Int = {
        col match {
            case 0 => -120
            case 1 => 100
            case 2 => 160
            case 3 => 100
            case 4 => 100
            case 5 => 60
        }
    }
}

/*
 * Builds a Swing table model that tracks a cache load over the selected nodes and caches, one row
 * per matching cache on each node, sorted by cache name. start submits one task per node to a
 * fixed pool of ten threads. Each task calls loadCachesAsync and, when the future completes,
 * updates the node's rows and the counters inside an eventQueue block, then fires a table change.
 * Any failure marks every row of that node failed. okCnt and failedCnt are measured against the
 * fixed row count cnt to give the pending count, and stop ends the pool.
 */
package org.renvano.visor.gui.tabs.data.load

import org.renvano.grid.util.scala.impl
import org.renvano.scalar.scalar._
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table.VisorTableModel
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.tabs.data.load.VisorLoadCachesStatus._
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.utils._
import org.renvano.visor.utils.VisorRunnable._
import scala.actors.threadpool.AtomicInteger
import scala.actors.threadpool.Executors._
import javax.swing.SwingConstants
import javax.swing.table._
import java.util.UUID

/** Temporary store for loading results. */
private[load] case class Row(
    /** Cache name. */
    name: String,

    /** Node id. */
    nid: UUID,

    /** IP address. */
    ip: String,

    /** Initial number of keys in cache (total primary or total local). */
    keys: Int) {
    /**
     * Holds the pre-load key count given at construction and is shown in column 3.
     */
    val initialNum = keys

    /**
     * -1 means no final count is known yet; column 4's renderer treats a negative Int as invalid.
     */
    @volatile var finalNum: Int = -1

    /**
     * Fields are volatile so a write made on one thread is visible to the thread that reads it for
     * rendering.
     */
    @volatile var status: VisorLoadCachesStatus = PENDING

    /**
     * Checks whether loading is no longer pending.
     *
     * @return `true` if loading finished.
     */
    def done() = status != PENDING

    /**
     * Marks loading as finished if it is still pending.
     *
     * @return `true` if status was changed.
     */
    def finish(success: Boolean) = {
        // Only the first transition out of PENDING counts, so a row already SUCCESS stays SUCCESS
        // if failed later runs for its node.
        if (status == PENDING) {
            status = if (success) SUCCESS else FAILED

            true
        }
        else
            false
    }

    /**
     * Indices 0 to 5 match getColumnCount; any other index throws a MatchError.
     */
    def value(col: Int): Any = {
        col match {
            case 0 => name
            case 1 => nid
            case 2 => ip
            case 3 => initialNum
            case 4 => finalNum
            case 5 => status
        }
    }
}

/**
 * Actual table model.
 *
 * @param nids Selected nodes IDs.
 * @param names Selected caches names.
 */
private[load] class VisorLoadCachesTableModel(
    val nids: Seq[UUID],
    names: Seq[String]) extends AbstractTableModel with VisorTableModel {
    /** All nodes in topology. */
    private[this] val nodes = VisorGuiModel.cindy.nodesById

    /** Thread pool to process loading in parallel. */
    private[this] val pool = newFixedThreadPool(10)

    /** Holds all rows. */
    private[this] var rows = collection.mutable.ArrayBuffer.empty[Row]

    /** Number of rows with finished [re]load. */
    private[this] val okCnt = new AtomicInteger()

    /** Number of rows with failed [re]load. */
    private[this] val failedCnt = new AtomicInteger()

    // Initialize model.
    VisorGuiModel.cindy.caches() foreach {
        // Adds a row for each cache config on a node when both the cache name and the node id are
        // selected; nodes.get(nid).get throws if the node is absent from nodesById.
        case (nid, cfg) =>
            cfg foreach (c => if (names.contains(c.name) && nids.contains(nid))
                rows += new Row(c.name, nid, nodes.get(nid).get.ipCanonical, c.size))
    }

    // Sort rows by cache name.
    rows = rows sortBy(_.name)

    /** Total number of rows. */
    private[this] val cnt = rows.size

    /**
     * Marks all rows of the node as failed.
     *
     * @param nid Node ID where exception happened.
     */
    private[this] def failed(nid: UUID) {
        // Row updates and the change notification are done together in one eventQueue block.
        eventQueue {
            rows.filter(_.nid == nid).foreach(r => {
                r.finish(success = false)

                // The counter rises once for each row of the node, whatever finish returned.
                failedCnt.getAndIncrement
            })

            fireTableDataChanged()
        }
    }

    /**
     * Start loading mode.
     *
     * @param ttl Data load timeout.
     * @param values Values passed to loading.
     */
    def start(ttl: Long, values: Array[Any]) {
        // Submits one task per selected node; with ten pool threads, 25 nodes run at most ten
        // loads at once and the rest wait in the queue.
        for (nid <- nids)
            pool.submit((() => {
                // Takes the names of every row, not only this node's rows.
                val caches = rows.map(_.name)

                if (caches.nonEmpty) {
                    val fut = VisorGuiModel.cindy.loadCachesAsync(nid, caches, ttl, values)

                    if (VisorDebug.DEBUG_MODEL)
                        // In debug mode adds a random delay: nextLong % 3000, made non-negative,
                        // gives 0 to 2999 ms.
                        Thread.sleep(new scala.util.Random().nextLong() % 3000 abs)

                    // A null future is treated as a failure of the whole node.
                    if (fut == null)
                        failed(nid)
                    else {
                        try {
                            // The listener runs once the future completes, so fut.get inside it
                            // returns the map of cache name to key count without waiting.
                            fut.listenAsync(toInClosure(_ => {
                                try {
                                    val map = fut.get

                                    eventQueue {
                                        var okRows = 0

                                        rows.
                                            filter(r => r.nid == nid && caches.contains(r.name)).
                                            foreach(r => {
                                                if (r.finish(success = true))
                                                    okRows += 1

                                                // A cache missing from the result map keeps finalNum
                                                // at -1, which the column 4 renderer shows as
                                                // invalid.
                                                map.get(r.name) match {
                                                    case None => r.finalNum = -1
                                                    case Some(n) => r.finalNum = n
                                                }

                                            }
                                        )

                                        // okCnt grows by the number of rows that switched to
                                        // success, e.g. three rows add 3.
                                        okCnt.getAndAdd(okRows)

                                        fireTableDataChanged()
                                    }
                                }
                                catch {
                                    // An exception from fut.get or from the update marks all of
                                    // the node's rows failed.
                                    case ignored: Throwable => failed(nid)
                                }
                            }))
                        }
                        catch {
                            // A failure while registering the listener is handled the same way.
                            case ignored: Throwable => failed(nid)
                        }
                    }
                }
            }): Runnable)
    }

    /**
     * Stop loading mode.
     */
    def stop() {
        // shutdownNow drops queued tasks and interrupts running ones; later submissions to this
        // pool are rejected, so start cannot be run again after stop.
        pool.shutdownNow
    }

    /** Number of rows with failed [re]load. */
    def failedCount() = failedCnt.get()

    /** Number of rows with finished [re]load. */
    def okCount() = okCnt.get()

    /** Number of rows with pending [re]load. */
    def pendingCount() = cnt - okCnt.get() - failedCnt.get()

    @impl def isColumnDraggable(col: Int) = true

    @impl def isColumnSortable(col: Int) = true

    @impl def getColumnCount() = 6

    /**
     * The row count is fixed when the model is built, since rows are never added later.
     */
    @impl def getRowCount() = cnt

    /**
     * Boxes the row value, e.g. an Int count, to AnyRef for the Swing table.
     */
    @impl def getValueAt(row: Int, col: Int): AnyRef = {
        rows(row).value(col).asInstanceOf[AnyRef]
    }

    /**
     *
     * @param col Column index in model.
     * @return Tool tip for table header.
     */
    @impl def getToolTipText(col: Int): String = {
        // Header tooltips are HTML, and SORT_TOOLTIP is appended to each one.
        col match {
            case 0 => "<html><b>Cache Name</b>" + SORT_TOOLTIP
            case 1 => "<html><b>Node ID8</b>" + SORT_TOOLTIP
            case 2 => "<html><b>Primary IP Address Of Node</b>" + SORT_TOOLTIP
            case 3 => "<html><b>Number Of Keys Before Loading</b><br>" +
                "For PARTITIONED Cache: All <b>Primary</b> And <b>Backup</b> Keys" +
                "\n        <br>For LOCAL And REPLICATED Cache: All Keys (Including Keys With Null Values)" +
                SORT_TOOLTIP
            case 4 => "<html><b>Number Of Keys After Loading</b><br>" +
                "For PARTITIONED Cache: All <b>Primary</b> And <b>Backup</b> Keys" +
                "\n        <br>For LOCAL And REPLICATED Cache: All Keys (Including Keys With Null Values)" +
                SORT_TOOLTIP
            case 5 => "<html><b>Loading Operation Status</b>" + SORT_TOOLTIP
        }
    }

    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Cache Name"
            case 1 => "Node ID8"
            case 2 => "Node IP"
            case 3 => "Keys Before"
            case 4 => "Keys After"
            case 5 => "Status"
        }
    }

    /**
     * Returns cell renderer to be used for specified column.
     *
     * @param col Column index in model.
     * @return Custom renderer to use for specified column.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorTextCellRenderer(align = SwingConstants.LEFT)

            case 1 => new VisorNodeId8CellRenderer

            case 2 => new VisorTextCellRenderer

            case 3 => new VisorTextCellRenderer

            // Accepts a value only if it is non-null and is either not an Int or an Int of 0 or
            // more, so finalNum -1 is flagged.
            case 4 => new VisorTextCellRenderer(
                isValid = v => v != null && (!v.isInstanceOf[Int] || v.asInstanceOf[Int] >= 0))

            case 5 => new VisorLoadCachesRenderer
        }
    }

    /**
     *
     * @param col Column index in model.
     * @return Column width in pixels.
     */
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

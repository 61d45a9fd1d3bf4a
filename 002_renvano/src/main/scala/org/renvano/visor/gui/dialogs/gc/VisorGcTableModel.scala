/*
 * Runs a GC request over a fixed list of node IDs and shows the per-node results in a five-column
 * Swing table. Construction builds one row per ID from the cluster model, failing unknown nodes at
 * once; start() then hands a single background job to a one-thread pool, which asks for GC on the
 * unfinished rows and records free heap before and after, or a failure, for each. Successful
 * results are applied on the Swing event queue, where the row is finished, the counter bumped and
 * a change event fired. The rows and atomic counters are shared between that worker and the Swing
 * thread, and stop() interrupts the worker.
 */
package org.renvano.visor.gui.dialogs.gc

import javax.swing.table.{AbstractTableModel, TableCellRenderer}

import org.renvano.grid.GridInterruptedException
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table.VisorTableModel
import org.renvano.visor.gui.log.{VisorLogFormatter, VisorLogger}
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.VisorFormat

import java.util.UUID
import org.renvano.visor.utils.VisorRunnable
import scala.actors.threadpool.{AtomicInteger, Executors, ExecutorService}
import scala.util.control.Breaks._
import org.renvano.grid.util.scala.impl

/**
 * GC task table model.
 */
class VisorGcTableModel(nids: Seq[UUID]) extends AbstractTableModel with VisorTableModel {
    /* Pause between retries on fail. */
    private[this] val RETRY_WAIT = 300L

    /**
     * Cluster access object, used both for the node lookup during construction and for the GC call
     * itself.
     */
    private[this] val cindy = VisorGuiModel.cindy

    /**
     * Fixed at construction, so rows, getRowCount and totalCount all agree on the same length.
     */
    private[this] val cnt = nids.length

    /** Rows collection. */
    private[this] val rows = new Array[Row](cnt)

    /** Failed rows count. */
    private[this] val failCnt = new AtomicInteger()

    /** Finished rows count. */
    private[this] val okCnt = new AtomicInteger()

    /** Single-threaded executor for the GC task. */
    val pool: ExecutorService = Executors.newSingleThreadExecutor()

    /** Start task model. */
    def start() {
        // The job runs on the single-thread pool, so the blocking GC call and the result loop stay
        // off the Swing thread.
        pool.submit(VisorRunnable.toVisorRunnable(() => {
            try {
                // Only rows not already finished are sent, so nodes failed during construction are
                // skipped; the result is looked up by node ID below.
                val res = cindy.runGc(rows.filter(!_.done).map(_.id)) // Run GC on nodes not finished yet.

                breakable {
                    while (!Thread.currentThread.isInterrupted) {
                        var stop = true

                        // Process every row that has not yet received a response.
                        rows.foreach(row => {
                            // Formatted ID used only in the log messages below.
                            val nodeId = VisorLogFormatter.nodeId(row.id)

                            if (!row.done) {
                                // A node missing from the result map is treated as a failed GC.
                                res.get(row.id) match {
                                    case Some(heap) =>
                                        val before = heap._1
                                        val after = heap._2

                                        // Row fields and table events are touched on the event
                                        // thread; finish(true) gating the update means a row
                                        // already finished is neither counted nor logged twice.
                                        VisorGuiUtils.eventQueue(() => {
                                            if (row.finish(true)) {
                                                row.heapBefore = before
                                                row.heapAfter = after

                                                okCnt.getAndIncrement

                                                fireTableDataChanged()

                                                VisorLogger.fyi(
                                                    "Visor GCed node: %s. Free Heap Before: %s. Free Heap After: %s".format(
                                                        nodeId,
                                                        VisorFormat.kbMbGb(before),
                                                        VisorFormat.kbMbGb(after)
                                                    ),
                                                    row.id
                                                )
                                            }
                                        })

                                    case None =>
                                        // Unlike the success path, the row is finished right here
                                        // on the worker thread, and only the repaint goes to the
                                        // event queue.
                                        if (row.finish(false)) {
                                            failCnt.getAndIncrement()

                                            VisorGuiUtils.eventQueue(() => fireTableDataChanged())

                                            VisorLogger.wtf("GC failed: " + nodeId, row.id)
                                        }
                                }
                            }
                        })

                        if (stop)
                            break()
                        else
                            Thread.sleep(RETRY_WAIT)
                    }
                }
            }
            catch {
                // Both interrupt kinds end the job the same way: shut the pool if still running
                // and restore the thread's interrupt flag for callers that check it.
                case _: GridInterruptedException =>
                    if (!pool.isShutdown)
                        pool.shutdownNow

                    // Preserve interrupt status.
                    Thread.currentThread.interrupt()

                case _: InterruptedException  =>
                    if (!pool.isShutdown)
                        pool.shutdownNow

                    // Preserve interrupt status.
                    Thread.currentThread.interrupt()
            }
        }))
    }

    /**
     * Class-body code from here runs during construction, so every row exists before start() can
     * be called.
     */
    val nodes = cindy.nodesById

    // Initialize model.
    var idx = 0

    nids foreach (nid => {
        nodes.get(nid) match {
            case Some(n) =>
                // Known nodes start unfinished, with their address shown as the IP column.
                val row = new Row(nid, n.ipCanonical)

                val m = n.metrics

                // Committed heap size.
                val heapCommitted = m.heapMemoryCommitted

                // Max available for heap.
                val heapMax = m.heapMemoryMaximum

                // Initial "before" value is the uncommitted heap headroom, e.g. maximum 1024 minus
                // committed 256 gives 768, until a GC result replaces it.
                row.heapBefore = heapMax - heapCommitted

                rows(idx) = row

            case None =>
                // Unknown IDs keep a null address and are finished as failed at once, so start()
                // never sends them.
                val row = new Row(nid, null)

                row.finish(false)

                rows(idx) = row

                VisorLogger.wtf("GC failed: " + VisorLogFormatter.nodeId(nid), nid)

                failCnt.getAndIncrement()
        }

        // Keeps rows in the same order as nids.
        idx += 1
    })

    /**
     * Stop task model.
     */
    def stop() {
        // Interrupts the running job, which then exits through the catch cases above.
        pool.shutdownNow()
    }

    /**
     * Gets total count.
     *
     * @return total count.
     */
    def totalCount(): Int = cnt

    /**
     * Gets finished count.
     *
     * @return finished count.
     */
    def okCount(): Int = okCnt.get()

    /**
     * Gets failed count.
     *
     * @return failed count.
     */
    def failCount(): Int = cnt - okCnt.get()

    @impl def isColumnDraggable(col: Int) = true

    @impl def isColumnSortable(col: Int) = true

    @impl def getColumnCount() = 5

    @impl def getRowCount() = cnt

    /**
     * Each row supplies its own cell value for the column index.
     */
    @impl def getValueAt(rowIdx: Int, colIdx: Int): AnyRef = rows(rowIdx).value(colIdx)

    @impl def getToolTipText(col: Int): String = {
        col match {
            case 0 => "<html><b>Node ID8</b>" + SORT_TOOLTIP
            case 1 => "<html><b>Primary IP Address Of Node</b>" + SORT_TOOLTIP
            case 2 => "<html><b>Free Heap Before (in MB)</b>" + SORT_TOOLTIP
            case 3 => "<html><b>Free Heap After (in MB)</b>" + SORT_TOOLTIP
            case 4 => "<html><b>Status</b>" + SORT_TOOLTIP
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorNodeId8CellRenderer
            case 1 => new VisorTextCellRenderer
            case 2 => new VisorTextCellRenderer
            // Keeps only the text before '{' and drops the character just before it too, e.g. "12
            // {x}" has '{' at index 3 and becomes "12"; text without '{' is shown unchanged.
            case 3 => new VisorTextCellRenderer(formatData = (data: Any) => {
                // Cut off the '{...}' part together with the character before it.
                val s = data.toString

                val indexOf = s.indexOf('{')

                if (indexOf == -1) s else s.substring(0, indexOf - 1)
            })
            // Status column gets the animated renderer.
            case 4 => new VisorAnimatedCellRenderer
        }
    }

    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Node ID8"
            case 1 => "Node IP"
            case 2 => "Free Heap Before (MB)"
            case 3 => "Free Heap After (MB)"
            case 4 => "Status"
        }
    }

    /**
     * Per-column widths for the five columns, in the same order as the names above.
     */
    override def columnWidth(col: Int): Int =
        col match {
            case 0 => 100
            case 1 => -150
            case 2 => 150
            case 3 => 150
            case 4 => 80
        }
}

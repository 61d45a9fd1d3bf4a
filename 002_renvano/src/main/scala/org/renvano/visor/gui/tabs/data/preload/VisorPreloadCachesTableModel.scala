package org.renvano.visor.gui.tabs.data.preload

import java.util.UUID
import javax.swing.table.{AbstractTableModel, TableCellRenderer}

import org.renvano.grid.GridFuture
import org.renvano.grid.util.scala.impl
import org.renvano.scalar.scalar._
import org.renvano.visor.utils.VisorRunnable._
import org.renvano.visor.utils.VisorDebug._
import org.renvano.visor.gui.common.renderers.VisorAnimationState._
import org.renvano.visor.gui.common.renderers.{VisorAnimatedCellRenderer, VisorNodeId8CellRenderer, VisorTextCellRenderer}
import org.renvano.visor.gui.common.table.VisorTableModel
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.VisorGuiUtils._

import scala.actors.threadpool.{AtomicInteger, Executors}
import scala.collection.mutable.ArrayBuffer
import scala.util.Random

/**
 * Preload caches table model.
 *
 * @param nids Nodes IDs to preload caches on.
 * @param names Caches names to preload.
 */
private[preload] class VisorPreloadCachesTableModel(val nids: Seq[UUID], names: Seq[String])
    extends AbstractTableModel with VisorTableModel {
    /** Nodes by ID. */
    private[this] val nodes = VisorGuiModel.cindy.nodesById

    /** Fixed size thread pool. */
    private[this] val pool = Executors.newFixedThreadPool(10)

    /** Backing array of table model. */
    private[this] var rows = ArrayBuffer.empty[Row]

    // Fill rows for requested caches on requested nodes.
    VisorGuiModel.cindy.caches foreach (e => e._2 foreach (c => {
        if (names.contains(c.name) && nids.contains(e._1)) {
            // Every node owning a requested cache must be in the nodes-by-ID map, or this throws
            // NoSuchElementException and construction fails.
            val n = nodes.get(e._1).get

            val row = new Row(c.name, e._1, n.ipCanonical)

            rows += row
        }
    }))

    // Rows are sorted by cache name once; the row count is captured right after and never changes.
    rows = rows.sortBy(_.name)

    /** Initial rows count. */
    private[this] val cnt = rows.size

    /** Count of successfully loaded caches. */
    private[this] val okCnt = new AtomicInteger()

    /** Count of failed cache loading. */
    private[this] val failedCnt = new AtomicInteger()

    /** Count of unsupported cache preloading. */
    private[this] val unsupportedCnt = new AtomicInteger()

    /**
     * Mark all nid caches as failed.
     *
     * @param nid Node id.
     */
    private[this] def failed(nid: UUID) {
        eventQueue {
            rows.filter(_.nid == nid).foreach(r => {
                r.finish(false)

                failedCnt.getAndIncrement()
            })

            fireTableDataChanged()
        }
    }

    /**
     * Mark all nid caches with name in `names` as failed.
     *
     * @param nid Node id.
     * @param names Cache names.
     */
    private[this] def failedCaches(nid: UUID, names: Seq[String]) {
        eventQueue {
            rows.filter(r => r.nid == nid && names.contains(r.name)).foreach(r => {
                r.finish(false)

                failedCnt.getAndIncrement()
            })

            fireTableDataChanged()
        }
    }

    /**
     * Mark all nid caches with name in `names` as unsupported for preloading.
     *
     * @param nid Node id.
     * @param names Cache names.
     */
    private[this] def unsupportedCaches(nid: UUID, names: Seq[String]) {
        eventQueue {
            rows.filter(r => r.nid == nid && names.contains(r.name)).foreach(r => {
                r.markUnsupported()
                
                unsupportedCnt.getAndIncrement()
            })

            fireTableDataChanged()
        }
    }

    /**
     * Start preloading.
     */
    def start() = {
        nids foreach (nid => {
            // One task per node; with a pool of 10 threads, at most 10 nodes are handled at once.
            pool.submit(() => {
                VisorGuiModel.cindy.nodeConfig(nid) match {
                    case None =>
                        failed(nid)
                    case Some(conf) =>
                        val caches = conf.caches

                        // Mark all replicated or local caches as unsupported for preload.
                        unsupportedCaches(nid, caches.
                            filter(c => c.mode != "PARTITIONED" && names.contains(c.name)).
                            map(_.name))

                        // Select non local and non replicated caches.
                        val nonLocal = caches.filter(c => c.mode == "PARTITIONED" && names.contains(c.name)).map(_.name)

                        // The preload call is skipped when none of the requested caches on this
                        // node is partitioned.
                        if (nonLocal.size > 0) {
                            val fut = VisorGuiModel.cindy.preloadCachesAsync(nid, nonLocal)

                            if (DEBUG_MODEL)
                                // Debug-only random delay of 0 to 2999 ms, since the remainder of
                                // nextLong by 3000 lies strictly between -3000 and 3000 before
                                // abs.
                                Thread.sleep((new Random().nextLong() % 3000).abs)

                            // A null future means the preload could not be started, so every
                            // partitioned requested row of this node counts as failed.
                            if (fut == null)
                                failedCaches(nid, nonLocal)
                            else {
                                try {
                                    fut.listenAsync((f: GridFuture[_]) => {
                                        try {
                                            // get rethrows the failure of the async preload, which
                                            // the catch below turns into failing the preloaded caches.
                                            fut.get

                                            // Rows and counters are changed on the event queue, so
                                            // table reads and the fired events see one consistent
                                            // state.
                                            eventQueue {
                                                rows.filter(r => r.nid == nid && nonLocal.contains(r.name)) foreach(r => {
                                                    r.finish(true)
                                                })

                                                // Adds one per requested partitioned cache name on
                                                // this node.
                                                okCnt.getAndAdd(nonLocal.size)

                                                fireTableDataChanged()
                                            }
                                        }
                                        catch {
                                            case e: Throwable => failedCaches(nid, nonLocal)
                                        }
                                    })
                                }
                                catch {
                                    // Registering the listener can throw too; that is also treated
                                    // as a failure of the node.
                                    case e: Throwable => failedCaches(nid, nonLocal)
                                }
                            }
                        }
                }
            })
        })
    }

    def stop() {
        // shutdownNow drops queued node tasks and interrupts running ones.
        pool.shutdownNow()
    }

    /**
     * @return Failed caches count.
     */
    def failedCount() = failedCnt.get()

    /**
     * @return Unsupported caches count.
     */
    def unsupportedCount() = unsupportedCnt.get()

    /**
     * @return Finished caches count.
     */
    def okCount() = okCnt.get()

    /**
     * @return Pending caches count.
     */
    def pendingCount() = cnt - okCnt.get() - failedCnt.get() - unsupportedCnt.get()

    @impl def isColumnDraggable(col: Int) = true

    @impl def isColumnSortable(col: Int) = true
    
    @impl def getColumnCount() = 4

    /**
     * Uses the count fixed at construction, which equals the rows size since rows never grow or
     * shrink.
     */
    @impl def getRowCount() = cnt

    @impl def getValueAt(row: Int, col: Int): Object = {
        val r = rows(row)

        r.value(col).asInstanceOf[Object]
    }

    @impl def getToolTipText(col: Int) = {
        col match {
            case 0 => "<html>" + "<b>Cache Name</b>" + SORT_TOOLTIP
            case 1 => "<html>" + "<b>Node ID8</b>" + SORT_TOOLTIP
            case 2 => "<html>" + "<b>Primary IP Address Of Node</b>" + SORT_TOOLTIP
            case 3 => "<html>" + "<b>Preloading Operation Status</b>" + SORT_TOOLTIP
        }
    }

    override def getColumnName(col: Int) = {
        col match {
            case 0 => "Cache Name"
            case 1 => "Node ID8"
            case 2 => "Node IP"
            case 3 => "Status"
        }
    }

    override def columnWidth(col: Int) = {
        col match {
            case 0 => -120
            case 1 => 100
            case 2 => 160
            case 3 => 60
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorTextCellRenderer(2)
            case 1 => new VisorNodeId8CellRenderer
            case 2 => new VisorTextCellRenderer()
            // Status.
            case 3 => new VisorAnimatedCellRenderer(renderFn = data => {
                data match {
                    // The DISABLED animation state is shown with this label instead of its name.
                    case DISABLED => "PRELOADING UNSUPPORTED"
                    case _ => data.toString
                }
            })
        }
    }
}

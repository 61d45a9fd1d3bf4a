package org.renvano.visor.gui.tabs.data.preload

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table.VisorActionTableModel
import org.renvano.visor.gui.log.VisorLogger.omg
import org.renvano.visor.gui.log.VisorLogFormatter.nodeId
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.utils.VisorRunnable
import org.renvano.visor.gui.common.renderers.VisorAnimationState._

import java.util.Comparator
import java.util.concurrent.atomic.{AtomicInteger}
import java.util.UUID
import javax.swing.table.{TableCellRenderer, AbstractTableModel}

import collection.mutable.ArrayBuffer

/**
 * Table model for caches.
 *
 * @param nids Collection of node Ids to preload.
 * @param names Names of cache to preload.
 */
private[preload] class VisorPreloadCachesTableModel(val nids: Seq[UUID], names: Seq[String])
    extends AbstractTableModel with VisorActionTableModel {
    assert(nids != null)
    assert(nids.nonEmpty)
    assert(names != null)
    assert(names.nonEmpty)

    /** Nodes by their IDs. */
    private[this] val nodes = VisorGuiModel.cindy.nodesById

    /** Internal rows representation. */
    private[this] var rows = ArrayBuffer.empty[VisorPreloadCachesRow]

    /** Number of caches marked as unsupported. */
    protected[this] val unsupportedCnt = new AtomicInteger()

    VisorGuiModel.cindy.caches foreach (e => e._2.foreach(c => {
        if (names.contains(c.name) && nids.contains(e._1)) {
            val n = nodes.get(e._1).get

            val row = new VisorPreloadCachesRow(c.name, e._1, n.ipCanonical)

            rows += row
        }
    }))

    rows = rows.sortBy(r => (r.name.toLowerCase, r.nid.toString))

    /**
     * Gets thread name.
     *
     * @return Thread name.
     */
    @impl protected def threadName() = "preload-caches"

    /**
     * Mark rows of the node as failed, by default all of them.
     *
     * @param nid Node Id.
     * @param cacheNames Names of caches to mark.
     */
    private[this] def failed(nid: UUID, cacheNames: Seq[String] = names) {
        eventQueue {
            rows.filter(r => r.nid == nid && cacheNames.contains(r.name)).foreach(r => {
                r.finish(false)

                failCnt.getAndIncrement
            })

            notifyTableDataChanged()
        }
    }

    /**
     * Remember caches marked as unsupported.
     * @param nid Node id.
     * @param names Names of unsupported caches.
     */
    private[this] def unsupportedCaches(nid: UUID, names: Seq[String]) {
        eventQueue {
            rows.filter(r => r.nid == nid && names.contains(r.name)).foreach(r => {
                r.markUnsupported()

                unsupportedCnt.getAndIncrement()
            })

            notifyTableDataChanged()
        }
    }

    /**
     * Start caches preloading.
     */
    @impl def start() {
        nids foreach (nid => {
            pool.submit(VisorRunnable.toVisorRunnable(() => {
                VisorGuiModel.cindy.nodeConfig(nid) match {
                    case None =>
                        failed(nid)

                    case Some(conf) =>
                        val caches = conf.caches

                        // Separate node caches on preloaded and unsupported for preloading.
                        unsupportedCaches(
                            nid,
                            caches.filter(c => c.mode != "PARTITIONED" && names.contains(c.name)).map(_.name))

                        val nonLoc = caches.filter(c => c.mode == "PARTITIONED" && names.contains(c.name)).map(_.name)

                        if (nonLoc.size > 0) {
                            VisorGuiModel.cindy.preloadCachesAsync(nid, nonLoc).listen(r => {
                                eventQueue {
                                    rows.filter(r => r.nid == nid && nonLoc.contains(r.name)).foreach(_.finish(true))

                                    okCnt.getAndAdd(nonLoc.size)

                                    notifyTableDataChanged()
                                }
                            }, (e: Exception) => {
                                omg("Visor failed to preload caches on node: " + nodeId(nid), e, nid)

                                failed(nid, nonLoc)
                            });
                        }
                }
            }))
        })
    }

    /**
     * Number of caches marked as unsupported for preloading.
     *
     * @return Unsupported caches count.
     */
    override def unsupportedCount() = unsupportedCnt.get()

    @impl def getColumnCount = 4

    @impl def getRowCount = rows.size

    @impl def valueAt(row: Int, col: Int): Any = {
        val cache = rows(row)

        col match {
            case 0 => cache.name
            case 1 => cache.nid
            case 2 => cache.ip
            case 3 => cache.status
        }
    }

    @impl def getToolTipText(col: Int) = {
        col match {
            case 0 => VisorGuiUtils.xmlElementToString(<html><b>Cache Name</b>{SORT_TOOLTIP_HTML}</html>)
            case 1 => VisorGuiUtils.xmlElementToString(<html><b>Node ID8</b>{SORT_TOOLTIP_HTML}</html>)
            case 2 => VisorGuiUtils.xmlElementToString(<html><b>Primary IP Address Of Node</b>{SORT_TOOLTIP_HTML}</html>)
            case 3 => VisorGuiUtils.xmlElementToString(<html><b>Preloading Operation Status</b>{SORT_TOOLTIP_HTML}</html>)
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorTextCellRenderer(2)
            case 1 => new VisorNodeId8CellRenderer
            case 2 => new VisorTextCellRenderer
            case 3 =>
                val f = (data: AnyRef, row: Int) => data.asInstanceOf[VisorAnimationState.Value] match {
                    case DISABLED => "PRELOADING UNSUPPORTED"
                    case _ => data.toString
                }

                new VisorAnimatedCellRenderer(tipMk = f)
        }
    }

    override def columnComparator(col: Int): Option[Comparator[_]] = {
        col match {
            case 1 => VisorNodeId8CellRenderer.NODE_ID8_COMP
            case _ => None
        }
    }

    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Cache Name"
            case 1 => "Node ID8"
            case 2 => "Node IP"
            case 3 => "Status"
        }
    }

    override def columnWidth(col: Int): Int = {
        col match {
            case 0 => -120
            case 1 => 100
            case 2 => 160
            case 3 => 60
        }
    }

    @impl def selectionKeyAt(actualRow: Int) = {
        val row = rows(actualRow)

        row.name + row.nid
    }

    /**
     * Columns that defines row order.
     *
     * @return Sort columns.
     */
    override def sortColumns = Seq(0, 1)
}

/**
 * Preloading caches table rows.
 */
private case class VisorPreloadCachesRow(name: String, nid: UUID, ip: String) {
    @volatile var status = VisorAnimationState.PENDING

    /**
     * Check whether preloading finished.
     *
     * @return `true` if preloading finished.
     */
    def done() = status != VisorAnimationState.PENDING

    /**
     * Mark row as finished.
     *
     * @param success Is preloading finished successfully?
     * @return `true` when state changed, `false` if row state was final before this call.
     */
    def finish(success: Boolean): Boolean = {
        if (status == VisorAnimationState.PENDING) {
            status = if (success) VisorAnimationState.SUCCESS else VisorAnimationState.FAILED

            true
        }
        else
            false
    }

    def markUnsupported() {
        if (status == VisorAnimationState.PENDING) {
            status = VisorAnimationState.DISABLED
        }
    }
}

package org.renvano.visor.gui.tabs.data.swap

import org.renvano.visor.gui.VisorGuiUtils._
import java.util.{Comparator, UUID}
import javax.swing.SwingConstants
import org.renvano.visor.gui.common.renderers.{VisorAnimationState, VisorAnimatedCellRenderer, VisorNodeId8CellRenderer, VisorTextCellRenderer}
import org.renvano.visor.gui.common.table.VisorActionTableModel
import org.renvano.visor.gui.model.VisorGuiModel
import collection.mutable.ArrayBuffer
import org.renvano.visor.utils.VisorRunnable
import javax.swing.table.{AbstractTableModel, TableCellRenderer}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.log.{VisorLogFormatter, VisorLogger}
import VisorLogFormatter._
import VisorAnimationState._
import VisorLogger._

/**
 * Visor caches swap backups table model.
 */
private[swap] class VisorSwapBackupCachesTableModel(
    /** Sequence of node ids. */
    val nids: Seq[UUID],
    /** Sequence of cache names. */
    names: Seq[String]) extends AbstractTableModel with VisorActionTableModel {
    assert(nids != null)
    assert(nids.nonEmpty)
    assert(names != null)
    assert(names.nonEmpty)

    /** Node ID to node mapping. */
    private[this] val nodes = VisorGuiModel.cindy.nodesById

    private[this] var rows = ArrayBuffer.empty[VisorSwapBackupCachesRow]

    for (e <- VisorGuiModel.cindy.caches) {
        val n = nodes.get(e._1).get

        for (c <- e._2)
            if (names.contains(c.name) && nids.contains(e._1))
                rows += VisorSwapBackupCachesRow(c.name, e._1, n.ipCanonical, c.size)
    }

    rows = rows.sortBy(r => (r.name.toLowerCase, r.nid.toString))

    @impl protected def threadName(): String = "swap-backup-caches"

    private[this] def failed(nid: UUID, cacheNames: Seq[String] = names) {
        eventQueue {
            rows.filter(r => r.nid == nid && cacheNames.contains(r.name)).foreach(r => {
                r.finish(success = false)

                failCnt.getAndIncrement
            })

            notifyTableDataChanged()
        }
    }

    private[this] def swapDisabled(nid: UUID, names: Seq[String]) {
        eventQueue {
            rows.filter(r => r.nid == nid && names.contains(r.name)).foreach(r => {
                r.disable()

                okCnt.getAndIncrement
            })

            notifyTableDataChanged()
        }
    }

    @impl def start() {
        for (nid <- nids) {
            pool.submit(VisorRunnable.toVisorRunnable(() => {
                VisorGuiModel.cindy.nodeConfig(nid) match {
                    case None =>
                        failed(nid)

                    case Some(conf) =>
                        val caches = conf.caches

                        swapDisabled(nid, caches.filter(c => !c.swapEnabled).map(_.name))

                        // Caches with swap enabled only.
                        val enabled = caches.filter(c => c.swapEnabled && names.contains(c.name)).map(_.name)

                        // Swap backups only if some caches have swap enabled.
                        if (enabled.size > 0) {
                            VisorGuiModel.cindy.swapCacheBackupsAsync(nid, enabled).listen(
                                (res: Map[String, (Int, Int)]) => {
                                    eventQueue {
                                        rows.filter(r => r.nid == nid && enabled.contains(r.name)).foreach(r => {
                                            r.finish(success = true)

                                            res.get(r.name) match {
                                                case None =>
                                                    r.evicted = 0
                                                    r.remaining = -1

                                                case Some((evicted, remaining)) =>
                                                    r.evicted = evicted
                                                    r.remaining = remaining
                                            }
                                        })

                                        okCnt.getAndAdd(rows.count(r => r.nid == nid && enabled.contains(r.name)))

                                        notifyTableDataChanged()
                                    }
                                },
                                (e: Exception) => {
                                    omg("Visor failed to swap caches on node: " + nodeId(nid), e, nid)

                                    failed(nid, enabled)
                                }
                            )
                        }
                }
            }))
        }
    }

    /**
     * @return Columns count.
     */
    @impl def getColumnCount(): Int = 6

    /**
     * @return Rows count.
     */
    @impl def getRowCount(): Int = rows.size

    /**
     * @param row Row index.
     * @param col Column index.
     * @return Cache content parameter value for given row and column.
     */
    @impl def valueAt(row: Int, col: Int): Any = {
        val cache = rows(row)

        col match {
            case 0 => cache.name
            case 1 => cache.nid
            case 2 => cache.ip
            case 3 => cache.evicted
            case 4 => cache.remaining
            case 5 => cache.status
        }
    }

    /**
     * @param col Column index.
     * @return Tool tip for given column.
     */
    @impl def getToolTipText(col: Int): String = {
        col match {
            case 0 =>
                <html><b>Cache Name</b>{SORT_TOOLTIP_HTML}</html>

            case 1 =>
                <html><b>Node ID8</b>{SORT_TOOLTIP_HTML}</html>

            case 2 =>
                <html><b>Primary IP Address Of Node</b>{SORT_TOOLTIP_HTML}</html>

            case 3 =>
                <html><b>Evicted Keys</b><br/>{DFLT_KEYS_TOOLTIP}{SORT_TOOLTIP_HTML} </html>

            case 4 =>
                <html><b>Remaining Keys</b><br/>{DFLT_KEYS_TOOLTIP}{SORT_TOOLTIP_HTML} </html>

            case 5 =>
                <html><b>Swap Backup Operation Status</b>{SORT_TOOLTIP_HTML}</html>
        }
    }

    /**
     * @param col Column index.
     * @return Cell renderer.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorTextCellRenderer(align = SwingConstants.LEFT)

            case 1 => new VisorNodeId8CellRenderer

            case 2 => new VisorTextCellRenderer()

            case 3 => new VisorTextCellRenderer(isValid = (v: Any) => v != null && (!v.isInstanceOf[Int] || v.asInstanceOf[Int] >= 0))

            case 4 => new VisorTextCellRenderer()

            case 5 => new VisorAnimatedCellRenderer(tipMk = (data: AnyRef, row: Int) => {
                data.asInstanceOf[VisorAnimationState.Value] match {
                    case DISABLED => "SWAP DISABLED"
                    case _ => data.toString
                }
            })
        }
    }

    /**
     * @param col Column index.
     * @return Comparator object or `None` if given column should use default comparator.
     */
    override def columnComparator(col: Int): Option[Comparator[_]] = {
        col match {
            case 0 => VisorTextCellRenderer.IGNORE_CASE_STR_COMP
            case 1 => VisorNodeId8CellRenderer.NODE_ID8_COMP
            case _ => None
        }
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
            case 3 => "Evicted Keys"
            case 4 => "Remaining Keys"
            case 5 => "Status"
        }
    }

    /**
     * @param col Column index.
     * @return Column width.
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

    /** @inheritdoc */
    @impl def selectionKeyAt(actualRow: Int): String = {
        val r = rows(actualRow)

        r.name + r.nid
    }

    /**
     * Contains indexes for columns that should be sorted.
     */
    override def sortColumns = Seq(0, 1)
}

/**
 * Cache swap backups table row.
 */
private case class VisorSwapBackupCachesRow(
    // Cache name.
    name: String,
    // Node id.
    nid: UUID,
    // Node ip.
    ip: String,
    // Cache keys count.
    keys: Int) {
    /** Evicted keys count. */
    @volatile var evicted = -1

    /** Remaining keys count. */
    @volatile var remaining = keys

    /** Swap backup status. */
    @volatile var status = PENDING

    /**
     * @return `True` if swap backup done (successfully or not).
     */
    def done() = status != PENDING

    /**
     * Change status of row to success or failed.
     *
     * @param success Success or failed status of operation.
     * @return `True` if status was changed to final state.
     */
    def finish(success: Boolean): Boolean = {
        if (status == PENDING) {
            status = if (success) SUCCESS else FAILED

            true
        }
        else
            false
    }

    /**
     * Change status of row to disabled.
     */
    def disable() {
        if (status == PENDING)
            status = DISABLED
    }
}

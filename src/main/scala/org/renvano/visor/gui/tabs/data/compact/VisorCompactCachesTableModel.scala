package org.renvano.visor.gui.tabs.data.compact

import java.util.Comparator
import java.util.UUID
import javax.swing.table.{AbstractTableModel, TableCellRenderer}

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.renderers.VisorAnimationState._
import org.renvano.visor.gui.common.table.VisorActionTableModel
import org.renvano.visor.gui.log.{VisorLogFormatter, VisorLogger}
import org.renvano.visor.gui.model.VisorGuiModel._
import org.renvano.visor.utils.VisorRunnable

import scala.collection.mutable.ArrayBuffer

/**
 * Caches Compact table model.
 */
class VisorCompactCachesTableModel(
    val nids: Seq[UUID],
    names: Seq[String]) extends AbstractTableModel with VisorActionTableModel {
    assert(nids != null && nids.nonEmpty)
    assert(names != null && names.nonEmpty)

    private[this] val nodes = cindy.nodesById

    /** Rows. */
    private[this] var rows = ArrayBuffer.empty[VisorCompactCachesRow]

    {
        // Create rows for selected caches on selected nodes.
        for ((nid, caches) <- cindy.caches; n = nodes.get(nid).get; cache <- caches
             if names.contains(cache.name) && nids.contains(nid)) {
            val row = VisorCompactCachesRow(cache.name, nid, n.ipCanonical, cache.size)

            rows += row
        }

        // Initial rows sorting.
        rows = rows.sortBy(j => (j.name.toLowerCase, j.nid.toString))
    }

    @impl protected def threadName(): String = "compact-caches"

    @impl def start() {
        pool.submit(VisorRunnable.toVisorRunnable(() => {
            // Compact caches on each node.
            for (nid <- nids) {
                /**
                 * Handles compaction result for node.
                 *
                 * @param res Result.
                 */
                def onResult(res: Map[String, (Int, Int)]) {
                    // Update state async in EDT.
                    eventQueue {
                        for (row <- rows.filter(_.nid == nid)) {
                            row.finish(true)

                            res.get(row.name) match {
                                case None =>
                                    row.compacted = 0
                                    row.remaining = -1
                                case Some((compacted, remaining)) =>
                                    row.compacted = compacted
                                    row.remaining = remaining
                            }
                        }

                        okCnt.getAndAdd(rows.count(_.nid == nid))

                        notifyTableDataChanged()
                    }
                }

                /**
                 * Handles compaction failure for node.
                 *
                 * @param e Exception.
                 */
                def onError(e: Exception) {
                    VisorLogger.omg("Visor failed to compact caches on node: " + VisorLogFormatter.nodeId(nid), e, nid)

                    // Update state async in EDT.
                    eventQueue {
                        rows.filter(_.nid == nid).foreach(_.finish(false))

                        failCnt.getAndAdd(rows.count(_.nid == nid))

                        notifyTableDataChanged()
                    }
                }

                cindy.compactCachesAsync(nid, names).listen(onResult(_), onError(_))
            }
        }))
    }

    @impl def getColumnCount(): Int = 6

    @impl def getRowCount(): Int = rows.size

    @impl def valueAt(row: Int, col: Int): Any = {
        val cache = rows(row)

        col match {
            case 0 => cache.name
            case 1 => cache.nid
            case 2 => cache.ip
            case 3 => cache.compacted
            case 4 => cache.remaining
            case 5 => cache.status
        }
    }

    @impl def getToolTipText(col: Int): String = {
        col match {
            case 0 => VisorGuiUtils.xmlElementToString(
                <html>
                    <b>Cache Name</b>
                    {SORT_TOOLTIP_HTML}
                </html>)
            case 1 => VisorGuiUtils.xmlElementToString(
                <html>
                    <b>Node ID8</b>
                    {SORT_TOOLTIP_HTML}
                </html>)
            case 2 => VisorGuiUtils.xmlElementToString(
                <html>
                    <b>Primary IP Address Of Node</b>
                    {SORT_TOOLTIP_HTML}
                </html>)
            case 3 => VisorGuiUtils.xmlElementToString(
                <html>
                    <b>Compacted Keys</b><br/>
                    {DFLT_KEYS_TOOLTIP}
                    {SORT_TOOLTIP_HTML}
                </html>)
            case 4 => VisorGuiUtils.xmlElementToString(
                <html>
                    <b>Remaining Keys</b><br/>
                    {DFLT_KEYS_TOOLTIP}
                    {SORT_TOOLTIP_HTML}
                </html>)
            case 5 => VisorGuiUtils.xmlElementToString(
                <html>
                    <b>Compact Operation Status</b>
                    {SORT_TOOLTIP_HTML}
                </html>)
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorTextCellRenderer(2)
            case 1 => new VisorNodeId8CellRenderer()
            case 2 => new VisorTextCellRenderer()
            case 3 => new VisorTextCellRenderer()
            case 4 => new VisorTextCellRenderer(isValid = (d: Any) => d != null && d.asInstanceOf[Int] >= 0)
            case 5 => new VisorAnimatedCellRenderer()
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
            case 3 => "Compacted Keys"
            case 4 => "Remaining Keys"
            case 5 => "Status"
        }
    }

    override def columnWidth(col: Int): Int = {
        col match {
            case 0 => -120
            case 1 => 100
            case 2 => 130
            case 3 => 130
            case 4 => 100
            case 5 => 60
        }
    }

    @impl def selectionKeyAt(actualRow: Int): String = {
        val row = rows(actualRow)

        row.name + row.nid
    }

    // Default sort columns.
    override def sortColumns = Seq(0, 1)
}

/**
 * Cache row on a node.
 */
private case class VisorCompactCachesRow(
    name: String,
    nid: UUID,
    ip: String,
    keys: Int) {

    @volatile var compacted: Int = -1
    @volatile var remaining: Int = keys
    @volatile var status: VisorAnimationState.Value = PENDING

    // Whether compaction of this row is finished.
    def done(): Boolean = status != PENDING

    // Sets final status if still pending.
    def finish(success: Boolean): Boolean = {
        if (status == PENDING) {
            status = if (success) SUCCESS else FAILED

            true
        }
        else
            false
    }
}

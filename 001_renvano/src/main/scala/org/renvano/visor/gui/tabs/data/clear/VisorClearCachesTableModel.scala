/*
 * Table model for a dialog that clears caches on grid nodes and tracks each clear. It builds one
 * row per (node id, cache) pair, sorted by cache name, taking each node's IP from the model's
 * known nodes. start() sends one asynchronous clear request per node from a pooled task. The
 * success or error callback, run through eventQueue, updates that node's rows, bumps the ok or
 * fail counter and refreshes the table. Each row's status moves once from PENDING to SUCCESS or
 * FAILED, and columns 0 to 5 map to name, node ID, IP, initial size, final size and status.
 */
package org.renvano.visor.gui.tabs.data.clear

import org.renvano.visor.gui.common.renderers.VisorAnimationState._
import org.renvano.visor.gui.common.renderers.VisorNodeId8CellRenderer._
import org.renvano.visor.gui.common.table.VisorActionTableModel
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorCache
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.renderers.{VisorAnimatedCellRenderer, VisorNodeId8CellRenderer, VisorTextCellRenderer}
import org.renvano.visor.gui.log.VisorLogFormatter._
import org.renvano.visor.gui.log.VisorLogger._
import org.renvano.visor.utils.VisorRunnable._
import java.awt.Window
import java.util.{Comparator, UUID}
import javax.swing.table.{AbstractTableModel, TableCellRenderer}

import org.renvano.grid.util.scala.impl

/** Clear caches table model. */
private[clear] class VisorClearCachesTableModel(
    data: Seq[(UUID, VisorCache)], win: Window) extends AbstractTableModel with VisorActionTableModel {
    // The input must be non-null and non-empty, so there is always at least one row and one node
    // to clear.
    assert(data != null)
    assert(!data.isEmpty)

    /**
     * Every node id in data must exist in nodesById, because the row builder below calls get on
     * the lookup and throws for an unknown id.
     */
    private[this] val nodes = VisorGuiModel.cindy.nodesById.filterKeys(data.map(_._1).contains(_))
    private[this] val rows =
        data.map((entry) => {
            val nid = entry._1
            val cache = entry._2

            VisorClearCachesRow(cache.name, nid, nodes.get(nid).get.ipCanonical, cache.size)
        }).sortBy(_.name)

    @impl protected def threadName() = "clear-caches"

    /**
     * Starts clearing caches on all nodes.
     */
    @impl def start() {
        pool.submit(toVisorRunnable {
            // Caches are grouped per node, so data [(A,c1),(A,c2),(B,c1)] sends two requests: node
            // A with [c1, c2] and node B with [c1].
            nodes.keys.foreach(nid => {
                VisorGuiModel.cindy.clearCachesAsync(nid, data.filter(_._1 == nid).map(_._2.name)).listen(
                    res => eventQueue {
                        rows.filter(_.nid == nid).foreach(r => {
                            r.finish(success = true)

                            // On success the ok counter rises once per row of the node, as the
                            // fail counter below does on failure.
                            okCnt.getAndIncrement

                            // The result maps cache name to an (initial, final) size pair. A cache
                            // missing from it gets final size -1, which column 4 renders as blank.
                            res.get(r.name) match {
                                case None =>
                                    r.finalSize = -1

                                case Some(sizes) =>
                                    val (initSize, finalSize) = sizes

                                    r.initialSize = initSize
                                    r.finalSize = finalSize
                            }
                        })

                        notifyTableDataChanged()
                    },
                    e => {
                        omg("Visor failed to clear caches on node: " + nodeId(nid), e, nid)

                        eventQueue {
                            rows.filter(_.nid == nid).foreach(_.finish(success = false))

                            failCnt.getAndAdd(rows.count(_.nid == nid))

                            notifyTableDataChanged()
                        }
                    }
                )
            })
        })
    }

    /**
     * Gets column count.
     */
    @impl def getColumnCount() = 6

    /**
     * Gets row count.
     */
    @impl def getRowCount() = rows.size

    /**
     * Gets value at specified cell.
     */
    @impl def valueAt(row: Int, col: Int) = {
        rows(row).value(col)
    }

    /**
     * Gets tool tip for specified column.
     */
    @impl def getToolTipText(col: Int) = {
        col match {
            // Cache name.
            case 0 => "<html><b>Cache Name</b>" + SORT_TOOLTIP

            // Node ID.
            case 1 => "<html><b>Node ID8</b>" + SORT_TOOLTIP

            // Node IP.
            case 2 => "<html><b>Primary IP Address Of Node</b>" + SORT_TOOLTIP

            // Initial size.
            case 3 =>
                "<html><b>Initial Size</b>" +
                "<br>For PARTITIONED Cache: All <b>Primary</b> And <b>Backup</b> Keys" +
                "\n        <br>For LOCAL And REPLICATED Cache: All Keys (Including Keys With Null Values)" +
                SORT_TOOLTIP

            // Final size.
            case 4 =>
                "<html><b>Final Size</b>" +
                "<br>For PARTITIONED Cache: All <b>Primary</b> And <b>Backup</b> Keys" +
                "\n        <br>For LOCAL And REPLICATED Cache: All Keys (Including Keys With Null Values)" +
                SORT_TOOLTIP

            // Clearing status.
            case 5 => "<html><b>Clear Operation Status</b>" + SORT_TOOLTIP
        }
    }

    /**
     * Each call builds a new renderer instance for the column.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorTextCellRenderer(2)
            case 1 => new VisorNodeId8CellRenderer
            case 2 => new VisorTextCellRenderer
            case 3 => new VisorTextCellRenderer
            // Negative final size means it is unknown.
            case 4 => new VisorTextCellRenderer(showValue = (d: Any) => d != null && d.asInstanceOf[Int] >= 0)
            case 5 => new VisorAnimatedCellRenderer
        }
    }

    /**
     * Only the node ID column gets a custom comparator, and the other columns return None.
     */
    override def columnComparator(col: Int): Option[Comparator[_]] = {
        col match {
            // Node ID.
            case 1 => NODE_ID8_COMPARATOR

            case _ => None
        }
    }

    /**
     * Gets column name.
     */
    override def getColumnName(col: Int) = {
        col match {
            case 0 => "Cache Name"
            case 1 => "Node ID8"
            case 2 => "Node IP"
            case 3 => "Initial Size"
            case 4 => "Final Size"
            case 5 => "Status"
        }
    }

    /**
     * Gets preferred column width.
     */
    override def columnWidth(col: Int) = {
        col match {
            case 0 => -120
            case 1 => 100
            case 2 => 160
            case 3 => 100
            case 4 => 100
            case 5 => 60
        }
    }

    /**
     * Gets unique key by actual row index.
     *
     * @param actualRow - Actual row index.
     */
    @impl def selectionKeyAt(actualRow: Int) = {
        // actualRow indexes the name-sorted rows list directly, not a view-sorted position.
        val row = rows(actualRow)

        // Joining cache name and node id gives a different key for each row, since each pair
        // appears once per clear.
        row.name + row.nid
    }
}

private case class VisorClearCachesRow(
    name: String,
    nid: UUID,
    ip: String,
    size: Int
) {
    /**
     * This starts at the size known before clearing and is overwritten with the size reported by
     * the node.
     */
    @volatile var initialSize = size
    /**
     * The value -1 marks the final size as unknown, both before a reply and when the reply omits
     * this cache.
     */
    @volatile var finalSize = -1
    @volatile var status = PENDING

    def done() = status != PENDING

    /**
     * Only a PENDING row can change, and it returns true when this call set the status. Any later
     * call returns false and leaves the first outcome in place.
     */
    def finish(success: Boolean) = {
        if (status == PENDING) {
            status = if (success) SUCCESS else FAILED

            true
        }
        else
            false
    }

    def value(col: Int) = {
        col match {
            case 0 => name
            case 1 => nid
            case 2 => ip
            case 3 => initialSize
            case 4 => finalSize
            case 5 => status
        }
    }
}

/*
 * Builds a six-column Swing table model that lists, for each selected node, the caches chosen for
 * clearing, then clears those caches and fills in the results. The constructor collects the
 * matching cache and node pairs from cindy and sorts them by cache name. start() asks for
 * confirmation when any chosen cache is a GGFS data or metadata cache on those nodes, then issues
 * one asynchronous clear per node inside a spawned task. Each node's answer updates that node's
 * rows, adds to the ok counter and refreshes the table from within eventQueue. The row count is
 * fixed once construction ends.
 */
package org.renvano.visor.gui.tabs.data.clear

import java.awt.Window
import java.util.UUID
import javax.swing.table.AbstractTableModel
import scala.actors.threadpool.AtomicInteger
import scala.collection.mutable.ArrayBuffer
import org.renvano.grid.GridFuture
import org.renvano.grid.util.scala.impl
import org.renvano.scalar.scalar._
import org.renvano.visor.gui.model.VisorGuiModel._
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.table.VisorTableModel
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.common.renderers._
private[clear] class VisorClearCachesTableModel(
    val nids: Seq[UUID],
    cacheToClear: Seq[String],
    win: Window
)
    extends AbstractTableModel with VisorTableModel {
    private[this] val nodes = cindy.nodesById
    
    private[this] var rows = ArrayBuffer.empty[Row]
    
    private[this] val okCnt = new AtomicInteger()
    
    for (e <- cindy.caches()) {
        // The trailing .get throws if caches() reports a node that nodesById lacks, even for a
        // node not in nids, because the lookup runs before the nids check.
        val node = nodes.get(e._1).get
    
        for (c <- e._2)
            if (cacheToClear.contains(c.name) && nids.contains(e._1)) {
                val row = new Row(c.name, e._1, node.ipCanonical, c.size)
    
                rows += row
            }
    }
    
    // sortBy is stable, so rows that share a cache name keep the order in which caches() yielded
    // them; getValueAt indexes rows in this sorted order.
    rows = rows.sortBy(_.name)
    
    private[this] val cnt = rows.size
    
    /**
     * Clear caches on the nodes and update table accordingly.
     */
    def start(): Boolean = {
        // For example, if a selected node has a GGFS whose data cache is "d" and meta cache is
        // "m", and cacheToClear is ["d", "x"], the result is {"d"}. Nodes whose config is empty
        // are skipped.
        val ggfsCaches = nids.
            map(nid => cindy.nodeConfig(nid)).
            filter(_.nonEmpty).
            map(_.get.ggfss).
            flatten.
            map(g => Seq(g.dataCacheName(), g.metaCacheName())).
            flatten.
            toSet.
            intersect(cacheToClear.toSet)
    
        if (ggfsCaches.nonEmpty && !VisorMessageBox.confirm(win, "Clear GGFS Caches",
            "Are you sure you want to clear following " + (if (ggfsCaches.size > 1) "caches" else "cache") + ":" +
            ggfsCaches.map("<li>" + _ + "</li>").mkString("<b><ul>", "", "</ul></b>") +
                "This will effectively destroy GGFS file systems."))
            // If the user declines, nothing is cleared and no rows change.
            false
        else {
            // Run clearing (async).
            spawn(
                nids.foreach(nid => {
                    val fut = cindy.clearCachesAsync(nid, cacheToClear)
    
                    // A null future marks every row of that node as failed; okCnt is not raised,
                    // so these rows stay in pendingCount.
                    if (fut == null)
                        eventQueue {
                            rows.filter(_.nid == nid).foreach(_.finish(false))
    
                            fireTableDataChanged()
                        }
                    else {
                        fut.listenAsync((f: GridFuture[Map[String, (Int, Int)]]) => {
                            // An exception from get becomes null and takes the same failure path
                            // as a null future.
                            val map = try fut.get catch { case e: Exception => null }
    
                            if (map == null)
                                eventQueue {
                                    rows.filter(_.nid == nid).foreach(_.finish(false))
    
                                    fireTableDataChanged()
                                }
                            else
                            eventQueue {
                                rows.filter(_.nid == nid).foreach(r => {
                                    r.finish(true)
    
                                    map.get(r.name) match {
                                        // A cache missing from the node's result map is shown as 0
                                        // cleared with remaining set to -1.
                                        case None =>
                                            r.cleared = 0
                                            r.remaining = -1
                                        case Some((c, rem)) =>
                                            r.cleared = c
                                            r.remaining = rem
                                    }
                                })
    
                                // Adds the number of rows finished for the node. pendingCount is
                                // cnt minus this total.
                                okCnt.getAndAdd(rows.count(_.nid == nid))
    
                                // Rows of failed nodes never add to okCnt. For example, with 5
                                // rows where node A's 3 rows succeed and node B's 2 rows fail,
                                // okCount is 3 and pendingCount stays 2.
                                fireTableDataChanged()
                            }
                        })
                    }
                })
            )
    
            // This returns as soon as the task is spawned, before any node answers; results reach
            // the caller only through table updates and the counters.
            true
        }
    }
    
    def totalCount() = cnt
    
    def okCount() = okCnt.get()
    
    def pendingCount() = cnt - okCnt.get()
    
    @impl def isColumnDraggable(col: Int) = true
    
    @impl def isColumnSortable(col: Int) = true
    
    @impl def getColumnCount() = 6
    
    /**
     * Uses cnt, which is fixed after construction because no rows are added later.
     */
    @impl def getRowCount() = cnt
    
    @impl def getValueAt(row: Int, col: Int) = rows(row).value(col).asInstanceOf[Object]
    
    @impl def getToolTipText(col: Int) = {
        // A column index outside 0 to 5 throws MatchError here, and likewise in cellRenderer,
        // getColumnName and columnWidth.
        col match {
            case 0 => "<html><b>Cache Name</b>" + SORT_TOOLTIP
            case 1 => "<html><b>Node ID8</b>" + SORT_TOOLTIP
            case 2 => "<html><b>Primary IP Address Of Node</b>" + SORT_TOOLTIP
            case 3 =>
                "<html><b>Cleared Keys</b>" +
                "<br>For PARTITIONED Cache: All <b>Primary</b> And <b>Backup</b> Keys" +
                "\n        <br>For LOCAL And REPLICATED Cache: All Keys (Including Keys With Null Values)" +
                SORT_TOOLTIP
            case 4 =>
                "<html><b>Remaining Keys</b>" +
                "<br>For PARTITIONED Cache: All <b>Primary</b> And <b>Backup</b> Keys" +
                "\n        <br>For LOCAL And REPLICATED Cache: All Keys (Including Keys With Null Values)" +
                SORT_TOOLTIP
            case 5 => "<html><b>Clear Operation Status</b>" + SORT_TOOLTIP
        }
    }
    
    @impl def cellRenderer(col: Int) = {
        col match {
            case 0 => new VisorTextRenderer(2)
            case 1 => new VisorNodeId8Renderer
            case 2 => new VisorTextRenderer
            // A cell in this column counts as valid only when its value is non-null and a
            // non-negative Int.
            case 3 => new VisorTextRenderer(isValid = (d: AnyRef) => d != null && d.asInstanceOf[Int] >= 0)
            case 4 => new VisorTextRenderer
            case 5 => new VisorClearCachesRenderer
        }
    }
    
    /** Column name. */
    override def getColumnName(col: Int) = {
        col match {
            case 0 => "Cache Name"
            case 1 => "Node ID8"
            case 2 => "Node IP"
            case 3 => "Cleared Keys"
            case 4 => "Remaining Keys"
            case 5 => "Status"
        }
    }
    
    /**
     * Default column width in pixels.
     *
     * @param col Column index.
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
}

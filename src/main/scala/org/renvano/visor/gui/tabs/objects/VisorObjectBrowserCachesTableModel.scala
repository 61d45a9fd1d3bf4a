/*
 * Swing table model for the caches found in VisorGuiModel.cindy on the selected nodes: one row per
 * cache with name, mode, summed memory size and summed primary size. A node selection event runs
 * updateRows, which rebuilds the rows from the caches that exist on every selected node and then
 * selects the same cache names again. updateCacheSizes only refreshes the two size columns of the
 * rows already there. Both paths assert they run on the event dispatch thread, since they replace
 * or change the rows array that getValueAt reads.
 */
package org.renvano.visor.gui.tabs.objects

import java.awt.EventQueue
import org.renvano.visor.gui.model.{VisorCache, VisorGuiModel}
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener}
import org.renvano.visor.gui.VisorFormat
import org.renvano.visor.gui.common.table.{VisorDynamicTableModel, VisorSortableTableModel, VisorTableModel}
import org.renvano.visor.gui.common.renderers.{VisorNumberCellRenderer, VisorTextRenderer}
import org.renvano.grid.util.scala.impl
import collection.mutable
import javax.swing.SwingConstants
import javax.swing.table.{AbstractTableModel, TableCellRenderer}
import com.jidesoft.grid.SortableTableModel
import collection.mutable.ArrayBuffer
import java.util.UUID

/**
 * Table model for caches shown in objects browser.
 */
private[objects] class VisorObjectBrowserCachesTableModel extends AbstractTableModel with VisorTableModel
    with VisorDynamicTableModel with VisorSortableTableModel with VisorNodesSelectionListener {
    /** Table rows. */
    private[this] var rows = Array.empty[(String, String, Long, Int)]

    /**
     * Callback for nodes selection events.
     *
     * @param e Nodes selection event.
     */
    @impl def onChange(e: VisorNodesSelectionEvent) {
        assert(EventQueue.isDispatchThread)

        // The event's node IDs drive a full rebuild; an empty sequence means every node known to
        // the model.
        updateRows(e.nodeIds)
    }

    /**
     * Update cache sizes.

     * @param nids Nodes to take cache sizes from.
     */
    def updateCacheSizes(nids: Seq[UUID]) {
        assert(EventQueue.isDispatchThread)

        var changed = false

        // An empty nids keeps every node's caches rather than none.
        val caches = VisorGuiModel.cindy.caches.filter(nt => nids.isEmpty || nids.contains(nt._1))

        var sizes = Map.empty[String, (Long, Int)]

        // Sizes are summed per cache name across nodes: a cache "c" with memorySize 100 and 50 and
        // primarySize 3 and 2 on two nodes gives "c" -> (150, 5).
        caches.values.foreach(_.foreach(c => {
            val (ms, s) = sizes.getOrElse(c.name, (0L, 0))

            sizes = sizes + (c.name -> (c.memorySize + ms, c.primarySize + s))
        }))

        rows.foreach(r => {
            val (name, mode, memSize, size) = r

            // A row whose cache no longer appears on the given nodes gets -1 in both size columns
            // instead of being removed.
            val (newMemSize, newSize) = sizes.getOrElse(name, (-1L, -1))

            if (newMemSize != memSize || newSize != size) {
                // The tuple is replaced in the array in place, so the row count and order stay the
                // same and no structural event is needed.
                rows(rows.indexOf(r)) = (name, mode, newMemSize, newSize)

                changed = true
            }

        })

        if (changed)
            // One update event covers every row; it fires only when some size actually differed.
            fireTableRowsUpdated(0, rows.length - 1)
    }

    /**
     * Update table rows.
     *
     * @param nids Node IDs to take caches from.
     */
    private[this] def updateRows(nids: Seq[UUID]) {
        assert(EventQueue.isDispatchThread)

        // The rebuild and selection restore run only once a sortable table is attached; before
        // that, selection events leave rows unchanged.
        val tbl = sortableTable

        // Remember selection.
        if (tbl != null) {
            val selMdl = tbl.getSelectionModel

            // Remember selected items to select after update.
            val curSel = mutable.HashSet.empty[String]

            // Selection indices are visual rows, so getActualRowAt maps each one to its model row;
            // selected caches are remembered by name, whatever the sort order.
            for (i <- 0 until rows.length if selMdl.isSelectedIndex(i))
                curSel += rows(tbl.getActualRowAt(i))._1

            var newRows = ArrayBuffer.empty[(String, String, Long, Int)]

            // Only caches that configured on all nodes.
            val caches = VisorGuiModel.cindy.caches.filter(nt => nids.isEmpty || nids.contains(nt._1))

            // hasCache keeps a cache only if each given node lists its name; with empty nids,
            // forall is vacuously true and every cache is kept.
            val cmn = caches.map(_._2).flatten.toSet.filter(c => hasCache(nids, c.name, caches))

            var sizes = Map.empty[String, (Long, Int)]

            caches.values.foreach(_.foreach(c => {
                val (ms, s) = sizes.getOrElse(c.name, (0L, 0))

                sizes = sizes + (c.name -> (c.memorySize + ms, c.primarySize + s))
            }))

            for (c <- cmn) {
                // Every name in cmn has an entry here, because sizes and cmn are built from the
                // same filtered caches.
                val (m, s) = sizes(c.name)

                newRows += ((c.name, c.mode.toString, m, s))
            }

            rows = newRows.toArray

            // The data change is announced before the selection is rebuilt, so the visual indices
            // computed below refer to the new rows.
            fireTableDataChanged()

            // Restore selection.
            if (curSel.nonEmpty) {
                // Marking the model as adjusting lets selection listeners treat the clear and
                // re-adds as one change.
                selMdl.setValueIsAdjusting(true)

                try {
                    selMdl.clearSelection()

                    val m = tbl.getModel.asInstanceOf[SortableTableModel]

                    for (i <- 0 until rows.length if curSel.contains(rows(i)._1)) {
                        // Model row i is converted back to its visual row in the sorted view
                        // before it is selected.
                        val vi = m.getVisualRowAt(i)
                        selMdl.addSelectionInterval(vi, vi)
                    }
                }
                finally {
                    selMdl.setValueIsAdjusting(false)
                }
            }
        }
    }

    /**
     * Checks whether cache is configured on all given nodes.
     *
     * @param nids Node IDs.
     * @param cache Cache name.
     * @param caches Caches by node ID.
     * @return `True` if every node has the cache.
     */
    private[this] def hasCache(nids: Seq[UUID], cache: String, caches: Map[UUID, Seq[VisorCache]]): Boolean =
        nids.forall(n => caches.get(n).get.map(_.name).contains(cache))

    /**
     * @param col Column index.
     * @return Column name.
     */
    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Cache Name"
            case 1 => "Mode"
            case 2 => "Mem Size"
            case 3 => "Size"
        }
    }

    /**
     * @param col Column index.
     * @return Tool tip for this column.
     */
    @impl def getToolTipText(col: Int): String = {
        col match {
            case 0 => "<html><b>Cache Name</b>" + SORT_TOOLTIP
            case 1 => "<html><b>Cache Mode</b>" + SORT_TOOLTIP
            case 2 => "<html><b>Total Memory Size On Selected Nodes\n" +
                      "        <br>See Preferences / Cache Size Sampling For Details</b>" + SORT_TOOLTIP
            case 3 => "<html><b>Total Cache Size On Selected Nodes</b>" + SORT_TOOLTIP
        }
    }

    /**
     * Column indices 0 to 3 match the tuple positions; any other index hits no case in the matches
     * and throws a MatchError.
     */
    @impl def getColumnCount(): Int = 4

    @impl def getRowCount(): Int = rows.size

    @impl def getValueAt(row: Int, col: Int): AnyRef = {
        col match {
            case 0 => rows(row)._1.asInstanceOf[AnyRef]
            case 1 => rows(row)._2.asInstanceOf[AnyRef]
            case 2 => rows(row)._3.asInstanceOf[AnyRef]
            case 3 => rows(row)._4.asInstanceOf[AnyRef]
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorTextRenderer(SwingConstants.LEFT)
            case 1 => new VisorTextRenderer(SwingConstants.LEFT)
            // Memory sizes are shown and tooltipped through VisorFormat.kbMbGb; a -1 from
            // updateCacheSizes also passes through it.
            case 2 => new VisorTextRenderer(
                valueMk = (d: AnyRef) => VisorFormat.kbMbGb(d.asInstanceOf[Long]),
                tipMk = (d: AnyRef) => VisorFormat.kbMbGb(d.asInstanceOf[Long])
            )
            case 3 => new VisorNumberCellRenderer("Size")
        }
    }

    override def columnWidth(col: Int): Int = {
        col match {
            case 0 => -200
            case 1 => 95
            case 2 => 90
            case 3 => 90
        }
    }

    @impl def isColumnDraggable(col: Int): Boolean = true

    @impl def isColumnSortable(col: Int): Boolean = true

    /**
     * Remove listeners and additional bindings.
     */
    @impl def removeListeners() {
    }
}

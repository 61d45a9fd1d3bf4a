package org.renvano.visor.gui.tabs.sql

import java.awt.EventQueue
import java.util.UUID
import javax.swing.table.{AbstractTableModel, TableCellRenderer}
import com.jidesoft.grid.SortableTableModel
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers.{VisorNumberCellRenderer, VisorTextCellRenderer}
import org.renvano.visor.gui.common.table.{VisorDynamicTableModel, VisorTableModel, VisorSortableTableModel}
import org.renvano.visor.gui.model.{VisorCache, VisorGuiModel}
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener}
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.VisorFormat
import scala.collection.mutable.{ArrayBuffer, HashSet}

/**
 * Visor SQL caches model.
 */
private[sql] class VisorSqlViewerCachesTableModel extends
    AbstractTableModel with VisorTableModel with VisorDynamicTableModel with VisorSortableTableModel
    with VisorNodesSelectionListener {
    /** Rows array. */
    private[this] var rows = Array.empty[(String, String, Long, Int)]

    @impl def getValueAt(row: Int, col: Int): AnyRef = {
        col match {
            case 0 => rows(row)._1.asInstanceOf[AnyRef] // Cache Name.
            case 1 => rows(row)._2.asInstanceOf[AnyRef] // Cache Mode.
            case 2 => rows(row)._3.asInstanceOf[AnyRef] // Memory Size
            case 3 => rows(row)._4.asInstanceOf[AnyRef] // Size.
        }
    }

    @impl def getRowCount(): Int = rows.size

    @impl def getToolTipText(col: Int): String = {
        col match {
            case 0 => "<html><b>Cache Name</b>" + SORT_TOOLTIP
            case 1 => "<html><b>Cache Mode</b>" + SORT_TOOLTIP
            case 2 => "<html><b>Total Memory Size On Selected Nodes\n        " +
                "<br>See Preferences / Cache Size Sampling For Details</b>" + SORT_TOOLTIP
            case 3 => "<html><b>Total Cache Size On Selected Nodes</b>" + SORT_TOOLTIP
        }
    }

    override def columnWidth(col: Int) = {
        col match {
            case 0 => -200
            case 1 => 95
            case 2 => 90
            case 3 => 90
        }
    }

    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Cache Name"
            case 1 => "Mode"
            case 2 => "Mem Size"
            case 3 => "Size"
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorTextCellRenderer(2)

            case 1 => new VisorTextCellRenderer(2)

            // Memory size.
            case 2 => new VisorTextCellRenderer(
                formatFunction = d => VisorFormat.kbMbGb(d.asInstanceOf[Long]),
                tooltipFunction = d => VisorFormat.kbMbGb(d.asInstanceOf[Long])
            )

            case 3 => VisorNumberCellRenderer(xmlElementToString(<html><b>Size</b> => %s</html>))
        }
    }

    @impl def getColumnCount(): Int = 4

    @impl def isColumnDraggable(col: Int) = true

    @impl def isColumnSortable(col: Int) = true

    @impl def onChange(e: VisorNodesSelectionEvent) {
        assert(EventQueue.isDispatchThread)

        updateRows(e.nodeIds)
    }

    /**
     * Update caches memory sizes.
     */
    def updateCacheSizes(nids: Seq[UUID]) {
        assert(EventQueue.isDispatchThread)

        var cnt = 0

        // Only caches from multi-selected nodes is filtered.
        val caches = VisorGuiModel.cindy.caches.filter(t => if (nids.isEmpty) true else nids.contains(t._1))

        var sizes = Map.empty[String, (Long, Int)]

        caches.values.foreach(seq => seq.foreach(c => {
            val (ms, s) = sizes.get(c.name).getOrElse(0L, 0)

            sizes += c.name -> (c.memorySize + ms, c.primarySize + s)
        }))

        rows.foreach(r => {
            val (name, mode, memSize, size) = r

            val (newMemSize, newSize) = sizes.get(name).getOrElse(-1L, -1)

            if (newMemSize != memSize || newSize != size) {
                rows(rows.indexOf(r)) = (name, mode, newMemSize, newSize)

                cnt += 1
            }
        })

        if (cnt > 0)
            fireTableRowsUpdated(0, rows.size - 1)
    }

    /**
     * Update data model with new rows.
     */
    private[this] def updateRows(nids: Seq[UUID]) {
        assert(EventQueue.isDispatchThread)

        val tbl = sortableTable

        if (tbl != null) {
            val selMdl = tbl.getSelectionModel

            // Save selection.
            val curSel = HashSet.empty[String]

            0 until rows.size foreach (i => {
                if (selMdl.isSelectedIndex(i))
                    curSel += rows(tbl.getActualRowAt(i))._1
            })

            var newRows = ArrayBuffer.empty[(String, String, Long, Int)]

            val caches = VisorGuiModel.cindy.caches.filter(t => if (nids.isEmpty) true else nids.contains(t._1))

            // Keep only caches present on every selected node.
            val cmn = caches.map(_._2).flatten.groupBy(_.name).map(_._2.head).filter(cache => hasCache(nids, cache.name, caches))

            var sizes = Map.empty[String, (Long, Int)]

            caches.values.foreach(seq => seq.foreach(c => {
                val (ms, s) = sizes.get(c.name).getOrElse(0L, 0)

                sizes += c.name -> (c.memorySize + ms, c.primarySize + s)
            }))

            cmn.foreach(c => {
                val row = (c.name, c.mode.toString, sizes.get(c.name).get._1, sizes.get(c.name).get._2)

                newRows += row
            })

            rows = newRows.toArray

            fireTableDataChanged()

            // Restore selection.
            if (curSel.nonEmpty) {
                selMdl.setValueIsAdjusting(true)

                try {
                    selMdl.clearSelection()

                    val m = tbl.getModel.asInstanceOf[SortableTableModel]

                    0 until rows.size foreach (i => {
                        if (curSel.contains(rows(i)._1)) {
                            val vi = m.getVisualRowAt(i)

                            selMdl.addSelectionInterval(vi, vi)
                        }
                    })
                }
                finally {
                    selMdl.setValueIsAdjusting(false)
                }
            }
        }
    }

    private[this] def hasCache(nids: Seq[UUID], cache: String, caches: Map[UUID, Seq[VisorCache]]): Boolean =
        nids.forall(n => caches.get(n).get.map(cache => cache.name).contains(cache))

    @impl def removeListeners() {}
}

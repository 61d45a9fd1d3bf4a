package org.renvano.visor.gui.tabs.data

import java.util.UUID

import javax.swing.SwingConstants
import javax.swing.table.{AbstractTableModel, TableCellRenderer}

import com.jidesoft.grid.SortableTableModel

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.model._
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener}
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.VisorFormat._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.pref.VisorPreferences

import scala.collection.mutable

/**
 * Caches table model.
 */
class VisorCachesTableModel extends AbstractTableModel with VisorTableModel with VisorDynamicTableModel
    with VisorSortableTableModel with VisorNodesSelectionListener {
    @volatile private[this] var rows = mutable.ArrayBuffer.empty[Array[Any]]

    @volatile private[this] var nids = Seq.empty[UUID]
    
    @impl def getValueAt(row: Int, col: Int): AnyRef = rows(row)(col).asInstanceOf[AnyRef]

    @impl def getRowCount(): Int = rows.size

    @impl def getToolTipText(col: Int): String = {
        col match {
            case 0 => "<html><b>Cache Name</b>" + SORT_TOOLTIP
            case 1 => "<html><b>Cache Mode</b>" + SORT_TOOLTIP
            case 2 =>
                "<html><b>Total Memory Size On Selected Nodes" +
                "\n        <br>See Preferences / Cache Size Sampling For Details</b>" + SORT_TOOLTIP
            case 3 =>
                "<html><b>Average Entry Memory Size On Selected Nodes" +
                "\n        <br>See Preferences / Cache Size Sampling For Details</b>" + SORT_TOOLTIP
            case 4 => "<html><b>Total Cache Size On Selected Nodes</b>" + SORT_TOOLTIP
            case 5 =>
                "<html><b>Near Cache Size On Selected Nodes</b>" +
                "\n            <br><b>PARTITIONED</b> mode: sum of all entries stored in <b>near</b> caches on selected nodes" +
                "\n            <br><b>LOCAL</b> and <b>REPLICATED</b> modes: always <b>zero</b>" + SORT_TOOLTIP
            case 6 =>
                "<html><b>DHT Cache Size On Selected Nodes</b>" +
                "\n            <br><b>PARTITIONED</b> mode: sum of all entries stored in <b>DHT</b> caches on selected nodes" +
                "\n            <br><b>LOCAL</b> and <b>REPLICATED</b> modes: always <b>zero</b>" + SORT_TOOLTIP
            case 7 =>
                "<html><b>Primary Cache Size On Selected Nodes</b>" +
                "\n            <br><b>PARTITIONED</b> mode: sum of all entries stored in <b>DHT</b> caches on selected nodes" +
                "\n            <br><b>LOCAL</b> and <b>REPLICATED</b> modes: always <b>zero</b>" + SORT_TOOLTIP
            case 8 => "<html><b>Cache Hits</b>" + SORT_TOOLTIP
            case 9 => "<html><b>Cache Misses</b>" + SORT_TOOLTIP
            case 10 => "<html><b>Cache Hit Ratio In %</b>" + SORT_TOOLTIP
            case 11 => "<html><b>Cache Reads</b>" + SORT_TOOLTIP
            case 12 => "<html><b>Cache Writes</b>" + SORT_TOOLTIP
            case 13 => "<html><b>Cache Read Ratio In %</b>" + SORT_TOOLTIP
            case 14 => "<html><b>Cache Commits</b>" + SORT_TOOLTIP
            case 15 => "<html><b>Cache Rollbacks</b>" + SORT_TOOLTIP
            case 16 => "<html><b>Cache Commit Ratio In %</b>" + SORT_TOOLTIP
        }
    }

    /**
     * Preferences listener: refreshes heat map renderers when their settings change.
     */
    VisorPreferences.register(this, Set("renderers.cache.hits", "renderers.cache.reads", "renderers.cache.commits"),
        (pref: String) => {
            val n = pref match {
                case "renderers.cache.hits" => 10
                case "renderers.cache.reads" => 13
                case "renderers.cache.commits" => 16
                case _ => -1
            }

            if (n > 0)
                sortableTable.getColumnModel.getColumn(n).setCellRenderer(cellRenderer(n))
        })

    /**
     * @param col Column index in the model.
     */
    override def columnWidth(col: Int): Int = {
        col match {
            case 0 => -(VisorPreferences.getMainFrameSize.width - ((1 to 16) ./:(0)(_ + columnWidth(_)) + 25))
            case 1 => 100
            case 2 => 70
            case 3 => 70
            case 4 => 65
            case 5 => 70
            case 6 => 70
            case 7 => 75
            case 8 => 65
            case 9 => 65
            case 10 => 70
            case 11 => 65
            case 12 => 65
            case 13 => 70
            case 14 => 70
            case 15 => 70
            case 16 => 70
        }
    }

    /**
     * @param col Column index in the model.
     */
    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Name"
            case 1 => "Mode"
            case 2 => "Mem Size"
            case 3 => "Entry Size"
            case 4 => "Size"
            case 5 => "Near Size"
            case 6 => "DHT Size"
            case 7 => "Primary Size"
            case 8 => "Hits"
            case 9 => "Misses"
            case 10 => "Hit, %"
            case 11 => "Reads"
            case 12 => "Writes"
            case 13 => "Read, %"
            case 14 => "Commits"
            case 15 => "Rollbacks"
            case 16 => "Commit, %"
        }
    }

    /**
     * @param col Selected column.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorTextCellRenderer(SwingConstants.LEFT)
            case 1 => new VisorTextCellRenderer(SwingConstants.LEFT)
            case 4 | 5 | 6 | 7 | 8 | 9 | 11 | 12 | 14 | 15 => VisorNumberCellRenderer(xmlElementToString(
                <html><b>{getColumnName(col)}</b> => %s</html>
            ))

            case 10 => new VisorHeatMapPercentCellRenderer(VisorPreferences.getHeatMap("renderers.cache.hits"))
            case 13 => new VisorHeatMapPercentCellRenderer(VisorPreferences.getHeatMap("renderers.cache.reads"))
            case 16 => new VisorHeatMapPercentCellRenderer(VisorPreferences.getHeatMap("renderers.cache.commits"))
            case _ => new VisorTextCellRenderer
        }
    }

    /**
     * @return Number of columns.
     */
    @impl def getColumnCount(): Int = 17

    /**
     * @param col Selected column.
     */
    @impl def isColumnDraggable(col: Int): Boolean = true

    /**
     * @param col Selected column.
     */
    @impl def isColumnSortable(col: Int): Boolean = true

    /**
     * Removes all listeners bindings.
     */
    @impl def removeListeners() {
        VisorGuiModel.cindy.unregister(this)
        VisorPreferences.unregister(this)
    }

    /**
     * Nodes selection callback.
     *
     * @param e Nodes selection event.
     */
    @impl def onChange(e: VisorNodesSelectionEvent) {
        nids = e.nodeIds

        onGuiModelUpdate()
    }

    /**
     * Main sync method.
     */
    def onGuiModelUpdate() {
        val tbl = sortableTable
        val lsnr = dynamicListener

        if (tbl == null || lsnr == null)
            return

        val caches =
            VisorGuiModel.cindy.caches.filter(t => nids.isEmpty || nids.contains(t._1)) // Filter by node IDs.

        var cacheMap = Map.empty[String, Seq[VisorCache]]

        caches.values.foreach(cacheSeq => {
            cacheSeq.foreach(c => {
                cacheMap.get(c.name) match {
                    case Some(sumCache) => cacheMap = cacheMap + (c.name -> (sumCache :+ c))
                    case None => cacheMap = cacheMap + (c.name -> Seq(c))
                }
            })
        })

        val newRows = new mutable.ArrayBuffer[Array[Any]](cacheMap.size)

        cacheMap.values.foreach(seq => {
            if (seq.nonEmpty) {
                val name: String = seq.head.name

                val mode = seq.head.mode

                var memSize = 0L
                var size = 0
                var nearSize = 0
                var dhtSize = 0
                var primSize = 0
                var hits = 0
                var misses = 0
                var reads = 0
                var writes = 0
                var commits = 0
                var rollbacks = 0

                seq.foreach(c => {
                    memSize += c.memorySize
                    size += c.size
                    nearSize += c.nearSize
                    dhtSize += c.dhtSize
                    primSize += c.primarySize
                    hits += c.hits
                    misses += c.misses
                    reads += c.reads
                    writes += c.writes
                    commits += c.txCommits
                    rollbacks += c.txRollbacks
                })

                val avgMemSize = if (size > 0) memSize / size else 0L

                newRows += Array[Any](
                    name,
                    mode,
                    kbMbGb(memSize),
                    kbMbGb(avgMemSize),
                    size,
                    nearSize,
                    dhtSize,
                    primSize,
                    hits,
                    misses,
                    if (hits + misses == 0) -1 else hits * 100.0 / (hits + misses),
                    reads,
                    writes,
                    if (reads + writes == 0) -1 else reads * 100.0 / (reads + writes),
                    commits,
                    rollbacks,
                    if (commits + rollbacks == 0) -1 else commits * 100.0 / (commits + rollbacks)
                )
            }
        })

        val newRowsSorted = newRows.sortBy(_(0).asInstanceOf[String])

        if (rows.nonEmpty || newRowsSorted.nonEmpty) {
            eventQueue {
                val selMdl = tbl.getSelectionModel

                val curSel = mutable.HashSet.empty[String]

                for (i <- 0 until rows.size)
                    if (selMdl.isSelectedIndex(i))
                        curSel += rows(tbl.getActualRowAt(i))(0).asInstanceOf[String]

                lsnr.updating()

                try {
                    val rowCountChanged = rows.length != newRowsSorted.length

                    rows = newRowsSorted

                    if (rowCountChanged)
                        fireTableDataChanged()
                    else
                        fireTableRowsUpdated(0, rows.length - 1)

                    if (curSel.nonEmpty) {
                        selMdl.setValueIsAdjusting(true)

                        try {
                            selMdl.clearSelection()

                            val m = tbl.getModel.asInstanceOf[SortableTableModel]

                            for (i <- 0 until rows.size)
                                if (curSel.contains(rows(i)(0).asInstanceOf[String])) {
                                    val vi = m.getVisualRowAt(i)

                                    selMdl.addSelectionInterval(vi, vi)
                                }
                        }
                        finally {
                            selMdl.setValueIsAdjusting(false)
                        }
                    }
                }
                finally {
                    lsnr.updated(true)
                }
            }
        }
    }

    // Listen for grid model updates.
    VisorGuiModel.cindy.register(this, VisorUpdateSource.TOP, _ => onGuiModelUpdate())

    onGuiModelUpdate()
}

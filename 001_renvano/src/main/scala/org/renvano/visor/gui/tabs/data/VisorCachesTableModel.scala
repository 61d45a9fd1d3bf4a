package org.renvano.visor.gui.tabs.data

import javax.swing.SwingConstants
import javax.swing.table.{TableCellRenderer, AbstractTableModel}

import org.renvano.grid.cache.GridCacheMode
import org.renvano.visor.gui.model.data.VisorUpdateSource.TOPOLOGY
import org.renvano.visor.gui.model.data.VisorCache
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.common.renderers.{VisorHeatMapPercentCellRenderer, VisorNumberCellRenderer, VisorTextCellRenderer}
import scala.collection.mutable
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.{VisorGuiUtils, VisorFormat}
import org.renvano.visor.gui.common.table.VisorTableModel
import java.util.UUID
import org.renvano.visor.gui.pref.VisorPreferences
import VisorGuiUtils._

/**
 * Caches table model.
 */
class VisorCachesTableModel extends AbstractTableModel with VisorTableModel with VisorNodesSelectionListener {
    private final val INT_NONE = -1

    @volatile private[this] var rows = mutable.ArrayBuffer.empty[Array[Any]]

    @volatile private[data] var nids = Seq.empty[UUID]

    @impl def getColumnCount(): Int = 17

    @impl def valueAt(row: Int, col: Int): Any = {
        rows(row)(col)
    }

    @impl def getRowCount(): Int = {
        rows.size
    }

    @impl def getToolTipText(col: Int): String = {
        col match {
            case 0 => "<html><b>Cache Name</b>" + SORT_TOOLTIP
            case 1 => "<html><b>Cache Mode</b>" + SORT_TOOLTIP
            case 2 => "<html><b>Total Memory Size On Selected Nodes\n        <br>See Preferences / Cache Size Sampling For Details</b>" + SORT_TOOLTIP
            case 3 => "<html><b>Average Entry Memory Size On Selected Nodes\n        <br>See Preferences / Cache Size Sampling For Details</b>" + SORT_TOOLTIP
            case 4 => "<html><b>Total Cache Size On Selected Nodes</b>" + SORT_TOOLTIP
            case 5 => "<html><b>Near Cache Size On Selected Nodes</b>\n            <br><b>PARTITIONED</b> mode: sum of all entries stored in <b>near</b> caches on selected nodes\n            <br><b>LOCAL</b> and <b>REPLICATED</b> modes: always <b>zero</b>" + SORT_TOOLTIP
            case 6 => "<html><b>DHT Cache Size On Selected Nodes</b>\n            <br><b>PARTITIONED</b> mode: sum of all entries stored in <b>DHT</b> caches on selected nodes\n            <br><b>LOCAL</b> and <b>REPLICATED</b> modes: always <b>zero</b>" + SORT_TOOLTIP
            case 7 => "<html><b>Primary Cache Size On Selected Nodes</b>\n            <br><b>PARTITIONED</b> mode: sum of all entries stored in <b>DHT</b> caches on selected nodes\n            <br><b>LOCAL</b> and <b>REPLICATED</b> modes: always <b>zero</b>" + SORT_TOOLTIP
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
     * Returns desired column width.
     *
     * @param col Column index in model.
     */
    override def columnWidth(col: Int): Int = {
        col match {
            case c if c == 0 => remainingColumnWidth(Seq(0))
            case c if c == 1 => 100
            case c if c == 2 => 70
            case c if c == 3 => 70
            case c if c == 4 => 65
            case c if c == 5 => 70
            case c if c == 6 => 70
            case c if c == 7 => 75
            case c if c == 8 => 65
            case c if c == 9 => 65
            case c if c == 10 => 70
            case c if c == 11 => 65
            case c if c == 12 => 65
            case c if c == 13 => 70
            case c if c == 14 => 70
            case c if c == 15 => 70
            case c if c == 16 => 70
        }
    }
    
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
     *  Returns cell renderer for given column.
     *
     *  @param col Column index.
     *  @return Cell renderer.
     */    
    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 | 1 => new VisorTextCellRenderer(SwingConstants.LEFT)
            case 4 | 5 | 6 | 7 | 8 | 9 | 11 | 12 | 14 | 15 =>
                VisorNumberCellRenderer(xmlElementToString(<html><b>{getColumnName(col)}</b> => %s</html>))
            case 10 => new VisorHeatMapPercentCellRenderer(VisorPreferences.getHeatMap("renderers.cache.hits"))
            case 13 => new VisorHeatMapPercentCellRenderer(VisorPreferences.getHeatMap("renderers.cache.reads"))
            case 16 => new VisorHeatMapPercentCellRenderer(VisorPreferences.getHeatMap("renderers.cache.commits"))
            case _ => new VisorTextCellRenderer
        }
    }
    
    /**
     * Cleanup model.
     */
    def cleanup() {
        VisorGuiModel.cindy.unregister(this)
        
        VisorPreferences.unregister(this)
    }
    
    /**
     * Handler for nodes selection events.
     *
     * @param e Set of selected node IDs.
     */
    @impl def onNodesSelectionChange(e: VisorNodesSelectionEvent) {
        nids = e.nodeIds

        updateModel()
    }

    override def selectionKeyAt(row: Int): Any = {
        rows(row)(0).asInstanceOf[String]
    }

    /**
     * Updates model.
     */
    def updateModel() {
        if (sortableTable == null)
            return

        val caches = VisorGuiModel.cindy.caches.filter((t) => nids.contains(t._1))

        var cacheMap = Map.empty[String, Seq[VisorCache]]
        
        caches.values.foreach(cacheSeq => {
            cacheSeq.foreach(c => {                
                cacheMap.get(c.name) match {
                    case Some(seq) => cacheMap += (c.name -> (seq :+ c))
                    case None => cacheMap += (c.name -> Seq[VisorCache](c))
                }
            })
        })
        
        val newRows = new mutable.ArrayBuffer[Array[Any]](cacheMap.size)

        cacheMap.values.foreach(seq => {
            if (!seq.isEmpty) {
                val name: String = seq.head.name;
                val mode: GridCacheMode = seq.head.mode;

                var memSize: Long = 0;
                var size: Int = 0;
                var nearSize: Int = 0;
                var dhtSize:Int = 0;
                var primSize:Int = 0;
                var hits:Int = 0;
                var misses:Int = 0;
                var reads:Int = 0;
                var writes:Int = 0;
                var commits:Int = 0;
                var rollbacks:Int = 0;

                seq.foreach(c => {
                    memSize += c.memorySize;
                    size += c.size;
                    nearSize += c.nearSize;
                    dhtSize += c.dhtSize;
                    primSize += c.primarySize;
                    hits += c.hits;
                    misses += c.misses;
                    reads += c.reads;
                    writes += c.writes;
                    commits += c.txCommits;
                    rollbacks += c.txRollbacks;
                })

                val avgMemSize:Long = if (size > 0)
                    memSize / size
                else
                    0

                newRows += Array[Any](
                    name,
                    mode,
                    VisorFormat.memory(memSize),
                    VisorFormat.memory(avgMemSize),
                    size,
                    nearSize,
                    dhtSize,
                    primSize,
                    hits,
                    misses,
                    if (hits + misses == 0) INT_NONE else hits * 100.0 / (hits + misses),
                    reads,
                    writes,
                    if (reads + writes == 0) INT_NONE else reads * 100.0 / (reads + writes),
                    commits,
                    rollbacks,
                    if (commits + rollbacks == 0) INT_NONE else commits * 100.0 / (commits + rollbacks)
                )
            }
        })

        val newRowsSorted = newRows.sortBy(_(0).asInstanceOf[String])

        if (!rows.isEmpty || !newRowsSorted.isEmpty) {
            eventQueue {
                preserveSelection(() => {
                    rows = newRowsSorted

                    notifyTableDataChanged()
                })
            }
        }
    }

    VisorPreferences.register(this, Set("renderers.cache.hits", "renderers.cache.reads", "renderers.cache.commits"),
        pref => {
            val col: Int = pref match {
                case "renderers.cache.hits" => 10
                case "renderers.cache.reads" => 13
                case "renderers.cache.commits" => 16
                case _ => INT_NONE
            }

            if (col > 0)
                sortableTable.getColumnModel.getColumn(sortableTable.convertColumnIndexToView(col)).setCellRenderer(cellRenderer(col))
        }
    )
    
    VisorGuiModel.cindy.register(this, TOPOLOGY, (_) => updateModel())

    updateModel()
}

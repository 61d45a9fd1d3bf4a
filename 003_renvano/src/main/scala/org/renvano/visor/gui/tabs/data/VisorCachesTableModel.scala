package org.renvano.visor.gui.tabs.data

import org.renvano.grid.cache.GridCacheMode
import javax.swing.table.AbstractTableModel
import collection.mutable.ArrayBuffer
import java.util.UUID
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.data.VisorUpdateSource._
import org.renvano.visor.gui._
import org.renvano.visor.gui.model.data.VisorCache
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.gui.common.renderers.{VisorNumberCellRenderer, VisorTextCellRenderer}
import javax.swing.table.TableCellRenderer
import org.renvano.visor.gui.common.renderers.VisorHeatMapPercentCellRenderer
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener}
import org.renvano.visor.gui.common.table.VisorTableModel
import org.renvano.visor.gui.model.VisorGuiModel

/**
 * Cache table model.
 */
class VisorCachesTableModel extends AbstractTableModel with VisorTableModel
    with VisorNodesSelectionListener {
    /** Rows data. */
    @volatile private[this] var rows = ArrayBuffer.empty[VisorCacheRow]

    /** Nodes ID. */
    @volatile private[data] var nids = Seq.empty[UUID]

    // Register listeners.
    VisorPreferences.register(this,
        Set(
            "renderers.cache.hits",
            "renderers.cache.reads",
            "renderers.cache.commits"
        ),
        (pref: String) => {
            val col = pref match {
                case "renderers.cache.hits" => 10
                case "renderers.cache.reads" => 13
                case "renderers.cache.commits" => 16
                case _ => -1
            }

            if (col > 0)
                sortableTable.getColumnModel.getColumn(sortableTable.convertColumnIndexToView(col))
                    .setCellRenderer(cellRenderer(col))
    })

    VisorGuiModel.cindy.register(this, TOPOLOGY, (_) => updateModel())

    // Initial data load.
    updateModel()

    /**
     * @param col Column index in model.
     * @return Tooltip for given table column.
     */
    @impl def getToolTipText(col: Int) = {
        col match {
            case 0 => VisorGuiUtils.xmlElementToString(<html><b>Cache Name</b>{SORT_TOOLTIP_HTML}</html>)
            case 1 => VisorGuiUtils.xmlElementToString(<html><b>Cache Mode</b>{SORT_TOOLTIP_HTML}</html>)
            case 2 => "<html><b>Total Memory Size On Selected Nodes\n" +
                "        <br>See Preferences / Cache Size Sampling For Details</b>" + SORT_TOOLTIP
            case 3 => "<html><b>Average Entry Memory Size On Selected Nodes\n" +
                "        <br>See Preferences / Cache Size Sampling For Details</b>" + SORT_TOOLTIP
            case 4 => "<html><b>Total Cache Size On Selected Nodes</b>" + SORT_TOOLTIP
            case 5 => VisorGuiUtils.xmlElementToString(
            <html>
                <b>Near Cache Size On Selected Nodes</b><br/>
                <b>PARTITIONED</b> mode: sum of all entries stored in <b>near</b> caches on selected nodes<br/>
                <b>LOCAL</b> and <b>REPLICATED</b> modes: always <b>zero</b>{SORT_TOOLTIP_HTML}
            </html>
            )
            case 6 => VisorGuiUtils.xmlElementToString(
            <html>
                <b>DHT Cache Size On Selected Nodes</b><br/>
                <b>PARTITIONED</b> mode: sum of all entries stored in <b>DHT</b> caches on selected nodes<br/>
                <b>LOCAL</b> and <b>REPLICATED</b> modes: always <b>zero</b>{SORT_TOOLTIP_HTML}
            </html>
            )
            case 7 => VisorGuiUtils.xmlElementToString(
            <html>
                <b>Primary Cache Size On Selected Nodes</b><br/>
                <b>PARTITIONED</b> mode: sum of all entries stored in <b>DHT</b> caches on selected nodes<br/>
                <b>LOCAL</b> and <b>REPLICATED</b> modes: always <b>zero</b>{SORT_TOOLTIP_HTML}
            </html>
            )
            case 8 => VisorGuiUtils.xmlElementToString(<html><b>Cache Hits</b>{SORT_TOOLTIP_HTML}</html>)
            case 9 => VisorGuiUtils.xmlElementToString(<html><b>Cache Misses</b>{SORT_TOOLTIP_HTML}</html>)
            case 10 => VisorGuiUtils.xmlElementToString(<html><b>Cache Hit Ratio In %</b>{SORT_TOOLTIP_HTML}</html>)
            case 11 => VisorGuiUtils.xmlElementToString(<html><b>Cache Reads</b>{SORT_TOOLTIP_HTML}</html>)
            case 12 => VisorGuiUtils.xmlElementToString(<html><b>Cache Writes</b>{SORT_TOOLTIP_HTML}</html>)
            case 13 => VisorGuiUtils.xmlElementToString(<html><b>Cache Read Ratio In %</b>{SORT_TOOLTIP_HTML}</html>)
            case 14 => VisorGuiUtils.xmlElementToString(<html><b>Cache Commits</b>{SORT_TOOLTIP_HTML}</html>)
            case 15 => VisorGuiUtils.xmlElementToString(<html><b>Cache Rollbacks</b>{SORT_TOOLTIP_HTML}</html>)
            case 16 => VisorGuiUtils.xmlElementToString(<html><b>Cache Commit Ratio In %</b>{SORT_TOOLTIP_HTML}</html>)
        }
    }

    /**
     * Unregister listeners.
     * NOTE: this method should be called for cleanup memory and unregister listeners.
     */
    def cleanup() {
        VisorGuiModel.cindy.unregister(this)
        VisorPreferences.unregister(this)
    }

    /**
     * @param col Visual column index.
     * @return Column width in pixels or `-1` if column width is not fixed.
     */
    override def columnWidth(col: Int): Int = {
        col match {
            case 0 => remainingColumnWidth(0)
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
     * Returns column name.
     *
     * @param col Column index.
     * @return Column name.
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
     * @param col Column index in model.
     * @return Cell renderer for given column.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 | 1 => new VisorTextCellRenderer(2)
            case 4 | 5 | 6 | 7 | 8 | 9 | 11 | 12 | 14 | 15 =>
                VisorNumberCellRenderer(VisorGuiUtils.xmlElementToString(
                    <html><b>{getColumnName(col)}</b> => %s</html>
                ))
            case 10 => new VisorHeatMapPercentCellRenderer(VisorPreferences.getHeatMap("renderers.cache.hits"))
            case 13 => new VisorHeatMapPercentCellRenderer(VisorPreferences.getHeatMap("renderers.cache.reads"))
            case 16 => new VisorHeatMapPercentCellRenderer(VisorPreferences.getHeatMap("renderers.cache.commits"))
            case _ => new VisorTextCellRenderer()
        }
    }

    @impl def getRowCount(): Int = {
        rows.size
    }

    @impl def getColumnCount(): Int = {
        17
    }

    /**
     * @param row Row index.
     */
    override def selectionKeyAt(row: Int): Any = {
        rows(row).name
    }

    @impl def valueAt(row: Int, col: Int): Any = {
        val cache = rows(row)

        col match {
            case 0 => cache.name // Cache name.
            case 1 => cache.mode // Cache mode.
            case 2 => cache.memSize // Total memory size.
            case 3 => cache.avgMemSize // Average entry memory size.
            case 4 => cache.size // Total cache size.
            case 5 => cache.nearSize // Near cache size.
            case 6 => cache.dhtSize // DHT cache size.
            case 7 => cache.primSize // Primary cache size.
            case 8 => cache.hits // Hits.
            case 9 => cache.misses // Misses.
            case 10 => cache.hitRatio // Hits ratio.
            case 11 => cache.reads // Reads.
            case 12 => cache.writes // Write.
            case 13 => cache.readRatio // Reads ratio.
            case 14 => cache.commits // Transaction commits.
            case 15 => cache.rollbacks // Transaction rollbacks.
            case 16 => cache.commitRatio // Transaction commits ratio.
        }
    }

    @impl def onNodesSelectionChange(e: VisorNodesSelectionEvent) {
        nids = e.nodeIds

        updateModel()
    }

    /**
     * Update caches model with actual data.
     */
    def updateModel() {
        if (sortableTable == null)
            return

        val caches = VisorGuiModel.cindy.caches filter (t => nids.contains(t._1)) values

        var cacheMap = Map.empty[String, Seq[VisorCache]]

        caches.foreach(c =>
            c.foreach(cache =>
                cacheMap.get(cache.name) match {
                    case Some(seq) =>
                        cacheMap = cacheMap.updated(cache.name, seq :+ cache)

                    case None =>
                        cacheMap = cacheMap.updated(cache.name, Seq(cache))
                }
            )
        )

        val newRows = new ArrayBuffer[VisorCacheRow](cacheMap.size)

        cacheMap.values.foreach(seq => {
            if (seq.nonEmpty) {
                val name = seq.head.name()

                val mode = seq.head.mode()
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

                seq.foreach(cache => {
                    memSize += cache.memorySize()
                    size += cache.size()
                    nearSize += cache.nearSize()
                    dhtSize += cache.dhtSize()
                    primSize += cache.primarySize()

                    hits += cache.hits()
                    misses += cache.misses()

                    reads += cache.reads()
                    writes += cache.writes()

                    commits += cache.txCommits()
                    rollbacks += cache.txRollbacks()
                })

                val avgMemSize: Long = if (size > 0) memSize / size else 0L

                newRows += VisorCacheRow(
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
                    if (hits + misses == 0) -1.0 else hits * 100.0 / (hits + misses),
                    reads,
                    writes,
                    if (reads + writes == 0) -1.0 else reads * 100.0 / (reads + writes),
                    commits,
                    rollbacks,
                    if (commits + rollbacks == 0) -1.0 else commits * 100.0 / (commits + rollbacks)
                )
            }
        })

        val newRowsSorted = newRows.sortBy(_.name)

        if (rows.nonEmpty || newRowsSorted.nonEmpty) {
            VisorGuiUtils.eventQueue(() => {
                preserveSelection {
                    rows = newRowsSorted

                    notifyTableDataChanged()
                }
            })
        }
    }
}

/**
 * Aggregated cache data for one table row.
 */
case class VisorCacheRow(
    name: String,
    mode: GridCacheMode,
    memSize: String,
    avgMemSize: String,
    size: Int,
    nearSize: Int,
    dhtSize: Int,
    primSize: Int,
    hits: Int,
    misses: Int,
    hitRatio: Double,
    reads: Int,
    writes: Int,
    readRatio: Double,
    commits: Int,
    rollbacks: Int,
    commitRatio: Double
)

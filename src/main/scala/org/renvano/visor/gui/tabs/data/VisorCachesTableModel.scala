package org.renvano.visor.gui.tabs.data

import java.util.{Comparator, UUID}

import org.renvano.grid.cache.GridCacheMode._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table.VisorTableModel
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorCache
import org.renvano.visor.gui.model.data.VisorUpdateSource._
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.gui.{VisorFormat => Fmt}

import javax.swing._
import javax.swing.table._

/**
 * Caches table model.
 */
class VisorCachesTableModel extends AbstractTableModel with VisorTableModel {
    /** Rows. */
    @volatile private[this] var rows = Seq.empty[VisorCacheRow]

    /** Selected node IDs filter. */
    @volatile private[data] var nids: Option[Seq[UUID]] = None

    // React on cache renderer preferences change.
    VisorPreferences.register(this, Set("renderers.cache.hits", "renderers.cache.reads", "renderers.cache.commits"),
        pref => {
            val col = pref match {
                case "renderers.cache.hits" => 10
                case "renderers.cache.reads" => 13
                case "renderers.cache.commits" => 16
                case _ => -1
            }

            val tbl = sortableTable

            if (col > 0 && tbl != null)
                tbl.getColumnModel.getColumn(tbl.convertColumnIndexToView(col)).setCellRenderer(cellRenderer(col))
        })

    // Listen for topology changes.
    VisorGuiModel.cindy.register(this, TOPOLOGY, _ => updateModel())

    updateModel()

    /**
     * @param row Row index.
     * @param col Column index.
     * @return Table cell value for given row and column.
     */
    @impl def valueAt(row: Int, col: Int) = {
        val cache = rows(row)

        col match {
            case 0 => cache.name
            case 1 => cache.mode

            case 2 => cache.memSize
            case 3 => cache.avgMemSize
            case 4 => cache.size
            case 5 => cache.nearSize
            case 6 => cache.dhtSize
            case 7 => cache.primSize

            case 8 => cache.hits
            case 9 => cache.misses
            case 10 => cache.hitRatio

            case 11 => cache.reads
            case 12 => cache.writes
            case 13 => cache.readRatio

            case 14 => cache.commits
            case 15 => cache.rollbacks
            case 16 => cache.commitRatio
        }
    }

    /**
     * @return Number of rows to render in table.
     */
    @impl def getRowCount() = {
        rows.size
    }

    /**
     * @param col Column index.
     * @return Column header tooltip.
     */
    @impl def getToolTipText(col: Int): String = col match {
        case 0 => <html><b>Cache Name</b>{SORT_TOOLTIP_HTML}</html>
        case 1 => <html><b>Cache Mode</b>{SORT_TOOLTIP_HTML}</html>
        case 2 => MEM_SIZE_TOOLTIP
        case 3 => ENTRY_MEM_SIZE_TOOLTIP
        case 4 => TOTAL_SIZE_TOOLTIP
        case 5 => <html>
                <b>Near Cache Size On Selected Nodes</b><br/>
                <b>PARTITIONED</b> Mode: Total Number Of Entries In <b>Near</b> Cache On Selected Nodes<br/>
                <b>LOCAL</b> And <b>REPLICATED</b> Modes: Always <b>Zero</b>{SORT_TOOLTIP_HTML}
            </html>
        case 6 => <html>
                <b>DHT Cache Size On Selected Nodes</b><br/>
                <b>PARTITIONED</b> And <b>REPLICATED</b> Modes: Total Number Of Entries In <b>DHT</b> Cache On Selected Nodes<br/>
                <b>LOCAL</b> Mode: Always <b>Zero</b>{SORT_TOOLTIP_HTML}
            </html>
        case 7 => <html>
                <b>Primary Cache Size On Selected Nodes</b><br/>
                <b>PARTITIONED</b> And <b>REPLICATED</b> Modes: Total Number Of <b>Primary</b> Entries
                (Excluding Any Backups) On Selected Nodes<br/>
                <b>LOCAL</b> Mode: Equals To <b>Size</b> Column{SORT_TOOLTIP_HTML}
            </html>
        case 8 => <html><b>Cache Hits</b>{SORT_TOOLTIP_HTML}</html>
        case 9 => <html><b>Cache Misses</b>{SORT_TOOLTIP_HTML}</html>
        case 10 => <html><b>Cache Hit Ratio In %</b>{SORT_TOOLTIP_HTML}</html>
        case 11 => <html><b>Cache Reads</b>{SORT_TOOLTIP_HTML}</html>
        case 12 => <html><b>Cache Writes</b>{SORT_TOOLTIP_HTML}</html>
        case 13 => <html><b>Cache Read Ratio In %</b>{SORT_TOOLTIP_HTML}</html>
        case 14 => <html><b>Cache Commits</b>{SORT_TOOLTIP_HTML}</html>
        case 15 => <html><b>Cache Rollbacks</b>{SORT_TOOLTIP_HTML}</html>
        case 16 => <html><b>Cache Commit Ratio In %</b>{SORT_TOOLTIP_HTML}</html>
    }

    override def columnWidth(col: Int): Int = col match {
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

    override def getColumnName(col: Int): String = col match {
        case 0 => "Name"
        case 1 => "Mode"
        case 2 => "Total Mem"
        case 3 => "Entry Mem"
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

    /**
     * @param col Column index.
     * @return Cell renderer for given column.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer = col match {
        case 0 => new VisorTextCellRenderer(align = SwingConstants.LEFT, isTipEscaped = false)
        case 1 => new VisorTextCellRenderer(SwingConstants.LEFT)
        case 2 | 3 => new VisorTextCellRenderer(valueMk = (size: Any) => Fmt.memory(size.asInstanceOf[Long]))
        case 4 | 5 | 6 | 7 | 8 | 9 | 11 | 12 | 14 | 15 =>
            VisorNumberCellRenderer(<html><b>{getColumnName(col)}</b> => %s</html>)
        case 10 => new VisorHeatMapPercentCellRenderer(VisorPreferences.getHeatMap("renderers.cache.hits"))
        case 13 => new VisorHeatMapPercentCellRenderer(VisorPreferences.getHeatMap("renderers.cache.reads"))
        case 16 => new VisorHeatMapPercentCellRenderer(VisorPreferences.getHeatMap("renderers.cache.commits"))
        case _ => new VisorTextCellRenderer()
    }

    override def columnComparator(col: Int): Option[Comparator[_]] = col match {
        case 0 | 1 => VisorTextCellRenderer.IGNORE_CASE_STR_COMP
        case _ => super.columnComparator(col)
    }

    @impl def getColumnCount() = 17

    def cleanup() {
        VisorGuiModel.cindy.unregister(this)

        VisorPreferences.unregister(this)
    }

    /**
     * @param row Row index.
     * @return Selection key.
     */
    override def selectionKeyAt(row: Int): Any =
        rows(row).name

    /** Listen to update events. */
    def updateModel() {
        if (sortableTable != null) {
            // Filtered caches by selected node ids.
            val caches = nids match {
                case Some(nodes) => VisorGuiModel.cindy.caches.filter(t => nodes.contains(t._1))
                case None => VisorGuiModel.cindy.caches
            }

            // Aggregated caches by name.
            var cacheMap = Map.empty[String, Seq[VisorCache]]

            caches.values.foreach(cacheSeq => cacheSeq.foreach(c => {
                cacheMap.get(c.name) match {
                    case Some(seq) => cacheMap += c.name -> (seq :+ c)
                    case None => cacheMap += c.name -> Seq(c)
                }
            }))

            // Perform initial ordering.
            val newRows = cacheMap.values.withFilter(_.nonEmpty).map(caches => {
                // Use the name of 1st cache.
                val name = caches.head.name

                // Use the mode of 1st cache.
                val mode = caches.head.mode

                // Aggregated metrics.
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

                // Sum metrics over all nodes.
                caches foreach (c => {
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

                val cachesCnt = if (mode == REPLICATED) caches.size else 1

                // Normalize to single node values for REPLICATED cache.
                if (mode == REPLICATED && cachesCnt > 0) {
                    size /= cachesCnt
                    primSize /= cachesCnt
                }

                val avgMemSize = if (size > 0 && cachesCnt > 0) memSize / size / cachesCnt else 0

                // Update aggregates.
                new VisorCacheRow(name, mode, memSize, avgMemSize, size, nearSize, dhtSize, primSize,
                    hits, misses, if (hits + misses == 0) -1.0 else (hits * 100.0) / (hits + misses),
                    reads, writes, if (reads + writes == 0) -1.0 else (reads * 100.0) / (reads + writes),
                    commits, rollbacks, if (commits + rollbacks== 0) -1.0 else (commits * 100.0) / (commits + rollbacks))
            }).toSeq.sortBy(_.name.toUpperCase)

            if (rows.nonEmpty || newRows.nonEmpty)
                eventQueue {
                    preserveSelection(() => {
                        rows = newRows

                        notifyTableDataChanged()
                    })
                }
        }
    }
}

/** Row adapter class. */
case class VisorCacheRow(
    name: String,
    mode: org.renvano.grid.cache.GridCacheMode,
    memSize: Long,
    avgMemSize: Long,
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

/*
 * Builds a two-column Swing table of one cache's configuration properties as read from one node,
 * with a combo box model for choosing that node. The node list comes from the cache's node ids,
 * sorted by their string form. Choosing a node in the combo calls selectConfig, which fires a
 * before-change event, asks for the node's configuration asynchronously and, in the callback,
 * rebuilds the rows, notifies the table and fires the after-change event. Each row holds a name, a
 * value and the renderer for the value cell, which cellRenderer hands back per row. On failure or
 * when the node has no such cache, a single "n/a" row is shown.
 */
package org.renvano.visor.gui.tabs.data.config

import java.awt._
import javax.swing._
import javax.swing.table._

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorNodeConfig
import org.renvano.visor.gui.VisorGuiUtils._

import java.util.UUID

/**
 * Cache configuration table model.
 */
class VisorCacheConfigurationTableModel(
    cache: String
) extends VisorFilterableTableModel with VisorTableModelUpdateNotification {
    import VisorCacheConfigurationTableModel._

    // The cache name is a precondition: it is compared by name against each node's cache
    // configurations, so null is rejected up front.
    assert(cache != null)

    /** Nodes list. */
    private val nodes = VisorGuiModel.cindy.cacheNodeIds(cache).sortBy(_.toString)

    /**
     * The combo model shares the sorted nodes sequence with the table, so combo index i is
     * nodes(i). Both curNode and the initial load use nodes.head, so construction needs at least
     * one node that holds the cache; with an empty list head throws.
     */
    private[this] val cmbModel = new AbstractListModel[UUID] with ComboBoxModel[UUID] {
        // Starts on the same node that the initial selectConfig call at construction loads, so the
        // combo and the table agree before any user choice.
        private var curNode = nodes.head

        @impl def getSize: Int = nodes.size

        @impl def getElementAt(idx: Int): UUID = nodes(idx)

        // Every selection reloads, even when the same node is picked again, because selectConfig
        // is called with no comparison against the old value.
        @impl def setSelectedItem(anItem: Any) {
            curNode = anItem.asInstanceOf[UUID]

            selectConfig(curNode)
        }

        @impl def getSelectedItem(): UUID = curNode
    }

    /** Table data. */
    private[this] var mdlData: Seq[(String, Any, TableCellRenderer)] = EMPTY_MODEL

    /**
     * Only this method replaces mdlData. It fires the before-change event at once, then every path
     * ends in notifyTableDataChanged and fireAfterModelChanged, so each before event is paired
     * with one after event.
     */
    private[this] def selectConfig(node: UUID) {
        fireBeforeModelChanged()

        // The first function handles a delivered config and the second an exception. Both
        // branches update the model inside eventQueue.
        VisorGuiModel.cindy.nodeConfigAsync(node).listen(
            (conf: VisorNodeConfig) => {
                // The cache is looked up by exact name; a node that reports no cache of that name
                // yields EMPTY_MODEL, the single ("n/a", "n/a", TEXT_RENDERER) row.
                val data = conf.caches.find(c => c.name == cache) match {
                    case None => EMPTY_MODEL
                    case Some(cfg) =>
                        // The tuples have two or three elements, so they are handled through
                        // Product. A third element overrides the value renderer. For example, time
                        // values get TIME_RANGE_RENDERER and byte sizes get MEMORY_RENDERER.
                        Seq(
                            ("Cache Mode", cfg.mode),
                            ("Atomicity Mode", cfg.atomicityMode),
                            ("Atomic Sequence Reserve Size", cfg.atomicSequenceReserveSize),
                            ("Time To Live", cfg.ttl, TIME_RANGE_RENDERER),
                            ("Refresh Ahead Ratio", cfg.refreshAheadRatio),
                            ("Synchronous Commit", cfg.syncCommit),
                            ("Synchronous Rollback", cfg.syncRollback),
                            ("Write Synchronization Mode", cfg.writeSynchronizationMode),
                            ("Swap Enabled", cfg.swapEnabled),
                            ("Invalidate", cfg.invalidate),
                            ("Start Size", cfg.startSize),
                            ("Cloner", cfg.cloner),
                            ("Batch Update", cfg.txBatchUpdate),
                            ("Transaction Manager Lookup", cfg.txManagerLookup),
                            ("Transaction Serializable", cfg.txSerializableEnabled),
                            ("Affinity", cfg.affinity),
                            ("Affinity Backups", cfg.affinityPartitionedBackups),
                            ("Affinity Partitions", cfg.affinityPartitions),
                            ("Affinity Default Replicas", cfg.affinityPartitionedDefaultReplicas),
                            ("Affinity Exclude Neighbors", cfg.affinityPartitionedExcludeNeighbors),
                            ("Affinity Mapper", cfg.affinityMapper),
                            ("Preload Mode", cfg.preloadMode),
                            ("Preload Batch Size", cfg.preloadBatchSize, MEMORY_RENDERER),
                            ("Preload Thread Pool Size", cfg.preloadPoolSize),
                            ("Preload Timeout", cfg.preloadTimeout, TIME_RANGE_RENDERER),
                            ("Preloading Delay", cfg.preloadPartitionedDelay, TIME_RANGE_RENDERER),
                            ("Time Between Preload Messages", cfg.preloadThrottle, TIME_RANGE_RENDERER),
                            ("Eviction Policy Enabled", cfg.evictionEnabled),
                            ("Eviction Policy", cfg.evictionPolicy),
                            ("Eviction Policy Max Cache Size", cfg.evictionPolicyMaxSize),
                            ("Eviction Policy Lirs Locks Count", cfg.evictionPolicyLirsLocksCount),
                            ("Eviction Policy Lirs Queue Size Ratio", cfg.evictionPolicyLirsQueueSizeRatio),
                            ("Eviction Filter", cfg.evictionFilter),
                            ("Eviction Key Buffer Size", cfg.evictionKeyBufferSize, MEMORY_RENDERER),
                            ("Eviction Synchronized", cfg.evictionSynchronized),
                            ("Eviction Near Synchronized", cfg.evictionNearSynchronized),
                            ("Eviction Overflow Ratio", cfg.evictionMaxOverflowRatio),
                            ("Synchronous Eviction Timeout", cfg.evictionSynchronizedTimeout, TIME_RANGE_RENDERER),
                            ("Synchronous Eviction Concurrency Level", cfg.evictionSynchronizedConcurrencyLevel),
                            ("Near Enabled", cfg.nearEnabled),
                            ("Near Only", cfg.nearOnly),
                            ("Near Cache Disabled On All Nodes", cfg.nearGlobalDisabled),
                            ("Partitioned Distribution Mode", cfg.partitionedDistributionMode),
                            ("Near Start Size", cfg.nearStartSize),
                            ("Near Eviction Policy", cfg.nearEvictionPolicy),
                            ("Near Eviction Enabled", cfg.nearEvictionEnabled),
                            ("Default Isolation", cfg.defaultTxIsolation),
                            ("Default Concurrency", cfg.defaultTxConcurrency),
                            ("Default Transaction Timeout", cfg.defaultTxTimeout, TIME_RANGE_RENDERER),
                            ("Default Lock Timeout", cfg.defaultLockTimeout, TIME_RANGE_RENDERER),
                            ("Default Query Timeout", cfg.queryDefaultTimeout, TIME_RANGE_RENDERER),
                            ("Query Indexing Enabled", cfg.queryIndexEnabled),
                            ("Query Iterators Number", cfg.queryMaximumIteratorCount),
                            ("Continuous Query Queue Size", cfg.queryContinuousQueueSize),
                            ("Indexing SPI Name", cfg.indexingSpiName),
                            ("DGC Frequency", cfg.dgcFrequency, TIME_RANGE_RENDERER),
                            ("DGC Remove Locks Flag", cfg.dgcRemoveLocks),
                            ("DGC Suspect Lock Timeout", cfg.dgcSuspectLockTimeout, TIME_RANGE_RENDERER),
                            ("Store Enabled", cfg.storeEnabled),
                            ("Store", cfg.store),
                            ("Store Values In Bytes", cfg.storeValueBytes),
                            ("Off-Heap Maximum Size", cfg.offHeapMaxMemory, OFF_HEAP_MEMORY_RENDERER),
                            ("Off-Heap Values Only", cfg.offHeapValuesOnly),
                            ("Write-Behind Enabled", cfg.writeBehindEnabled),
                            ("Write-Behind On Primary Nodes  Enabled", cfg.writeBehindPreferPrimary),
                            ("Write-Behind Flush Size", cfg.writeBehindFlushSize),
                            ("Write-Behind Frequency", cfg.writeBehindFlushFrequency, TIME_RANGE_RENDERER),
                            ("Write-Behind Flush Threads Count", cfg.writeBehindFlushThreadCount),
                            ("Write-Behind Batch Size", cfg.writeBehindBatchSize)
                        ).filter(p => {
                            // Rows whose value is null or None are dropped, and Some values are
                            // unwrapped in the map below. For example, ("Store", None) disappears,
                            // while ("Store", Some(s)) becomes ("Store", s, TEXT_RENDERER). The
                            // result is sorted by name, so row order never follows the listing
                            // above.
                            p.productElement(1) match {
                                case null => false
                                case o: Option[_] => o.isDefined
                                case _ => true
                            }}).
                            map(p => (p.productElement(0).asInstanceOf[String],
                                p.productElement(1) match { case o: Option[_] => o.get; case o => o },
                                if (p.productArity == 3) p.productElement(2).asInstanceOf[TableCellRenderer] else TEXT_RENDERER)).
                            sortBy(_._1)
                }

                // The table is told the data changed before the after-change event fires, so
                // listeners of that event see the new row count.
                eventQueue {
                    mdlData = data
                    notifyTableDataChanged()

                    fireAfterModelChanged()
                }
            },
            (x: Exception) => {
                // Reset to empty data on failure.
                eventQueue {
                    // Resetting to the placeholder row keeps row indices valid for the renderers,
                    // and the after-change event still fires to close the earlier before-change
                    // event.
                    mdlData = EMPTY_MODEL
                    notifyTableDataChanged()

                    fireAfterModelChanged()
                }
            }
        )
    }

    // Initial load data.
    selectConfig(nodes.head)

    /**
     * @return Model for coordinator combobox.
     */
    def comboModel: ComboBoxModel[UUID] = cmbModel

    /** Gets columns count. */
    @impl def getColumnCount(): Int = 2

    /** Gets rows count. */
    @impl def unfilteredRowCount: Int = mdlData.size

    /** Gets value for specified cell. */
    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        // The row is a model index, not a view index. The filtering base class maps view rows to
        // these indices.
        val data = mdlData(row)

        // Only columns 0 and 1 exist (getColumnCount is 2); any other index throws a MatchError.
        col match {
            case 0 => data._1
            case 1 => data._2
        }
    }

    /** Used to specify text to filter. */
    @impl protected[this] def textToFilter(row: Int): String = {
        // Filtering matches property names only, never values. NAME_RENDERER highlights the match
        // using subStringIndex and filterLen from the filter.
        mdlData(row)._1
    }

    /** Gets tool tip for specified cell. */
    @impl def getToolTipText(col: Int): String = {
        col match {
            // Both headers carry SORT_TOOLTIP, though isColumnSortable turns sorting off for the
            // value column.
            case 0 => "<html><b>Name</b>" + SORT_TOOLTIP
            case 1 => "<html><b>Value</b>" + SORT_TOOLTIP

        }
    }

    /**
     * Gets column name.
     * @param col Column index.
     * @return Column name.
    */
    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Name"
            case 1 => "Value"
        }
    }

    /**
     * Gets column preferred width.
     * @param col Column index.
     * @return Column preferred width.
     */
    override def columnWidth(col: Int): Int = {
        col match {
            // Preferred widths are in pixels: 200 for names and 250 for values.
            case 0 => 200
            case 1 => 250
        }
    }

    /**
     * A new delegating renderer is returned on each call. Swing asks it per cell with view rows,
     * and it converts them with actualRowAt. The value column can then use a different renderer in
     * each row, which a column-wide renderer cannot do.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer = new TableCellRenderer {
        @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean,
            hasFocus: Boolean, row: Int, col: Int): Component = {
            // The converted row is used only to pick the renderer. The original view row is passed
            // on to the chosen renderer, as JTable expects.
            cellRenderer(actualRowAt(row), col).getTableCellRendererComponent(tbl, data, isSel, hasFocus, row, col)
        }
    }

    /** Renderer for property name with filter highlighting. */
    private[this] val NAME_RENDERER = new VisorTextCellRenderer(
        margin = 2,
        filterIdx = (row: Int) => (subStringIndex(row)(0), filterLen)
    )

    /**
     * Gets cell renderer for specified cell.
     * @param row Row index.
     * @param col Column index.
     * @return Renderer for specified cell.
     */
    def cellRenderer(row: Int, col: Int): TableCellRenderer = {
        col match {
            case 0 => NAME_RENDERER
            // The value renderer is the third element of the row's tuple, which was TEXT_RENDERER
            // when no override was given. Here row must already be a model index.
            case 1 => mdlData(row)._3
        }
    }

    /** Defines whether column is sortable. */
    override def isColumnSortable(col: Int): Boolean = col != 1

    /** Defines whether column is draggable. */
    override def isColumnDraggable(col: Int): Boolean = false

    /**
     * @param actualRow Actual row in table model.
     * @return Selection key.
     */
    @impl def selectionKeyAt(actualRow: Int) = mdlData(actualRow)._1
}

/**
 * Cache configuration.
 */
object VisorCacheConfigurationTableModel {
    /** Renderer for simple text with node config property. */
    final private val TEXT_RENDERER = new VisorNodeConfigCellRenderer

    /** Renderer for milliseconds. */
    final private val TIME_RANGE_RENDERER = new VisorTimeRangeCellRenderer(
        alignment = SwingConstants.LEFT
    )

    /** Renderer for  memory. */
    final private val MEMORY_RENDERER = new VisorMemoryCellRenderer

    /** Renderer for off-heap memory. */
    final private val OFF_HEAP_MEMORY_RENDERER = new VisorMemoryCellRenderer(
        notAvailableTip = "Off-Heap Storage Disabled",
        unlimited = true
    )

    /** Empty data. */
    final private val EMPTY_MODEL: Seq[(String, Any, TableCellRenderer)] = Seq(("n/a", "n/a", TEXT_RENDERER))
}

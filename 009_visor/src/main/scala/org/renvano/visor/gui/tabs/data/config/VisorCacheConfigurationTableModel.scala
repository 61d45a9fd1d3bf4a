/*
 * Builds a two-column Name/Value Swing table model that shows one cache's configuration as
 * reported by a single chosen node. The candidate nodes are those the GUI model lists for the
 * cache, and a combo box model lets the user pick one. Each pick fetches that node's configuration
 * asynchronously, flattens the matching cache's settings into (name, value, renderer) rows sorted
 * by name, and swaps them in on the Swing event queue. Every reload is bracketed by before/after
 * model-change notifications, and each row carries its own value renderer so times and memory
 * sizes are formatted.
 */
package org.renvano.visor.gui.tabs.data.config

import org.renvano.grid.GridFuture
import org.renvano.grid.util.scala.impl
import org.renvano.scalar.scalar._
import org.renvano.visor.gui._

import java.awt._
import java.util._
import javax.swing._
import javax.swing.table._

import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.model._
import org.renvano.visor.gui.model.nodeconfig.VisorNodeConfig

/**
  * Cache configuration table model.
  */
class VisorCacheConfigurationTableModel(cache: String) extends VisorFilterableTableModel with VisorTableModelUpdateNotification  {
    import VisorCacheConfigurationTableModel._

    // The cache name must be non-null because every fetched configuration is matched against it by
    // equality.
    assert(cache != null)

    /** Highlights the matched part of the name. */
    private[this] val NAME_RENDERER = new VisorTextCellRenderer(2, highlight = (row: Int)=> {
        // Takes the first match position the filterable base reports for this row and pairs it
        // with the current filter length, giving the renderer the span of the name to highlight.
        val idxs = subStringIndex(row)(0)

        (idxs, filterLen)
    })

    /** Nodes that host the cache. */
    private val nodes = VisorGuiModel.cindy.cacheNodes(cache).keySet.toSeq

    /** Selection of the node whose configuration is shown. */
    private[this] val cmbModel = new AbstractListModel[UUID] with ComboBoxModel[UUID] {
        // Starts on the same node that the constructor loads, so the combo selection and the
        // displayed rows agree; with no hosting nodes, head throws during construction.
        private var curNode: UUID = nodes.head

        override def getSize = nodes.size

        override def getElementAt(idx: Int) = nodes(idx)

        // Any selection, including the one already current, triggers a full asynchronous reload of
        // the rows for that node.
        override def setSelectedItem(anItem: scala.Any) = {
            curNode = anItem.asInstanceOf[UUID]

            selectConfig(curNode)
        }

        @impl override def getSelectedItem(): UUID = {
            curNode
        }
    }

    /** Snapshot of config properties. */
    private[this] var mdlData: Seq[(String, Any, TableCellRenderer)] = EMPTY_MODEL

    // Initial load for the first node; until it completes the table shows the single placeholder
    // row.
    selectConfig(nodes.head)

    private[this] def selectConfig(node: UUID) {
        // The before notification fires on the calling thread, while the matching after
        // notification is always fired later on the event queue, in both branches below.
        fireBeforeModelChanged()

        VisorGuiModel.cindy.nodeConfigAsync(node) match {
            // No configuration is available for this node, so the table falls back to the
            // placeholder row; the update is still posted to the event queue to keep model changes
            // on one thread.
            case None    =>
                VisorGuiUtils.eventQueue {
                    mdlData = EMPTY_MODEL

                    fireTableDataChanged()
                    fireAfterModelChanged()
                }

            case Some(f) =>
                // The listener runs when the future completes, possibly off the Swing thread, so
                // the row snapshot is replaced only inside the event-queue block.
                f.listenAsync((t: GridFuture[VisorNodeConfig]) => {
                    VisorGuiUtils.eventQueue {
                        // Results for a node that is no longer selected are dropped.
                        if (node == cmbModel.getSelectedItem) mdlData =
                            // Uses the first cache configuration with the same name; if the node
                            // reports no such cache, the placeholder row is shown.
                            (try t.get.caches.find(c => c.name == cache) catch { case _: Exception => None }) match {
                                case None => EMPTY_MODEL
                                case Some(cfg) =>
                                    // Entries are pairs or triples: name, value and an optional
                                    // renderer; the mixed arities are resolved through
                                    // productElement and productArity below.
                                    Seq(
                                        ("Mode", cfg.mode),
                                        ("Atomic Sequence Reserve Size", cfg.atomicSequenceReserveSize),
                                        ("Time To Live", cfg.ttl, TIME_RANGE_RENDERER),
                                        ("Refresh Ahead Ratio", cfg.refreshAheadRatio),
                                        ("Synchronous Commit", cfg.syncCommit),
                                        ("Synchronous Rollback", cfg.syncRollback),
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
                                        ("Indexing SPI Name", cfg.indexingSpiName),

                                        ("DGC Frequency", cfg.dgcFrequency, TIME_RANGE_RENDERER),
                                        ("DGC Remove Locks Flag", cfg.dgcRemoveLocks),
                                        ("DGC Suspect Lock Timeout", cfg.dgcSuspectLockTimeout, TIME_RANGE_RENDERER),

                                        ("Store Enabled", cfg.storeEnabled),
                                        ("Store", cfg.store),
                                        ("Store Values In Bytes", cfg.storeValueBytes),
                                        ("Maximum Off-Heap Size", cfg.maxOffHeapMemory, OFF_HEAP_MEMORY_RENDERER),

                                        ("Write-Behind Enabled", cfg.writeBehindEnabled),
                                        ("Write-Behind On Primary Nodes  Enabled", cfg.writeBehindPreferPrimary),
                                        ("Write-Behind Flush Size", cfg.writeBehindFlushSize),
                                        ("Write-Behind Frequency", cfg.writeBehindFlushFrequency, TIME_RANGE_RENDERER),
                                        ("Write-Behind Flush Threads Count", cfg.writeBehindFlushThreadCount),
                                        ("Write-Behind Batch Size", cfg.writeBehindBatchSize)
                                    ).
                                    filter(v => {
                                        // Rows whose value is null or None are dropped, so
                                        // ("Store", None) disappears while ("Store", Some(s)) is
                                        // kept; the surviving rows are finally sorted
                                        // alphabetically by name.
                                        val v1 = v.productElement(1)

                                        v1 != null && (!v1.isInstanceOf[Option[_]] || v1.asInstanceOf[Option[_]].isDefined)
                                    }).
                                    map(v => {
                                        // Unwraps a defined Option so the renderer receives the
                                        // plain value; the filter above guarantees get cannot meet
                                        // None here.
                                        val v1 = v.productElement(1) match {
                                            case o: Option[_] => o.get
                                            case _ => v.productElement(1)
                                        }

                                        // Rows without an explicit renderer are shown as text.
                                        val r: TableCellRenderer =
                                            // A triple supplies its own renderer, for example
                                            // TIME_RANGE_RENDERER for "Time To Live"; a pair falls
                                            // back to the text renderer.
                                            if (v.productArity == 3) v.productElement(2).asInstanceOf[TableCellRenderer]
                                            else TEXT_RENDERER

                                        (v.productElement(0).asInstanceOf[String], v1, r)
                                    }).sortBy(_._1)
                            }

                        // Data changed is signalled before the after-change notification, so
                        // listeners of the latter see the new rows.
                        fireTableDataChanged()
                        fireAfterModelChanged()
                    }
                })
        }
    }

    /**
     * Combo box model that drives node selection; setting its selected item reloads this table.
     */
    def comboModel: ComboBoxModel[UUID] = {
        cmbModel
    }

    /**
      * Get columns count.
      */
    @impl def getColumnCount() = 2

    /**
      * Check column draggable.
      */
    @impl def isColumnDraggable(idx: Int) = true

    /**
      * Check column sortable.
      */
    @impl def isColumnSortable(col: Int) = true

    /**
     * Size of the full snapshot; the filterable base derives the visible rows from it.
     */
    @impl def unfilteredRowCount = mdlData.size

    /**
     * Row is a model index into the current snapshot; any column other than 0 or 1 raises a
     * MatchError.
     */
    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        val data = mdlData(row)

        col match {
            case 0 => data._1
            case 1 => data._2
        }
    }

    /**
      * @param row Row index.
      */
    @impl protected[this] def textToFilter(row: Int): String = mdlData(row)._1

    /**
     * Nothing to unregister, since this model attaches no listeners of its own.
     */
    @impl def removeListeners() {
        // No-op.
    }

    /**
      * Get column tool tip text.
      */
    @impl def getToolTipText(col: Int): String = {
        col match {
            // HTML tool tip combining the column title with the shared sorting hint.
            case 0 => "<html><b>Name</b>" + SORT_TOOLTIP
            case 1 => "<html><b>Value</b>" + SORT_TOOLTIP
        }
    }

    /**
      * Get column name.
      */
    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Name"
            case 1 => "Value"
        }
    }

    /**
      *
      * @param col Column index.
      * @return Cell renderer for this column.
      */
    @impl def cellRenderer(col: Int): TableCellRenderer = new TableCellRenderer {
        // Delegates to the per-row renderer, so the name column highlights matches and the value
        // column uses the renderer chosen for that setting.
        @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean, row: Int, col: Int): Component =
            // The table supplies a view row, which actualRowAt maps to the model row so the right
            // renderer is found after sorting or filtering.
            cellRenderer(actualRowAt(row), col).
                getTableCellRendererComponent(tbl, data, isSel, hasFocus, row, col)
    }

    /**
     * Column 0 always uses the highlighting name renderer; column 1 uses the renderer stored with
     * the row in the snapshot.
     */
    def cellRenderer(row: Int, col: Int): TableCellRenderer = {
        col match {
            case 0 => NAME_RENDERER
            case 1 => mdlData(row)._3
        }
    }
}

/**
  * Singleton companion object.
  */
object VisorCacheConfigurationTableModel {
    /**
     * Renderer instances are shared by every model of this class rather than created per row.
     */
    private final val TEXT_RENDERER = new VisorNodeConfigCellRenderer()
    private final val TIME_RANGE_RENDERER = new VisorTimeRangeCellRenderer(align = 2)
    private final val MEMORY_RENDERER = new VisorMemoryCellRenderer
    /**
     * Off-heap size renderer that treats the value as possibly unlimited and gives a tool tip when
     * off-heap storage is not available.
     */
    private final val OFF_HEAP_MEMORY_RENDERER = new VisorMemoryCellRenderer(notAvailableTip =
        "Off-Heap Storage Disabled", unlimited = true)

    /**
     * Single placeholder row shown before the first load completes, when a node has no
     * configuration, or when the cache is not found on it.
     */
    private final val EMPTY_MODEL = Seq[(String, Any, TableCellRenderer)](("n/a", "n/a", TEXT_RENDERER))
}

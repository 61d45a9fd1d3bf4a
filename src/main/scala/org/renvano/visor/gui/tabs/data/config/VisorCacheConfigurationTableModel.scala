package org.renvano.visor.gui.tabs.data.config

import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.model._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui._

import javax.swing.table._
import java.util.UUID
import java.awt
import javax.swing.{ComboBoxModel, AbstractListModel, JTable}

/**
 * Cache configuration table model.
 */
class VisorCacheConfigurationTableModel(cache: String) extends VisorFilterableTableModel with VisorTableModelUpdateNotification {
    assert(cache != null)

    /** Reference to cache nodes. */
    private val nodes = VisorGuiModel.cindy.cacheNodeIds(cache).sortBy(_.toString)

    /** Reference to combo box model with node IDs. */
    private[this] val cmbMdl = new AbstractListModel[UUID] with ComboBoxModel[UUID] {
        /** Current cache node. */
        private var curNode = nodes.head

        @impl def getSize: Int = nodes.size

        @impl def getElementAt(idx: Int): UUID = nodes(idx)

        @impl def setSelectedItem(anItem: scala.Any) {
            curNode = anItem.asInstanceOf[UUID]

            selectConfig(curNode)
        }

        @impl def getSelectedItem(): UUID = curNode
    }

    /** Model data. */
    private[this] var mdlData = VisorCacheConfigurationTableModel.EMPTY_MDL

    selectConfig(nodes.head)

    /**
     * @param node New node ID to select.
     */
    private[this] def selectConfig(node: UUID) {
        fireBeforeModelChanged()

        VisorGuiModel.cindy.nodeConfigAsync(node).listen(cfg => {
            val data = cfg.caches.find(_.name == cache) match {
                case None => VisorCacheConfigurationTableModel.EMPTY_MDL
                case Some(cfg) =>
                    import VisorCacheConfigurationTableModel._

                    Seq(
                        ("Cache Mode", cfg.mode),
                        ("Atomicity Mode", cfg.atomicityMode),
                        ("Atomic Sequence Reserve Size", cfg.atomicSequenceReserveSize),
                        ("Time To Live", cfg.ttl, TIME_RANGE_RENDERER),
                        ("Refresh Ahead Ratio", cfg.refreshAheadRatio),
                        ("Write Synchronization Mode", cfg.writeSynchronizationMode),

                        ("Swap Enabled", cfg.swapEnabled),
                        ("Invalidate", cfg.invalidate),
                        ("Start Size", cfg.startSize),
                        ("Cloner", cfg.cloner),
                        ("Batch Update", cfg.txBatchUpdate),

                        // Transactions.
                        ("Transaction Manager Lookup", cfg.txManagerLookup),
                        ("Transaction Serializable", cfg.txSerializableEnabled),

                        // Affinity.
                        ("Affinity", cfg.affinity),
                        ("Affinity Backups", cfg.affinityPartitionedBackups),
                        ("Affinity Partitions", cfg.affinityPartitions),
                        ("Affinity Default Replicas", cfg.affinityPartitionedDefaultReplicas),
                        ("Affinity Exclude Neighbors", cfg.affinityPartitionedExcludeNeighbors),
                        ("Affinity Mapper", cfg.affinityMapper),

                        // Preloading.
                        ("Preload Mode", cfg.preloadMode),
                        ("Preload Batch Size", cfg.preloadBatchSize, MEMORY_RENDERER),
                        ("Preload Thread Pool Size", cfg.preloadPoolSize),
                        ("Preload Timeout", cfg.preloadTimeout, TIME_RANGE_RENDERER),
                        ("Preloading Delay", cfg.preloadPartitionedDelay, TIME_RANGE_RENDERER),
                        ("Time Between Preload Messages", cfg.preloadThrottle, TIME_RANGE_RENDERER),

                        // Eviction.
                        ("Eviction Policy Enabled", cfg.evictionEnabled),
                        ("Eviction Policy", cfg.evictionPolicy),
                        ("Eviction Policy Max Cache Size", cfg.evictionPolicyMaxSize),
                        ("Eviction Filter", cfg.evictionFilter),
                        ("Eviction Key Buffer Size", cfg.evictionKeyBufferSize, MEMORY_RENDERER),
                        ("Eviction Synchronized", cfg.evictionSynchronized),
                        ("Eviction Near Synchronized", cfg.evictionNearSynchronized),
                        ("Eviction Overflow Ratio", cfg.evictionMaxOverflowRatio),
                        ("Synchronous Eviction Timeout", cfg.evictionSynchronizedTimeout, TIME_RANGE_RENDERER),
                        ("Synchronous Eviction Concurrency Level", cfg.evictionSynchronizedConcurrencyLevel),

                        // Near cache.
                        ("Distribution Mode", cfg.distributionMode),
                        ("Near Start Size", cfg.nearStartSize),
                        ("Near Eviction Policy", cfg.nearEvictionPolicy),
                        ("Near Eviction Enabled", cfg.nearEvictionEnabled),

                        // Defaults.
                        ("Default Isolation", cfg.defaultTxIsolation),
                        ("Default Concurrency", cfg.defaultTxConcurrency),
                        ("Default Transaction Timeout", cfg.defaultTxTimeout, TIME_RANGE_RENDERER),
                        ("Default Lock Timeout", cfg.defaultLockTimeout, TIME_RANGE_RENDERER),

                        // Queries.
                        ("Default Query Timeout", cfg.queryDefaultTimeout, TIME_RANGE_RENDERER),
                        ("Query Indexing Enabled", cfg.queryIndexEnabled),
                        ("Query Iterators Number", cfg.queryMaximumIteratorCount),
                        ("Indexing SPI Name", cfg.indexingSpiName),

                        // DGC.
                        ("DGC Frequency", cfg.dgcFrequency, TIME_RANGE_RENDERER),
                        ("DGC Remove Locks Flag", cfg.dgcRemoveLocks),
                        ("DGC Suspect Lock Timeout", cfg.dgcSuspectLockTimeout, TIME_RANGE_RENDERER),

                        // Store.
                        ("Store Enabled", cfg.storeEnabled),
                        ("Store", cfg.store),
                        ("Store Values In Bytes", cfg.storeValueBytes),

                        ("Off-Heap Maximum Size", cfg.offHeapMaxMemory, OFF_HEAP_MEMORY_RENDERER),

                        // Write-Behind Update
                        ("Write-Behind Enabled", cfg.writeBehindEnabled),
                        ("Write-Behind Flush Size", cfg.writeBehindFlushSize),
                        ("Write-Behind Frequency", cfg.writeBehindFlushFrequency, TIME_RANGE_RENDERER),
                        ("Write-Behind Flush Threads Count", cfg.writeBehindFlushThreadCount),
                        ("Write-Behind Batch Size", cfg.writeBehindBatchSize)
                    ).
                    filter(p => p.productElement(1) match {
                        case null => false
                        case n: Option[AnyRef] => n.isDefined
                        case _ => true
                    }).
                    map(p => new VisorCacheConfigurationRow(
                        p.productElement(0).asInstanceOf[String],
                        p.productElement(1) match {
                            case n: Option[AnyRef] => n.get
                            case n => n
                        },
                        if (p.productArity == 3) p.productElement(2).asInstanceOf[TableCellRenderer] else TEXT_RENDERER)
                    ).sortBy(_.name)
            }

            VisorGuiUtils.eventQueue {
                if (node == cmbMdl.getSelectedItem) mdlData = data

                notifyTableDataChanged()
                fireAfterModelChanged()
            }
        }, e => {
            VisorGuiUtils.eventQueue {
                if (node == cmbMdl.getSelectedItem) mdlData = VisorCacheConfigurationTableModel.EMPTY_MDL

                notifyTableDataChanged()
                fireAfterModelChanged()
            }
        })
    }

    def comboModel: ComboBoxModel[UUID] = cmbMdl

    @impl def getColumnCount(): Int = 2

    @impl def unfilteredRowCount: Int = mdlData.size

    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        val data = mdlData(row)

        col match {
            case 0 => data.name
            case 1 => data.value
        }
    }

    @impl
    protected[this] def textToFilter(row: Int) = mdlData(row).name

    @impl def getToolTipText(col: Int) = {
        col match {
            case 0 =>
                VisorGuiUtils.xmlElementToString(
                    <html>
                        <b>Name</b>{SORT_TOOLTIP_HTML}
                    </html>
                )

            case 1 =>
                VisorGuiUtils.xmlElementToString(
                    <html>
                        <b>Value</b>
                    </html>
                )
        }
    }

    /**
     * Gets column name.
     *
     * @param col Column index in model.
     * @return Column name.
     */
    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Name"
            case 1 => "Value"
        }
    }

    /**
     * Gets column width.
     *
     * @param col Column index in model.
     * @return Column width in pixels.
     */
    override def columnWidth(col: Int): Int = {
        col match {
            case 0 => 200
            case 1 => 250
        }
    }

    /**
     * Gets cell renderer for given table cell.
     *
     * @param col Column index in model.
     * @return `TableCellRenderer` instance.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer = {
        new TableCellRenderer {
            @impl def getTableCellRendererComponent(
                tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean, row: Int, col: Int): awt.Component = {
                cellRenderer(actualRowAt(row), col).getTableCellRendererComponent(tbl, data, isSel, hasFocus, row, col)
            }
        }
    }

    /**
     * Gets cell renderer for given table cell.
     *
     * @param row Row index in model.
     * @param col Column index in model.
     * @return `TableCellRenderer` instance.
     */
    def cellRenderer(row: Int, col: Int): TableCellRenderer = {
        col match {
            case 0 => NAME_RENDERER
            case 1 => mdlData(row).renderer
        }
    }

    override def isColumnSortable(col: Int): Boolean = col != 1

    override def isColumnDraggable(col: Int): Boolean = false

    /**
     * Returns a unique key associated with the row with given index.
     * 
     * @param actualRow Index of row in particular data model.
     */
    @impl def selectionKeyAt(actualRow: Int) = mdlData(actualRow).name

    /** Cell renderer. */
    private[this] val NAME_RENDERER = new VisorTextCellRenderer(2, highlight = row => (subStringIndex(row)(0), filterLen))
}

/**
 * Configuration table model.
 */
object VisorCacheConfigurationTableModel {
    /** Attributes renderer singleton. */
    private final val TEXT_RENDERER = new VisorNodeConfigCellRenderer()

    /** Time range renderer singleton. */
    private final val TIME_RANGE_RENDERER = new VisorTimeRangeCellRenderer()

    /** Memory renderer singleton. */
    private final val MEMORY_RENDERER = new VisorMemoryCellRenderer()

    /** Renderer for off-heap memory. */
    private final val OFF_HEAP_MEMORY_RENDERER = new VisorMemoryCellRenderer()

    /** Empty model data. */
    private final val EMPTY_MDL = Seq(new VisorCacheConfigurationRow("n/a", "n/a", TEXT_RENDERER))
}

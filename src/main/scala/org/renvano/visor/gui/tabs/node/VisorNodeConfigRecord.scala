package org.renvano.visor.gui.tabs.node

import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.model.data.VisorNodeCacheConfig
import org.renvano.visor.gui.VisorGuiUtils._

import javax.swing.table.TableCellRenderer

/**
 * Node configuration record.
 */
class VisorNodeConfigRecord(
    val name: String,
    val value: Any,
    val renderer: TableCellRenderer) {
    override def equals(obj: scala.Any) = {
        obj.isInstanceOf[VisorNodeConfigRecord] &&
            obj.asInstanceOf[VisorNodeConfigRecord].name == name &&
            obj.asInstanceOf[VisorNodeConfigRecord].value == value
    }

    override def hashCode() = 41 * (if (name != null) name.hashCode else 0) + (if (value != null) value.hashCode else 0)
}

/**
 * Node configuration record companion object.
 */
object VisorNodeConfigRecord {
    private val TEXT_RENDERER = new VisorNodeConfigCellRenderer()

    // Tooltip prefix is an XML element turned into a string by an implicit from VisorGuiUtils.
    private val TIME_RANGE_RENDERER = new VisorTimeRangeCellRenderer(<span><b>Value</b> {"\u27af"} </span>, 2)

    private val MEMORY_RENDERER = new VisorMemoryCellRenderer()

    private val OFF_HEAP_MEMORY_RENDERER = new VisorMemoryCellRenderer()

    /**
     * Creates node configuration record with given parameters.
     */
    def apply(name: String, value: Any, renderer: TableCellRenderer = TEXT_RENDERER): VisorNodeConfigRecord =
        new VisorNodeConfigRecord(name, value, renderer)

    /**
     * Creates sequence of node configuration records to display in configuration panel.
     *
     * @param cfg Node cache configuration.
     * @return Sequence of node configuration records.
     */
    def apply(cfg: VisorNodeCacheConfig): Seq[VisorNodeConfigRecord] = Seq(
        apply("Mode", cfg.mode),
        apply("Atomicity Mode", cfg.atomicityMode),
        apply("Atomic Sequence Reserve Size", cfg.atomicSequenceReserveSize),
        apply("Atomic Write Ordering Mode", cfg.atomicWriteOrderMode),
        apply("Time To Live", cfg.ttl, TIME_RANGE_RENDERER),
        apply("Time To Live Eager Flag", cfg.eagerTtl),
        apply("Refresh Ahead Ratio", cfg.refreshAheadRatio),
        apply("Write Synchronization Mode", cfg.writeSynchronizationMode),
        apply("Swap Enabled", cfg.swapEnabled),
        apply("Invalidate", cfg.invalidate),
        apply("Start Size", cfg.startSize),
        apply("Cloner", cfg.cloner),
        apply("Batch Update", cfg.txBatchUpdate),
        apply("Transaction Manager Lookup", cfg.txManagerLookup),
        apply("Transaction Serializable", cfg.txSerializableEnabled),
        apply("Affinity", cfg.affinity),
        apply("Affinity Backups", cfg.affinityPartitionedBackups),
        apply("Affinity Partitions", cfg.affinityPartitions),
        apply("Affinity Default Replicas", cfg.affinityPartitionedDefaultReplicas),
        apply("Affinity Exclude Neighbors", cfg.affinityPartitionedExcludeNeighbors),
        apply("Affinity Mapper", cfg.affinityMapper),
        apply("Preload Mode", cfg.preloadMode),
        apply("Preload Batch Size", cfg.preloadBatchSize, MEMORY_RENDERER),
        apply("Preload Thread Pool size", cfg.preloadPoolSize),
        apply("Preload Timeout", cfg.preloadTimeout, TIME_RANGE_RENDERER),
        apply("Preloading Delay", cfg.preloadPartitionedDelay, TIME_RANGE_RENDERER),
        apply("Time Between Preload Messages", cfg.preloadThrottle, TIME_RANGE_RENDERER),
        apply("Eviction Policy Enabled", cfg.evictionEnabled),
        apply("Eviction Policy", cfg.evictionPolicy),
        apply("Eviction Policy Max Size", cfg.evictionPolicyMaxSize),
        apply("Eviction Filter", cfg.evictionFilter),
        apply("Eviction Key Buffer Size", cfg.evictionKeyBufferSize, MEMORY_RENDERER),
        apply("Eviction Synchronized", cfg.evictionSynchronized),
        apply("Eviction Overflow Ratio", cfg.evictionMaxOverflowRatio),
        apply("Synchronous Eviction Timeout", cfg.evictionSynchronizedTimeout, TIME_RANGE_RENDERER),
        apply("Synchronous Eviction Concurrency Level", cfg.evictionSynchronizedConcurrencyLevel),
        apply("Distribution Mode", cfg.distributionMode),
        apply("Near Start Size", cfg.nearStartSize),
        apply("Near Eviction Policy", cfg.nearEvictionPolicy),
        apply("Near Eviction Enabled", cfg.nearEvictionEnabled),
        apply("Near Eviction Synchronized", cfg.evictionNearSynchronized),
        apply("Default Isolation", cfg.defaultTxIsolation),
        apply("Default Concurrency", cfg.defaultTxConcurrency),
        apply("Default Transaction Timeout", cfg.defaultTxTimeout, TIME_RANGE_RENDERER),
        apply("Default Lock Timeout", cfg.defaultLockTimeout, TIME_RANGE_RENDERER),
        apply("Default Query Timeout", cfg.queryDefaultTimeout, TIME_RANGE_RENDERER),
        apply("Query Indexing Enabled", cfg.queryIndexEnabled),
        apply("Query Iterators Number", cfg.queryMaximumIteratorCount),
        apply("Indexing SPI Name", cfg.indexingSpiName),
        apply("DGC Frequency", cfg.dgcFrequency, TIME_RANGE_RENDERER),
        apply("DGC Remove Locks Flag", cfg.dgcRemoveLocks),
        apply("DGC Suspect Lock Timeout", cfg.dgcSuspectLockTimeout, TIME_RANGE_RENDERER),
        apply("Store Enabled", cfg.storeEnabled),
        apply("Store", cfg.store),
        apply("Store Values In Bytes", cfg.storeValueBytes),
        apply("Off-Heap Size", cfg.offHeapMaxMemory, OFF_HEAP_MEMORY_RENDERER),
        apply("Write-Behind Enabled", cfg.writeBehindEnabled),
        apply("Write-Behind Flush Size", cfg.writeBehindFlushSize),
        apply("Write-Behind Frequency", cfg.writeBehindFlushFrequency, TIME_RANGE_RENDERER),
        apply("Write-Behind Flush Threads Count", cfg.writeBehindFlushThreadCount),
        apply("Write-Behind Batch Size", cfg.writeBehindBatchSize),
        apply("Pessimistic Tx Log Size", cfg.pessimisticTxLogSize),
        apply("Pessimistic Tx Log Linger", cfg.pessimisticTxLogLinger),
        apply("Concurrent Asynchronous Operations Number", cfg.maxConcurrentAsyncOps),
        apply("Memory Mode", cfg.memoryMode)
    ).sortBy(_.name.toLowerCase)
}

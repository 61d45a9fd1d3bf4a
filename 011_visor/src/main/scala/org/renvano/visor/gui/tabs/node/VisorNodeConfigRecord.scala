package org.renvano.visor.gui.tabs.node

import javax.swing.table.TableCellRenderer
import org.renvano.grid.kernal.visor.cmd.dto.cache.VisorCacheConfig
import org.renvano.visor.gui.common.renderers.{VisorMemoryCellRenderer, VisorNodeConfigCellRenderer, VisorTimeRangeCellRenderer}

/**
 * Key + Value in advanced configuration table for node.
 */
class VisorNodeConfigRecord(
    val name: String,
    val value: Any,
    val renderer: TableCellRenderer) {
    /**
     * @param obj Other object.
     * @return `True` if object is equals to this record.
     */
    override def equals(obj: scala.Any): Boolean = obj match {
        case r: VisorNodeConfigRecord =>
            name == r.name &&
            value == r.value
        case _ => false
    }

    /**
     * @return Hash code of this record.
     */
    override def hashCode(): Int =
        41 * (if (name != null) name.hashCode else 0) + (if (value != null) value.hashCode else 0)
}

object VisorNodeConfigRecord {
    private final val TEXT_RENDERER = new VisorNodeConfigCellRenderer

    private final val TIME_RANGE_RENDERER = new VisorTimeRangeCellRenderer(<html><b>Value</b> => %s</html>, 2)

    private final val MEMORY_RENDERER = new VisorMemoryCellRenderer

    /** Memory renderer that shows a text instead of zero size. */
    private final val OFF_HEAP_MEMORY_RENDERER =
        new VisorMemoryCellRenderer(zeroText = "Off-Heap Storage Disabled", useZeroText = true)

    /**
     * Create record.
     *
     * @param name Record name.
     * @param value Record value.
     * @param renderer Record renderer
     */
    def apply(name: String, value: Any, renderer: TableCellRenderer = TEXT_RENDERER) =
        new VisorNodeConfigRecord(name, value, renderer)

    /**
     * Create sequence of records for node table from node cache config DTO.
     *
     * @param cfg Node cache configuration DTO.
     * @return Sequence of records for node config table.
     */
    def apply(cfg: VisorCacheConfig): Seq[VisorNodeConfigRecord] = {
        Seq(
            apply("Mode", cfg.mode),
            apply("Atomicity Mode", cfg.atomicityMode),
            apply("Atomic Sequence Reserve Size", cfg.atomicSequenceReserveSize),
            apply("Atomic Write Ordering Mode", cfg.atomicWriteOrderMode),
            apply("Time To Live", cfg.defaultConfig.timeToLive, TIME_RANGE_RENDERER),
            apply("Time To Live Eager Flag", cfg.eagerTtl),
            apply("Refresh Ahead Ratio", cfg.refreshAheadRatio),
            apply("Write Synchronization Mode", cfg.writeSynchronizationMode),
            apply("Swap Enabled", cfg.swapEnabled),
            apply("Invalidate", cfg.invalidate),
            apply("Start Size", cfg.startSize),
            apply("Cloner", cfg.cloner),
            apply("Batch Update", cfg.batchUpdateOnCommit),
            apply("Transaction Manager Lookup", cfg.transactionManagerLookupClassName),
            apply("Transaction Serializable", cfg.txSerializableEnabled),
            apply("Affinity Function", cfg.affinityConfig.function),
            apply("Affinity Backups", cfg.affinityConfig.partitionedBackups),
            apply("Affinity Partitions", cfg.affinityConfig.partitions),
            apply("Affinity Default Replicas", cfg.affinityConfig.defaultReplicas),
            apply("Affinity Exclude Neighbors", cfg.affinityConfig.excludeNeighbors),
            apply("Affinity Mapper", cfg.affinityConfig.mapper),
            apply("Preload Mode", cfg.preloadConfig.mode),
            apply("Preload Batch Size", cfg.preloadConfig.batchSize, MEMORY_RENDERER),
            apply("Preload Thread Pool size", cfg.preloadConfig.threadPoolSize),
            apply("Preload Timeout", cfg.preloadConfig.timeout, TIME_RANGE_RENDERER),
            apply("Preloading Delay", cfg.preloadConfig.partitionedDelay, TIME_RANGE_RENDERER),
            apply("Time Between Preload Messages", cfg.preloadConfig.throttle, TIME_RANGE_RENDERER),
            apply("Eviction Policy Enabled", cfg.evictConfig.policy != null),
            apply("Eviction Policy", cfg.evictConfig.policy),
            apply("Eviction Policy Max Size", cfg.evictConfig.policyMaxSize ),
            apply("Eviction Filter", cfg.evictConfig.filter),
            apply("Eviction Key Buffer Size", cfg.evictConfig.synchronizedKeyBufferSize, MEMORY_RENDERER),
            apply("Eviction Synchronized", cfg.evictConfig.evictSynchronized),
            apply("Eviction Overflow Ratio", cfg.evictConfig.maxOverflowRatio),
            apply("Synchronous Eviction Timeout", cfg.evictConfig.synchronizedTimeout, TIME_RANGE_RENDERER),
            apply("Synchronous Eviction Concurrency Level", cfg.evictConfig.synchronizedConcurrencyLevel),
            apply("Distribution Mode", cfg.distributionMode),
            apply("Near Start Size", cfg.nearConfig.nearStartSize),
            apply("Near Eviction Policy", cfg.nearConfig.nearEvictPolicy),
            apply("Near Eviction Enabled", cfg.nearConfig.nearEnabled),
            apply("Near Eviction Synchronized", cfg.evictConfig.nearSynchronized),
            apply("Default Isolation", cfg.defaultConfig.txIsolation),
            apply("Default Concurrency", cfg.defaultConfig.txConcurrency),
            apply("Default Transaction Timeout", cfg.defaultConfig.txTimeout, TIME_RANGE_RENDERER),
            apply("Default Lock Timeout", cfg.defaultConfig.txLockTimeout, TIME_RANGE_RENDERER),
            apply("Default Query Timeout", cfg.defaultConfig.queryTimeout, TIME_RANGE_RENDERER),
            apply("Query Indexing Enabled", cfg.queryIndexEnabled),
            apply("Query Iterators Number", cfg.maxQueryIteratorCount),
            apply("Indexing SPI Name", cfg.indexingSpiName),
            apply("Cache Interceptor", cfg.interceptor),
            apply("DGC Frequency", cfg.dgcConfig.frequency, TIME_RANGE_RENDERER),
            apply("DGC Remove Locks Flag", cfg.dgcConfig.removedLocks),
            apply("DGC Suspect Lock Timeout", cfg.dgcConfig.suspectLockTimeout, TIME_RANGE_RENDERER),
            apply("Store Enabled", cfg.storeConfig.enabled),
            apply("Store", cfg.storeConfig.store),
            apply("Store Values In Bytes", cfg.storeConfig.valueBytes),
            apply("Off-Heap Size", cfg.offsetHeapMaxMemory, OFF_HEAP_MEMORY_RENDERER),
            apply("Write-Behind Enabled", cfg.writeBehind.enabled),
            apply("Write-Behind Flush Size", cfg.writeBehind.flushSize),
            apply("Write-Behind Frequency", cfg.writeBehind.flushFrequency, TIME_RANGE_RENDERER),
            apply("Write-Behind Flush Threads Count", cfg.writeBehind.flushThreadCount),
            apply("Write-Behind Batch Size", cfg.writeBehind.batchSize),
            apply("Pessimistic Tx Log Size", cfg.pessimisticTxLoggerSize),
            apply("Pessimistic Tx Log Linger", cfg.pessimisticTxLoggerLinger),
            apply("Concurrent Asynchronous Operations Number", cfg.maxConcurrentAsyncOperations),
            apply("Memory Mode", cfg.memoryMode)
        ).sortBy(_.name.toLowerCase)
    }
}

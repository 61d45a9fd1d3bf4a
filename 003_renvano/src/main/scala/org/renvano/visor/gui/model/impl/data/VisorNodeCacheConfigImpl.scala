/*
 * Captures a node's cache configuration as flat, read-only fields for the Visor GUI, reading every
 * value from the given GridCacheConfiguration once, during construction. Enum settings become
 * strings, object-valued settings go through compactObject or safeVal with DFLT as the second
 * argument, and numbers and flags are copied as read. Settings that only some affinity or eviction
 * implementations expose are gathered by type matches into Option fields that stay None when they
 * do not apply. The source configuration is transient, so it is left out when an instance is
 * serialized and the extracted fields carry the data.
 */
package org.renvano.visor.gui.model.impl.data

import org.renvano.visor.gui.model.data.VisorNodeCacheConfig
import org.renvano.grid.cache._
import org.renvano.visor.utils.VisorConverter._
import org.renvano.grid.cache.affinity.partitioned.GridCachePartitionedAffinity
import org.renvano.grid.cache.eviction.lirs.GridCacheLirsEvictionPolicy
import org.renvano.grid.cache.eviction.lru.GridCacheLruEvictionPolicy
import org.renvano.grid.cache.eviction.fifo.GridCacheFifoEvictionPolicy
import org.renvano.grid.cache.eviction.random.GridCacheRandomEvictionPolicy
import org.renvano.grid.cache.eviction.always.GridCacheAlwaysEvictionPolicy

/**
 * Data transfer object for node cache configuration properties.
 */
case class VisorNodeCacheConfigImpl(@transient c: GridCacheConfiguration) extends VisorNodeCacheConfig {
    // Every field below dereferences c while the object is built, so a null configuration must
    // fail here, before any field is read.
    assert(c != null)

    /** Default value placeholder. */
    private val DFLT: String = null

    /**
     * An unnamed cache (getName returns null) is shown as "<default>" rather than as null.
     */
    val name = if (c.getName == null) "<default>" else c.getName
    val mode = c.getCacheMode.toString
    val atomicityMode = c.getAtomicityMode.toString
    val atomicSequenceReserveSize = c.getAtomicSequenceReserveSize
    val ttl = c.getDefaultTimeToLive
    val refreshAheadRatio = c.getRefreshAheadRatio
    val syncCommit = c.isSynchronousCommit
    val syncRollback = c.isSynchronousRollback
    val writeSynchronizationMode = c.getWriteSynchronizationMode.toString
    val swapEnabled = c.isSwapEnabled
    val invalidate = c.isInvalidate
    val startSize = c.getStartSize
    val cloner = compactObject(c.getCloner, DFLT)
    val txBatchUpdate = c.isBatchUpdateOnCommit
    val txManagerLookup = compactObject(c.getTransactionManagerLookup, DFLT)
    val txSerializableEnabled = c.isTxSerializableEnabled
    val affinity = compactObject(c.getAffinity, DFLT)

    /** Wraps a value into an option, `None` for `null`. */
    private def valueOption[Z](z: Z): Option[Z] = Option(z)

    /**
     * These start as None and are filled by the match below; the match must stay after these
     * declarations, because Scala runs the body in textual order and a later initializer would
     * reset them to None.
     */
    var affinityPartitions: Option[Int] = None
    var affinityPartitionedDefaultReplicas: Option[Int] = None
    var affinityPartitionedExcludeNeighbors: Option[Boolean] = None
    var affinityPartitionedBackups: Option[Int] = None

    // A null affinity leaves all four fields None; any other affinity supplies the partition
    // count.
    c.getAffinity match {
        case null => // No-op.

        case affinityValue =>
            // Option of a primitive Int is never None, so a non-null affinity always gives Some,
            // for example Some(1024) for 1024 partitions.
            affinityPartitions = valueOption(affinityValue.partitions)

            affinityValue match {
                // Replicas, neighbor exclusion and backups are read only from the partitioned
                // affinity; with another affinity type these three stay None.
                case partAff: GridCachePartitionedAffinity =>
                    affinityPartitionedDefaultReplicas = valueOption(partAff.getDefaultReplicas)
                    affinityPartitionedExcludeNeighbors = valueOption(partAff.isExcludeNeighbors)
                    affinityPartitionedBackups = valueOption(partAff.getKeyBackups)

                case _ => // No-op.
            }
    }

    val affinityMapper = compactObject(c.getAffinityMapper, DFLT)

    val preloadMode = c.getPreloadMode.toString
    val preloadBatchSize = c.getPreloadBatchSize
    val preloadPoolSize = c.getPreloadThreadPoolSize
    val preloadTimeout = c.getPreloadTimeout
    val preloadPartitionedDelay = c.getPreloadPartitionedDelay
    val preloadThrottle = c.getPreloadThrottle

    /**
     * Eviction counts as enabled exactly when a policy object is configured.
     */
    val evictionEnabled = c.getEvictionPolicy != null
    val evictionPolicy = compactObject(c.getEvictionPolicy, DFLT)

    var evictionPolicyMaxSize: Option[Int] = None
    var evictionPolicyLirsLocksCount: Option[Int] = None
    var evictionPolicyLirsQueueSizeRatio: Option[Double] = None

    // A null policy matches no type pattern and falls through to the final case, so every eviction
    // Option stays None.
    c.getEvictionPolicy match {
        case _: GridCacheAlwaysEvictionPolicy =>
            // The always-evict policy is reported as a maximum size of zero, for example Some(0).
            evictionPolicyMaxSize = valueOption(0)

        case lruEvictPolicy: GridCacheLruEvictionPolicy =>
            evictionPolicyMaxSize = valueOption(lruEvictPolicy.getMaxSize)

        case randomEvictPolicy: GridCacheRandomEvictionPolicy =>
            evictionPolicyMaxSize = valueOption(randomEvictPolicy.getMaxSize)

        case fifoEvictPolicy: GridCacheFifoEvictionPolicy =>
            evictionPolicyMaxSize = valueOption(fifoEvictPolicy.getMaxSize)

        // LIRS alone adds a lock count and a queue size ratio on top of its maximum size.
        case lirsEvictPolicy: GridCacheLirsEvictionPolicy =>
            evictionPolicyMaxSize = valueOption(lirsEvictPolicy.getMaxSize)
            evictionPolicyLirsLocksCount = valueOption(lirsEvictPolicy.getLocksCount)
            evictionPolicyLirsQueueSizeRatio = valueOption(lirsEvictPolicy.getQueueSizeRatio)

        case _ => // No-op.
    }

    val evictionFilter = compactObject(c.getEvictionFilter, DFLT)
    val evictionKeyBufferSize = c.getEvictSynchronizedKeyBufferSize
    val evictionSynchronized = c.isEvictSynchronized
    val evictionNearSynchronized = c.isEvictNearSynchronized
    val evictionMaxOverflowRatio = c.getEvictMaxOverflowRatio
    val evictionSynchronizedTimeout = c.getEvictSynchronizedTimeout
    val evictionSynchronizedConcurrencyLevel = c.getEvictSynchronizedConcurrencyLevel

    val nearEnabled = c.isNearEnabled
    val nearOnly = c.isNearOnly

    /**
     * The distribution mode is shown only for PARTITIONED caches; replicated or local caches show
     * "n/a".
     */
    val partitionedDistributionMode = c.getCacheMode match {
        case GridCacheMode.PARTITIONED => c.getPartitionedDistributionMode.toString

        case _ => "n/a"
    }

    val nearGlobalDisabled = c.isGlobalNearDisabled
    val nearStartSize = c.getNearStartSize
    val nearEvictionPolicy = safeVal(c.getNearEvictionPolicy, DFLT)
    val nearEvictionEnabled = c.getNearEvictionPolicy != null

    val defaultTxIsolation = safeVal(c.getDefaultTxIsolation, DFLT)
    val defaultTxConcurrency = safeVal(c.getDefaultTxConcurrency, DFLT)
    val defaultTxTimeout = c.getDefaultTxTimeout
    val defaultLockTimeout = c.getDefaultLockTimeout

    val queryDefaultTimeout = c.getDefaultQueryTimeout
    val queryIndexEnabled = c.isQueryIndexEnabled
    val queryMaximumIteratorCount = c.getMaximumQueryIteratorCount
    val queryContinuousQueueSize = c.getContinuousQueryQueueSize

    val indexingSpiName = c.getIndexingSpiName

    val dgcFrequency = c.getDgcFrequency
    val dgcRemoveLocks = c.isDgcRemoveLocks
    val dgcSuspectLockTimeout = c.getDgcSuspectLockTimeout

    /**
     * Both conditions must hold: a store object with the flag set; a flag without a store, or a
     * store with the flag off, both give false.
     */
    val storeEnabled = c.getStore != null && c.isStoreEnabled()
    val store = compactObject(c.getStore(), DFLT)
    val storeValueBytes = c.isStoreValueBytes

    val offHeapMaxMemory = c.getOffHeapMaxMemory
    val offHeapValuesOnly = c.isOffHeapValuesOnly

    val writeBehindEnabled = c.isWriteBehindEnabled
    val writeBehindPreferPrimary = c.isWriteBehindPreferPrimary
    val writeBehindFlushSize = c.getWriteBehindFlushSize
    val writeBehindFlushFrequency = c.getWriteBehindFlushFrequency
    val writeBehindFlushThreadCount = c.getWriteBehindFlushThreadCount
    val writeBehindBatchSize = c.getWriteBehindBatchSize
}

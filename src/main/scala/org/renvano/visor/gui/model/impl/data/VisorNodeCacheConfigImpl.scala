package org.renvano.visor.gui.model.impl.data

import org.renvano.grid.cache._
import org.renvano.grid.cache.affinity.consistenthash.GridCacheConsistentHashAffinityFunction
import org.renvano.grid.cache.eviction.fifo.GridCacheFifoEvictionPolicy
import org.renvano.grid.cache.eviction.lru.GridCacheLruEvictionPolicy
import org.renvano.grid.cache.eviction.random.GridCacheRandomEvictionPolicy
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.VisorModelUtils._
import org.renvano.visor.utils.VisorConverter._

import org.renvano.visor.gui.model.data.VisorNodeCacheConfig
import org.renvano.visor.gui.model.data.VisorNodeCacheDrSendConfig
import org.renvano.visor.gui.model.data.VisorDrReceiverCacheConfig

/**
 * Data transfer object for `GridCacheConfiguration` configuration properties.
 *
 * @param c `GridCacheConfiguration` instance
 */
@SerialVersionUID(0L)
case class VisorNodeCacheConfigImpl(
    @transient c: GridCacheConfiguration) extends VisorNodeCacheConfig {

    /**
     * Shared null fallback passed to compactObject and safeVal for every optional property below.
     */
    private[this] val DFLT: String = null

    // Every initializer below reads c. Since c is @transient, it is not serialized, so all values
    // are copied into fields here in the constructor. This assert only fires with JVM assertions
    // enabled; otherwise a null c fails at the first getter with a NullPointerException.
    assert(c != null)

    /** Cache name. Corresponding to `getName()` */
    @impl val name = escapeName(c.getName)

    /** Cache mode. Corresponding to `getCacheMode()` */
    @impl val mode = c.getCacheMode.toString

    /** Cache atomicity mode. Corresponding to `getAtomicityMode()` */
    @impl val atomicityMode = c.getAtomicityMode.toString

    /** Atomic write ordering mode. Corresponding to `getAtomicWriteOrderMode()` */
    @impl val atomicWriteOrderMode = c.getAtomicWriteOrderMode.toString

    /** Atomic sequence reserve size. Corresponding to `getAtomicSequenceReserveSize()` */
    @impl val atomicSequenceReserveSize = c.getAtomicSequenceReserveSize

    /** Cache time to live. Corresponding to `getDefaultTimeToLive()` */
    @impl val ttl = c.getDefaultTimeToLive

    /** Eager ttl flag.  Corresponding to `isEagerTtl()` */
    @impl val eagerTtl = c.isEagerTtl

    /** Cache refresh ahead ratio. Corresponds to `getRefreshAheadRatio()`  */
    @impl val refreshAheadRatio = c.getRefreshAheadRatio

    /** Write synchronization mode. Corresponding to `getWriteSynchronizationMode()` */
    @impl val writeSynchronizationMode = c.getWriteSynchronizationMode.toString

    /** Whether to enable swap. Corresponding to `GridCacheConfiguration#isSwapEnabled()` */
    @impl val swapEnabled = c.isSwapEnabled

    /** Maximum number of concurrent asynchronous operations. Corresponding to `getMaxConcurrentAsyncOperations()` */
    @impl val maxConcurrentAsyncOps = c.getMaxConcurrentAsyncOperations

    /**
     * Invalidation flag.
     *
     * Corresponding to `GridCacheConfiguration#isInvalidate()`
     */
    @impl val invalidate = c.isInvalidate

    /**
     * Initial cache size.
     *
     * Corresponding to `getStartSize()`.
     */
    @impl val startSize = c.getStartSize

    /**
     * Cloner used for cloning cache values.
     *
     * Corresponding to `GridCacheConfiguration#getCloner()`
     */
    @impl val cloner = compactObject(c.getCloner, DFLT)

    /**
     * Corresponding to `GridCacheConfiguration#isBatchUpdateOnCommit()`
     */
    @impl val txBatchUpdate = c.isBatchUpdateOnCommit

    /**
     * Transaction manager lookup.
     */
    @impl val txManagerLookup = compactObject(c.getTransactionManagerLookup, DFLT)

    /**
     * Flag indicating whether to use serializable transactions.
     */
    @impl val txSerializableEnabled = c.isTxSerializableEnabled

    /**
     * Cache affinity function class name.
     */
    @impl val affinity = compactObject(c.getAffinity, DFLT)

    /**
     * Total number of partitions of the cache affinity function.
     */
    @impl var affinityPartitions: Option[Int] = None

    /**
     * Default number of replicas for a single partition in `GridCacheConsistentHashAffinityFunction`.
     */
    @impl var affinityPartitionedDefaultReplicas: Option[Int] = None

    /**
     * Exclude-neighbors flag for `GridCacheConsistentHashAffinityFunction`.
     */
    @impl var affinityPartitionedExcludeNeighbors: Option[Boolean] = None

    /**
     * Number of backups used with this cache.
     */
    @impl val affinityPartitionedBackups = c.getBackups

    /**
     * Initializes affinity-specific properties.
     */
    if (c.getAffinity != null) {
        // This block must stay below the three var declarations. Class body statements run in
        // order, so if the block moved above them, their None initializers would run afterwards
        // and overwrite what it assigns. The getter result is held once in aff so the null check
        // and the later calls use the same instance.
        val aff = c.getAffinity

        // Partition count is read from any affinity function. The other two values are read only
        // for the consistent-hash type. With no affinity function, all three stay None.
        affinityPartitions = Some(aff.partitions())

        aff match {
            // Only the consistent-hash function is matched for replicas and exclude-neighbors. For
            // any other function both stay None, meaning "not applicable" rather than a default
            // value.
            case hash: GridCacheConsistentHashAffinityFunction =>
                // Replicas and exclude-neighbors are always set together, so they are either both
                // Some or both None.
                affinityPartitionedDefaultReplicas = Some(hash.getDefaultReplicas)
                affinityPartitionedExcludeNeighbors = Some(hash.isExcludeNeighbors)

            // The catch-all keeps the match from throwing a MatchError for other affinity function
            // types.
            case _ => // No-op.
        }
    }

    /**
     * Cache affinity mapper class name.
     */
    @impl val affinityMapper = compactObject(c.getAffinityMapper, DFLT)

    /**
     * Cache preload mode.
     */
    @impl val preloadMode = c.getPreloadMode.toString

    /**
     * Cache preload batch size.
     */
    @impl val preloadBatchSize = c.getPreloadBatchSize

    /**
     * Cache preload thread pool size.
     */
    @impl val preloadPoolSize = c.getPreloadThreadPoolSize

    /**
     * Cache preload timeout.
     */
    @impl val preloadTimeout = c.getPreloadTimeout

    /**
     * Gets preload delay for partitioned cache.
     */
    @impl val preloadPartitionedDelay = c.getPreloadPartitionedDelay

    /**
     * Gets cache preload throttle.
     */
    @impl val preloadThrottle = c.getPreloadThrottle

    /**
     * Gets cache eviction enabled flag.
     */
    @impl val evictionEnabled = c.getEvictionPolicy != null

    /**
     * Gets eviction policy class name.
     */
    @impl val evictionPolicy = compactObject(c.getEvictionPolicy, DFLT)

    /**
     * Gets cache eviction policy max size.
     */
    @impl val evictionPolicyMaxSize: Option[Int] = c.getEvictionPolicy match {
        // Type patterns never match null, so a missing eviction policy falls through to the final
        // case and gives None, consistent with evictionEnabled being false.
        case lru: GridCacheLruEvictionPolicy =>
            // Each known policy type is matched separately because each declares its own
            // getMaxSize. There is no shared accessor used here.
            Some(lru.getMaxSize)

        case rnd: GridCacheRandomEvictionPolicy =>
            Some(rnd.getMaxSize)

        case fifo: GridCacheFifoEvictionPolicy =>
            Some(fifo.getMaxSize)

        // Null and any other policy type end up here, so a custom policy reports no max size even
        // when eviction is enabled.
        case _ => None
    }

    /**
     * Gets eviction filter class name.
     */
    @impl val evictionFilter = compactObject(c.getEvictionFilter, DFLT)

    /**
     * Gets synchronous eviction key buffer size.
     */
    @impl val evictionKeyBufferSize = c.getEvictSynchronizedKeyBufferSize


    /**
     * Gets synchronous evicted entries flag.
     */
    @impl val evictionSynchronized = c.isEvictSynchronized

    /**
     * Gets synchronous near eviction flag.
     */
    @impl val evictionNearSynchronized = c.isEvictNearSynchronized

    /**
     * Gets maximum eviction overflow ratio.
     */
    @impl val evictionMaxOverflowRatio = c.getEvictMaxOverflowRatio

    /**
     * Synchronous eviction timeout in milliseconds.
     */
    @impl val evictionSynchronizedTimeout = c.getEvictSynchronizedTimeout

    /**
     * Synchronous eviction concurrency level.
     */
    @impl val evictionSynchronizedConcurrencyLevel = c.getEvictSynchronizedConcurrencyLevel

    /**
     * Gets cache distribution mode, `n/a` for local caches.
     */
    @impl val distributionMode = c.getCacheMode match {
        // Local caches report the literal "n/a", and getDistributionMode is never called for them.
        // Only non-local modes read and stringify the distribution mode.
        case GridCacheMode.LOCAL => "n/a"
        // Every cache mode other than LOCAL takes this branch, including modes added later.
        case _ => c.getDistributionMode.toString
    }

    /**
     * Gets pessimistic transaction log size.
     */
    @impl val pessimisticTxLogSize = c.getPessimisticTxLogSize

    /**
     * Gets pessimistic transaction log linger.
     */
    @impl val pessimisticTxLogLinger = c.getPessimisticTxLogLinger

    /**
     * Gets initial cache size for near cache which will be used to pre-create internal hash table after start.
     */
    @impl val nearStartSize = c.getNearStartSize

    /**
     * Gets eviction policy for near cache.
     */
    @impl val nearEvictionPolicy = safeVal(c.getNearEvictionPolicy, DFLT)

    /**
     * Gets near cache eviction enabled flag.
     */
    @impl val nearEvictionEnabled = c.getNearEvictionPolicy != null

    /**
     * Gets default transaction isolation to use.
     */
    @impl val defaultTxIsolation = safeVal(c.getDefaultTxIsolation, DFLT)

    /**
     * Gets default transaction concurrency to use.
     */
    @impl val defaultTxConcurrency = safeVal(c.getDefaultTxConcurrency, DFLT)

    /**
     * Gets default transaction timeout.
     */
    @impl val defaultTxTimeout = c.getDefaultTxTimeout

    /**
     * Gets default lock timeout.
     */
    @impl val defaultLockTimeout = c.getDefaultLockTimeout

    /**
     * Gets timeout in milliseconds to be used for query execution.
     */
    @impl val queryDefaultTimeout = c.getDefaultQueryTimeout

    /**
     * Gets query index enabled flag.
     */
    @impl val queryIndexEnabled = c.isQueryIndexEnabled

    /**
     * Gets maximum query iterator count.
     */
    @impl val queryMaximumIteratorCount = c.getMaximumQueryIteratorCount

    /**
     * Gets name of indexing SPI.
     */
    @impl val indexingSpiName = c.getIndexingSpiName

    /**
     * Gets distributed garbage collection frequency.
     */
    @impl val dgcFrequency = c.getDgcFrequency

    /**
     * Gets flag indicating whether distributed garbage collection should remove locks.
     */
    @impl val dgcRemoveLocks = c.isDgcRemoveLocks

    /**
     * Gets distributed garbage collection suspect lock timeout.
     */
    @impl val dgcSuspectLockTimeout = c.getDgcSuspectLockTimeout

    /**
     * Gets cache store enabled flag.
     */
    @impl val storeEnabled = c.getStore != null

    /**
     * Gets cache store class name.
     */
    @impl val store = compactObject(c.getStore, DFLT)

    /**
     * Gets cache store value bytes flag.
     */
    @impl val storeValueBytes = c.isStoreValueBytes

    /**
     * Gets off-heap memory size.
     */
    @impl val offHeapMaxMemory = c.getOffHeapMaxMemory

    /**
     * Gets cache write-behind feature enabled or not. Returns `True` if write-behind is enabled
     * for this cache.
     */
    @impl val writeBehindEnabled = c.isWriteBehindEnabled

    /**
     * Maximum number of cache entries in write-behind cache to allow before flush occurs.
     */
    @impl val writeBehindFlushSize = c.getWriteBehindFlushSize

    /**
     * Frequency with which write-behind cache is flushed to the cache store in milliseconds.
     */
    @impl val writeBehindFlushFrequency = c.getWriteBehindFlushFrequency

    /**
     * Number of threads that will perform cache flushing.
     */
    @impl val writeBehindFlushThreadCount = c.getWriteBehindFlushThreadCount

    /**
     * Maximum number of entries that can be stored in cache write-behind cache before it will
     * start batching cache entries to write them to the cache store with batch update.
     */
    @impl val writeBehindBatchSize = c.getWriteBehindBatchSize

    /**
     * Gets memory mode for cache.
     */
    @impl val memoryMode = c.getMemoryMode.toString

    /**
     * Gets Data Center Replication send configuration.
     */
    @impl val drSendConfig: Option[VisorNodeCacheDrSendConfig] = VisorNodeCacheDrSendConfigImpl.toOption(c.getDrSenderConfiguration)

    /**
     * Gets Data Center Replication receive configuration.
     */
    @impl val drReceiveConfig: Option[VisorDrReceiverCacheConfig] = VisorDrReceiverCacheConfigImpl.toOption(c.getDrReceiverConfiguration)
}

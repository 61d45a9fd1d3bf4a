package org.renvano.visor.gui.model.data

/**
 * Data transfer object for node cache configuration properties.
 */
trait VisorNodeCacheConfig extends Serializable {
    /** Name of the cache (<tt>null</tt> for default cache). */
    val name: String

    /** Cache mode. */
    val mode: String

    /** Cache atomicity mode. */
    val atomicityMode: String

    /** Default reserve size for <c>GridCacheAtomicSequence</c>. */
    val atomicSequenceReserveSize: Int

    /** Time-to-live value for all objects put into cache. */
    val ttl: Long

    /** Refresh-ahead ratio. */
    val refreshAheadRatio: Double

    /**
     * Synchronous commit flag.
     */
    val syncCommit: Boolean

    /**
     * Synchronous rollback flag.
     */
    val syncRollback: Boolean

    /**
     * Write synchronization mode, kept as a string.
     */
    val writeSynchronizationMode: String

    /**
     * Swap enabled flag.
     */
    val swapEnabled: Boolean

    /** Cache invalidation flag. */
    val invalidate: Boolean

    /** Initial cache size hint. */
    val startSize: Int

    /** Cloner used for get operations. */
    val cloner: String

    /** Whether to use batch responses in GridCacheTxFinishMessage. */
    val txBatchUpdate: Boolean

    /**
     * Transaction manager lookup, kept as a string.
     */
    val txManagerLookup: String

    /**
     * Serializable transactions enabled flag.
     */
    val txSerializableEnabled: Boolean

    /** Partitioned cache affinity function. */
    val affinity: String

    /** Maximum number of partitions. */
    val affinityPartitions: Option[Int]

    /** Partitioned cache replica count. */
    val affinityPartitionedBackups: Option[Int]

    /** Default replica count for partitioned cache. */
    val affinityPartitionedDefaultReplicas: Option[Int]

    /** Exclude same-host-neighbors flag. */
    val affinityPartitionedExcludeNeighbors: Option[Boolean]

    /** Eviction policy maximum size. */
    val evictionPolicyMaxSize: Option[Int]

    /**
     * LIRS eviction policy locks count; it is an Option, so it may be absent.
     */
    val evictionPolicyLirsLocksCount: Option[Int]

    /**
     * LIRS eviction policy queue size ratio; it is an Option, so it may be absent.
     */
    val evictionPolicyLirsQueueSizeRatio: Option[Float]

    /** Class name of affinity key mapper. */
    val affinityMapper: String

    /**
     * Preload mode, kept as a string.
     */
    val preloadMode: String

    /**
     * Preload batch size.
     */
    val preloadBatchSize: Int

    /**
     * Preload pool size.
     */
    val preloadPoolSize: Int

    /**
     * Preload timeout.
     */
    val preloadTimeout: Long

    /**
     * Preload delay for partitioned cache.
     */
    val preloadPartitionedDelay: Long

    /**
     * Preload throttle.
     */
    val preloadThrottle: Long

    /**
     * Eviction enabled flag.
     */
    val evictionEnabled: Boolean

    /** Eviction filter. */
    val evictionFilter: String

    /** Eviction policy. */
    val evictionPolicy: String

    /** Key buffer size for eviction. */
    val evictionKeyBufferSize: Int

    /** Synchronous eviction flag. */
    val evictionSynchronized: Boolean

    /** Synchronous near eviction flag. */
    val evictionNearSynchronized: Boolean

    /** Maximum eviction overflow ratio. */
    val evictionMaxOverflowRatio: Float

    /** In-heap eviction synchronous timeout. */
    val evictionSynchronizedTimeout: Long

    /** Concurrency level for synchronous eviction. */
    val evictionSynchronizedConcurrencyLevel: Int

    /**
     * Distribution mode for partitioned cache, kept as a string.
     */
    val partitionedDistributionMode: String

    /** Near cache flag. */
    val nearEnabled: Boolean

    /** Near only flag. */
    val nearOnly: Boolean

    /**
     * Near global disabled flag.
     */
    val nearGlobalDisabled: Boolean

    /** Initial cache size hint for near cache. */
    val nearStartSize: Int

    /** Eviction policy for near cache. */
    val nearEvictionPolicy: String

    /** Eviction enabled flag for near cache. */
    val nearEvictionEnabled: Boolean

    /** Default transaction isolation. */
    val defaultTxIsolation: String

    /** Default transaction concurrency. */
    val defaultTxConcurrency: String

    /** Default transaction timeout. */
    val defaultTxTimeout: Long

    /** Default lock timeout. */
    val defaultLockTimeout: Long

    /**
     * Default query timeout.
     */
    val queryDefaultTimeout: Long

    /**
     * Query index enabled flag.
     */
    val queryIndexEnabled: Boolean

    /**
     * Maximum query iterator count.
     */
    val queryMaximumIteratorCount: Int

    /**
     * Continuous query queue size.
     */
    val queryContinuousQueueSize: Int

    /**
     * Name of indexing SPI.
     */
    val indexingSpiName: String

    /** Cache garbage collection frequency. */
    val dgcFrequency: Long

    /** Whether DGC should remove locks. */
    val dgcRemoveLocks: Boolean

    /** DGC suspicion lock timeout. */
    val dgcSuspectLockTimeout: Long

    /** Cache store enabled flag. */
    val storeEnabled: Boolean

    /** Class name of underlying cache store. */
    val store: String

    /** Flag indicating whether RenvaNo should store in the underlying
      * cache store original serialized value bytes, or deserialized value
      * instances into store. */
    val storeValueBytes: Boolean

    /** Maximum memory space that off-heap cache is allowed to use (in bytes). */
    val offHeapMaxMemory: Long

    /** Flag indicating whether RenvaNo should cache off-heap values on-heap. */
    val offHeapValuesOnly: Boolean

    /** Write-behind feature. */
    val writeBehindEnabled: Boolean

    /** Write-behind prefer primary flag. */
    val writeBehindPreferPrimary: Boolean

    /** Write-behind flush size. */
    val writeBehindFlushSize: Int

    /** Write-behind cache flush frequency. */
    val writeBehindFlushFrequency: Long

    /** Write-behind flush thread count. */
    val writeBehindFlushThreadCount: Int

    /** Write-behind batch size. */
    val writeBehindBatchSize: Int
}

package org.renvano.visor.gui.model.nodeconfig

/**
 * Cache configuration properties.
 */
trait VisorNodeCacheConfig extends Serializable {
    /** Cache name. */
    def name: String

    /** Cache mode. */
    def mode: String

    /** Sets size of atomic sequence value reservation for this cache. */
    def atomicSequenceReserveSize: Int

    /** Time-to-live value of this cache. */
    def ttl: Long

    /** Refresh-ahead ratio. */
    def refreshAheadRatio: Double

    /** Synchronous commit flag. */
    def syncCommit: Boolean

    /** Synchronous rollback flag. */
    def syncRollback: Boolean

    /** Flag indicating whether swap is enabled. */
    def swapEnabled: Boolean

    /**
     * Invalidate flag; a plain `Boolean`, so unlike the `Option` members below it has no "not
     * defined" state.
     */
    def invalidate: Boolean

    /**
     * Start size of this cache.
     */
    def startSize: Int

    /** Class name of cloner. */
    def cloner: String

    /**
     * Transaction batch update flag.
     */
    def txBatchUpdate: Boolean

    /** Class name transaction manager finder for integration for JEE app servers. */
    def txManagerLookup: String

    /**
     * Flag indicating whether serializable transactions are enabled.
     */
    def txSerializableEnabled: Boolean

    /** Cache affinity. */
    def affinity: String

    /** Number of affinity partitions, if defined. */
    def affinityPartitions: Option[Int]

    /** Number of backups for partitioned affinity, if defined. */
    def affinityPartitionedBackups: Option[Int]

    /** Default replicas for partitioned affinity, if defined. */
    def affinityPartitionedDefaultReplicas: Option[Int]

    /**
     * Exclude-neighbors flag for partitioned affinity; `None` when not defined, which is distinct
     * from a set `false`.
     */
    def affinityPartitionedExcludeNeighbors: Option[Boolean]

    /**
     * Maximum size of the eviction policy, if defined; absence is `None` rather than a sentinel
     * number.
     */
    def evictionPolicyMaxSize: Option[Int]

    /**
     * Locks count of the LIRS eviction policy, if defined.
     */
    def evictionPolicyLirsLocksCount: Option[Int]

    /**
     * Queue size ratio of the LIRS eviction policy, if defined; a ratio, not an absolute count.
     */
    def evictionPolicyLirsQueueSizeRatio: Option[Double]

    /** Name of class implementing GridCacheAffinityMapper. */
    def affinityMapper: String

    /** Cache preloading mode. */
    def preloadMode: String

    /** Preload batch size. */
    def preloadBatchSize: Int

    /** Number of preloading threads. */
    def preloadPoolSize: Int

    /** Preload timeout. */
    def preloadTimeout: Long

    /** Preloading delay for partitioned cache. */
    def preloadPartitionedDelay: Long

    /** Time in milliseconds to wait between preload messages to avoid overloading CPU and network. */
    def preloadThrottle: Long

    /** Flag indicating whether eviction is enabled. */
    def evictionEnabled: Boolean

    /** Eviction policy. */
    def evictionPolicy: String

    /** Eviction filter. */
    def evictionFilter: String

    /** Eviction key buffer size. */
    def evictionKeyBufferSize: Int

    /** Synchronous eviction flag. */
    def evictionSynchronized: Boolean

    /** Synchronous eviction flag for near cache. */
    def evictionNearSynchronized: Boolean

    /** Maximum eviction overflow ratio. */
    def evictionMaxOverflowRatio: Float

    /** Synchronous eviction timeout. */
    def evictionSynchronizedTimeout: Long

    /** Synchronous eviction concurrency level. */
    def evictionSynchronizedConcurrencyLevel: Int

    /** Flag indicating whether near cache is enabled. */
    def nearEnabled: Boolean

    /** Flag indicating whether this node should be a near-only node. */
    def nearOnly: Boolean

    /** Flag to disable sending entry value in near cache events. */
    def nearGlobalDisabled: Boolean

    /** Initial cache size for near cache which will be used to pre-create internal hash table after start. */
    def nearStartSize: Int

    /** Near cache eviction policy. */
    def nearEvictionPolicy: String

    /** Flag indicating whether eviction is enabled for near cache. */
    def nearEvictionEnabled: Boolean

    /** Default transaction isolation. */
    def defaultTxIsolation: String

    /** Default transaction concurrency. */
    def defaultTxConcurrency: String

    /** Default timeout for pessimistic transactions. */
    def defaultTxTimeout: Long

    /** Default timeout for lock operations. */
    def defaultLockTimeout: Long

    /** Default query timeout. */
    def queryDefaultTimeout: Long

    /** Flag indicating whether SQL is enabled for this cache. */
    def queryIndexEnabled: Boolean

    /** Maximum number of iterators that can be stored in a query cursor. */
    def queryMaximumIteratorCount: Int

    /** Maximum number of elements that are allowed to sit in continuous query event buffer. */
    def queryContinuousQueueSize: Int

    /** Name of GridIndexingSpi. */
    def indexingSpiName: String

    /** How often DGC process will check if there any stale locks for this cache. */
    def dgcFrequency: Long

    /** Flag indicating whether DGC process should check whether locks should be removed for removed nodes. */
    def dgcRemoveLocks: Boolean

    /** Information (in milliseconds) about how long to keep zombie locks. */
    def dgcSuspectLockTimeout: Long

    /** Flag indicating whether Store mechanism is used. */
    def storeEnabled: Boolean

    /** Class for GridCacheStore specific implementation. */
    def store: String

    /** Flag indicating whether to store value as byte array. */
    def storeValueBytes: Boolean

    /** Maximum off-heap memory size. */
    def offHeapMaxMemory: Long

    /** Flag indicating whether cache values will be kept in off off-heap memory only. */
    def offHeapValuesOnly: Boolean

    /** Flag indicating whether write behind is enabled. */
    def writeBehindEnabled: Boolean

    /**
     * Flag indicating whether RenvaNo will start write-behind store flush
     * thread only on one node or on all nodes.
     */
    def writeBehindPreferPrimary: Boolean

    /**
     * Write-behind flush size.
     */
    def writeBehindFlushSize: Int

    /**
     * Write-behind flush frequency.
     */
    def writeBehindFlushFrequency: Long

    /**
     * Number of write-behind flush threads.
     */
    def writeBehindFlushThreadCount: Int

    /**
     * Write-behind batch size.
     */
    def writeBehindBatchSize: Int

}

/*
 * Describes one cache's configuration as a serializable set of abstract, read-only accessors that
 * implementations fill in. The trait holds no state or logic of its own. Most settings are
 * flattened to strings, numbers and flags. The data center replication settings stay nested as
 * optional transfer objects, and values that may be absent are wrapped in Option, so callers must
 * handle None rather than expect a sentinel number.
 */
package org.renvano.visor.gui.model.data

/**
 * Transfer object for cache configuration properties.
 */
trait VisorNodeCacheConfig extends Serializable {
    def name: String
    def mode: String
    def atomicityMode: String
    def atomicWriteOrderMode: String
    def atomicSequenceReserveSize: Int
    def ttl: Long
    def eagerTtl: Boolean
    def refreshAheadRatio: Double
    def writeSynchronizationMode: String
    def swapEnabled: Boolean
    def maxConcurrentAsyncOps: Int
    def invalidate: Boolean
    def startSize: Int
    def cloner: String
    def txBatchUpdate: Boolean
    def txManagerLookup: String
    def txSerializableEnabled: Boolean
    def affinity: String
    /**
     * Unlike the plain Int backup count below, the partition count is an Option, so code showing
     * it must handle None instead of reading a number.
     */
    def affinityPartitions: Option[Int]
    def affinityPartitionedBackups: Int
    def affinityPartitionedDefaultReplicas: Option[Int]
    def affinityPartitionedExcludeNeighbors: Option[Boolean]
    /**
     * This is optional even though evictionPolicy is a plain String, so a policy name can be
     * present while its max size is None.
     */
    def evictionPolicyMaxSize: Option[Int]
    def affinityMapper: String
    def preloadMode: String
    def preloadBatchSize: Int
    def preloadPoolSize: Int
    def preloadTimeout: Long
    def preloadPartitionedDelay: Long
    def preloadThrottle: Long
    def evictionEnabled: Boolean
    def evictionPolicy: String
    def evictionFilter: String
    def evictionKeyBufferSize: Int
    def evictionSynchronized: Boolean
    def evictionNearSynchronized: Boolean
    def evictionMaxOverflowRatio: Float
    def evictionSynchronizedTimeout: Long
    def evictionSynchronizedConcurrencyLevel: Int
    def distributionMode: String
    def nearStartSize: Int
    def nearEvictionPolicy: String
    def nearEvictionEnabled: Boolean
    def defaultTxIsolation: String
    def defaultTxConcurrency: String
    def defaultTxTimeout: Long
    def defaultLockTimeout: Long
    def queryDefaultTimeout: Long
    def queryIndexEnabled: Boolean
    def queryMaximumIteratorCount: Int
    def indexingSpiName: String
    def dgcFrequency: Long
    def dgcRemoveLocks: Boolean
    def dgcSuspectLockTimeout: Long
    def storeEnabled: Boolean
    def store: String
    def storeValueBytes: Boolean
    def offHeapMaxMemory: Long
    def writeBehindEnabled: Boolean
    def writeBehindFlushSize: Int
    def writeBehindFlushFrequency: Long
    def writeBehindFlushThreadCount: Int
    def writeBehindBatchSize: Int
    def memoryMode: String
    /**
     * The sender settings keep the library's enum types, so reading them needs those enum classes.
     * None means no send configuration is present, and the same rule applies to the receiver
     * configuration below.
     */
    def drSendConfig: Option[VisorNodeCacheDrSendConfig]
    def drReceiveConfig: Option[VisorDrReceiverCacheConfig]
    def pessimisticTxLogSize: Int
    def pessimisticTxLogLinger: Int
}

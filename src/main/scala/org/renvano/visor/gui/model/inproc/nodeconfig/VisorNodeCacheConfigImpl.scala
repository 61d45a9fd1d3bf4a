/*
 * Builds a serializable snapshot of a grid cache configuration for the GUI by reading every
 * setting once, during construction, into fields. Plain values are copied straight from the
 * getters. Object-valued settings go through VisorConverter with a null fallback. Two match blocks
 * then fill the Option vars that depend on the concrete affinity or eviction policy type. These
 * blocks must stay below their var declarations, because a declaration placed after them would
 * reset the vars to None.
 */
package org.renvano.visor.gui.model.inproc.nodeconfig

import org.renvano.grid.cache._
import org.renvano.grid.cache.affinity.partitioned._
import org.renvano.grid.cache.eviction.always._
import org.renvano.grid.cache.eviction.fifo._
import org.renvano.grid.cache.eviction.lirs._
import org.renvano.grid.cache.eviction.lru._
import org.renvano.grid.cache.eviction.random._
import org.renvano.grid.util.scala.impl
import java.io.Serializable

import org.renvano.visor.gui.model.nodeconfig.VisorNodeCacheConfig
import org.renvano.visor.utils.VisorConverter

/**
 * The source configuration is marked transient, so serializing this object carries only the copied
 * fields and never the configuration itself.
 */
case class VisorNodeCacheConfigImpl(@transient c: GridCacheConfiguration) extends VisorNodeCacheConfig with Product with Serializable {
    /**
     * A null-valued fallback that is passed as the default to every VisorConverter call below.
     */
    private[this] val DFLT: String = null

    // Every field below dereferences c, so a null configuration is rejected here before any getter
    // runs.
    assert(c != null)

    // Wraps primitive values into options for the optional properties below.
    implicit private[this] def valueOption[Z <: AnyVal](z: Z): Option[Z] = Option(z)

    /**
     * The unnamed cache is shown as "<default>" instead of null.
     */
    @impl val name = if (c.getName == null) "<default>" else c.getName
    /**
     * toString is called directly here, so a null cache mode would throw, unlike the safeVal calls
     * further down.
     */
    @impl val mode = c.getCacheMode.toString
    @impl val atomicSequenceReserveSize = c.getAtomicSequenceReserveSize
    @impl val ttl = c.getDefaultTimeToLive
    @impl val refreshAheadRatio = c.getRefreshAheadRatio
    @impl val syncCommit = c.isSynchronousCommit
    @impl val syncRollback = c.isSynchronousRollback
    @impl val swapEnabled = c.isSwapEnabled
    @impl val invalidate = c.isInvalidate
    @impl val startSize = c.getStartSize
    @impl val cloner = VisorConverter.compactObject(c.getCloner, DFLT)

    @impl val txBatchUpdate = c.isBatchUpdateOnCommit
    @impl val txManagerLookup = VisorConverter.compactObject(c.getTransactionManagerLookup, DFLT)
    @impl val txSerializableEnabled = c.isTxSerializableEnabled

    @impl val affinity = VisorConverter.compactObject(c.getAffinity, DFLT)
    /**
     * These vars stay None when there is no affinity; the three partitioned-only ones are filled
     * only for GridCachePartitionedAffinity.
     */
    @impl var affinityPartitions: Option[Int] = None
    @impl var affinityPartitionedDefaultReplicas: Option[Int] = None
    @impl var affinityPartitionedExcludeNeighbors: Option[Boolean] = None
    @impl var affinityPartitionedBackups: Option[Int] = None

    // Any non-null affinity reports its partition count; for example, a partitioned affinity also
    // fills replicas, exclude-neighbors and backups, while any other type leaves those three as
    // None.
    if (c.getAffinity != null) {
        affinityPartitions = c.getAffinity.partitions()

        c.getAffinity match {
            case p: GridCachePartitionedAffinity[_] =>
                affinityPartitionedDefaultReplicas = p.getDefaultReplicas
                affinityPartitionedExcludeNeighbors = p.isExcludeNeighbors
                affinityPartitionedBackups = p.getKeyBackups
            case _ => /* No-op. */
        }
    }

    @impl val affinityMapper = VisorConverter.compactObject(c.getAffinityMapper, DFLT)

    @impl val preloadMode = c.getPreloadMode.toString
    @impl val preloadBatchSize = c.getPreloadBatchSize
    @impl val preloadPoolSize = c.getPreloadThreadPoolSize
    @impl val preloadTimeout = c.getPreloadTimeout
    @impl val preloadPartitionedDelay = c.getPreloadPartitionedDelay
    @impl val preloadThrottle = c.getPreloadThrottle

    @impl val evictionEnabled = c.isEvictionEnabled
    @impl val evictionPolicy = VisorConverter.compactObject(c.getEvictionPolicy, DFLT)
    @impl var evictionPolicyMaxSize: Option[Int] = None
    @impl var evictionPolicyLirsLocksCount: Option[Int] = None
    @impl var evictionPolicyLirsQueueSizeRatio: Option[Double] = None

    // Null and unknown policy types leave all three vars as None; only LIRS sets the locks count
    // and queue ratio.
    c.getEvictionPolicy match {
        case null => /* No-op. */
        // An always-evict policy has no size getter and is reported as a max size of 0, which the
        // implicit turns into Some(0).
        case e: GridCacheAlwaysEvictionPolicy[_, _] => evictionPolicyMaxSize = 0
        case e: GridCacheLruEvictionPolicy[_, _] => evictionPolicyMaxSize = e.getMaxSize
        case e: GridCacheRandomEvictionPolicy[_, _] => evictionPolicyMaxSize = e.getMaxSize
        case e: GridCacheFifoEvictionPolicy[_, _] => evictionPolicyMaxSize = e.getMaxSize
        case e: GridCacheLirsEvictionPolicy[_, _] =>
            evictionPolicyMaxSize = e.getMaxSize
            evictionPolicyLirsLocksCount = e.getLocksCount
            evictionPolicyLirsQueueSizeRatio = e.getQueueSizeRatio
        case _ => /* No-op. */
    }

    @impl val evictionFilter = VisorConverter.compactObject(c.getEvictionFilter, DFLT)
    @impl val evictionKeyBufferSize = c.getEvictSynchronizedKeyBufferSize
    @impl val evictionSynchronized = c.isEvictSynchronized
    @impl val evictionNearSynchronized = c.isEvictNearSynchronized
    @impl val evictionMaxOverflowRatio = c.getEvictMaxOverflowRatio
    @impl val evictionSynchronizedTimeout = c.getEvictSynchronizedTimeout
    @impl val evictionSynchronizedConcurrencyLevel = c.getEvictSynchronizedConcurrencyLevel

    @impl val nearEnabled = c.isNearEnabled
    @impl val nearOnly = c.isNearOnly
    @impl val nearGlobalDisabled = c.isGlobalNearDisabled
    @impl val nearStartSize = c.getNearStartSize
    @impl val nearEvictionPolicy = VisorConverter.safeVal(c.getNearEvictionPolicy, DFLT)
    @impl val nearEvictionEnabled = c.isNearEvictionEnabled

    /**
     * Isolation and concurrency go through safeVal with the null fallback instead of a direct
     * toString call.
     */
    @impl val defaultTxIsolation = VisorConverter.safeVal(c.getDefaultTxIsolation, DFLT)
    @impl val defaultTxConcurrency = VisorConverter.safeVal(c.getDefaultTxConcurrency, DFLT)
    @impl val defaultTxTimeout = c.getDefaultTxTimeout
    @impl val defaultLockTimeout = c.getDefaultLockTimeout

    @impl val queryDefaultTimeout = c.getDefaultQueryTimeout
    @impl val queryIndexEnabled = c.isQueryIndexEnabled
    @impl val queryMaximumIteratorCount = c.getMaximumQueryIteratorCount
    @impl val queryContinuousQueueSize = c.getContinuousQueryQueueSize
    @impl val indexingSpiName = c.getIndexingSpiName

    @impl val dgcFrequency = c.getDgcFrequency
    @impl val dgcRemoveLocks = c.isDgcRemoveLocks
    @impl val dgcSuspectLockTimeout = c.getDgcSuspectLockTimeout

    @impl val storeEnabled = c.isStoreEnabled
    /**
     * The store object is compacted like the other pluggable components, while the enabled and
     * value-bytes flags next to it are copied as plain booleans.
     */
    @impl val store = VisorConverter.compactObject(c.getStore, DFLT)
    @impl val storeValueBytes = c.isStoreValueBytes

    @impl val offHeapMaxMemory = c.getOffHeapMaxMemory
    @impl val offHeapValuesOnly = c.isOffHeapValuesOnly

    /**
     * Write-behind settings are copied unchanged, with no check against writeBehindEnabled, so
     * they are present even when write-behind is off.
     */
    @impl val writeBehindEnabled = c.isWriteBehindEnabled
    @impl val writeBehindPreferPrimary = c.isWriteBehindPreferPrimary
    @impl val writeBehindFlushSize = c.getWriteBehindFlushSize
    @impl val writeBehindFlushFrequency = c.getWriteBehindFlushFrequency
    @impl val writeBehindFlushThreadCount = c.getWriteBehindFlushThreadCount
    @impl val writeBehindBatchSize = c.getWriteBehindBatchSize
}

package org.renvano.visor.gui.model.data

import org.renvano.grid.cache.GridCacheMode

/**
 * Interface for Visor cache data transfer object.
 */
trait VisorCache extends Serializable {
    /**
     * Cache name.
     */
    def name: String

    /**
     * Cache mode.
     */
    def mode: GridCacheMode

    /**
     * Memory size.
     */
    def memorySize: Long

    /**
     * Number of cache entries in memory.
     */
    def size: Int

    /**
     * Near cache size (for PARTITIONED cache).
     */
    def nearSize: Int

    /**
     * DHT cache size (for PARTITIONED cache).
     */
    def dhtSize: Int

    /**
     * Primary cache size.
     */
    def primarySize: Int

    /**
     * Offheap allocated memory.
     */
    def offHeapAllocatedSize: Long

    /**
     * Number of entries stored in off-heap memory.
     */
    def offHeapEntriesCount: Long

    /**
     * Gets size of swap space in bytes.
     */
    def swapSize: Long

    /**
     * Gets number of swap entries.
     */
    def swapKeys: Long

    /**
     * Gets cache metrics creation time.
     */
    def createTime: Long

    /**
     * Write time.
     */
    def writeTime: Long

    /**
     * Read time.
     */
    def readTime: Long

    /**
     * Commit time.
     */
    def commitTime: Long

    /**
     * Rollback time.
     */
    def rollbackTime: Long

    /**
     * Get total number of reads of the owning entity (either cache or entry).
     * 
     * @return Total number of reads of the owning entity (either cache or entry).
     */
    def reads: Int
    
    /**
     * Get total number of writes of the owning entity (either cache or entry).
     *
     * @return Get total number of writes of the owning entity (either cache or entry).
     */
    def writes: Int
    
    /**
     * Gets number of get requests that resulted in a hit.
     *
     * @return Number of hits.
     */
    def hits: Int
    
    /**
     * Gets a number of get requests that resulted in a miss.
     *
     * @return Number of misses.
     */
    def misses: Int
    
    /**
     * Number of transaction commits.
     * 
     * @return Number of transaction commits.
     */
    def txCommits: Int

    /**
     * Gets number of transaction rollbacks.
     *
     * @return Number of transaction rollbacks.
     */
    def txRollbacks: Int

    /** Gets number of partitions. */
    def partitions: Int

    /** Gets primary partitions sizes. */
    def primaryPartitions: Seq[(Int, Int)]

    /** Gets backup partitions sizes. */
    def backupPartitions: Seq[(Int, Int)]

    /**
     * Data center replication sender metrics.
     */
    def drSendMetrics: Option[VisorDrSenderCacheMetrics]

    /**
     * Data center replication receiver metrics.
     */
    def drReceiveMetrics: Option[VisorDrReceiverCacheMetrics]
    
    /**
     * Average rate of a metric per second since creation time.
     *
     * @return Metric per second, or `0` if less than a second has passed.
     */
    private def perSecond(metric: Int, time: Long) = {
        // Both timestamps are treated as milliseconds, and integer division truncates the gap to
        // whole seconds. For example, time - createTime = 2500 gives delta 2, and a gap of 999
        // gives 0. A time earlier than createTime gives a negative delta. All readTime-based rates
        // (reads, hits, misses) share one delta.
        val delta = (time - createTime) / 1000

        // Only a positive delta is divided, so a zero gap never reaches Long division by zero and
        // a negative gap yields 0. The quotient truncates: 7 reads over delta 2 gives 3. Since
        // metric is an Int and delta is at least 1, the Long result fits back into an Int.
        if (delta > 0) (metric / delta).toInt else 0
    }
    
    /**
     * Cache reads per second.
     */
    def readsPerSecond = perSecond(reads, readTime)

    /**
     * Cache writes per second.
     */
    def writesPerSecond = perSecond(writes, writeTime)

    /**
     * Cache hits per second.
     */
    def hitsPerSecond = perSecond(hits, readTime)

    /**
     * Cache misses per second.
     */
    def missesPerSecond = perSecond(misses, readTime)

    /**
     * Cache commits per second.
     */
    def commitsPerSecond = perSecond(txCommits, commitTime)

    /**
     * Cache rollbacks per second.
     */
    def rollbacksPerSecond = perSecond(txRollbacks, rollbackTime)

    /**
     * Clone object cache historical history.
     *
     * @return Copy of cache history.
     */
    def history: VisorCache
}

/*
 * Describes one cache as seen from one node. It covers the cache's identity and mode, its memory,
 * off-heap and swap sizes, the times of its last read, write, commit and rollback, running
 * operation counters, per-node partition counts, and optional DR sender and receiver metrics.
 * Everything is abstract and serializable except the per-second rates. Each rate pairs a counter
 * with the timestamp of its kind of operation and passes both to perSecond. Reads, hits and misses
 * all share readTime, so they are averaged over the same span.
 */
package org.renvano.visor.gui.model.data

import org.renvano.grid.cache.GridCacheMode

/**
 * Cache data projection.
 */
trait VisorCache extends Serializable {
    /** Cache name. */
    def name: String

    /** Cache mode. */
    def mode: GridCacheMode

    /** Total memory allocated by cache in bytes. */
    def memorySize: Long

    /** Number of non-null values in the cache. */
    def size: Int

    /** Gets number of cache entries stored in near cache. */
    def nearSize: Int

    /** Gets number of primary cache entries stored on this node. */
    def primarySize: Int

    /** Gets number of backup cache entries stored on this node. */
    def dhtSize: Int

    /** Returns number of allocated off-heap bytes or {{{-1}}} if off-heap is disabled. */
    def offHeapAllocatedSize: Long

    /** Number of entries in off-heap memory. */
    def offHeapEntriesCount: Long

    /** Gets number of cache entries stored in swap. */
    def swapSize: Long

    /** Gets number of cache entries currently stored in swap and marked as deleted. */
    def swapKeys: Long

    /**
     * The time of creation of this cache.
     */
    def createTime: Long

    /**
     * The time of last write operation happened in this cache on this node.
     */
    def writeTime: Long

    /**
     * The time of last read operation happened in this cache on this node.
     */
    def readTime: Long

    /**
     * The time of last commit operation happened in this cache on this node.
     */
    def commitTime: Long

    /**
     * The time of last rollback operation happened in this cache on this node.
     */
    def rollbackTime: Long

    /** Get total number of reads of the data stored in this cache on this node. */
    def reads: Int

    /** Get total number of writes of this cache on this node. */
    def writes: Int

    /** Gets total number of hits for this cache on this node. */
    def hits: Int

    /** Gets number of cache misses for this cache on this node. */
    def misses: Int

    /** Number of transaction commits. */
    def txCommits: Int

    /** Number of transaction rollbacks. */
    def txRollbacks: Int

    /** Number of partitions. */
    def partitions: Int

    /** Number of nodes on which primary partitions present and their count. */
    def primaryPartitions: Seq[(Int, Int)]

    /** Number of nodes on which backup partitions present and their count. */
    def backupPartitions: Seq[(Int, Int)]

    /** Sender DR metrics. */
    def drSendMetrics: Option[VisorDrSenderCacheMetrics]

    /** Receiver DR metrics. */
    def drReceiveMetrics: Option[VisorDrReceiverCacheMetrics]

    /** Calculate metric values per second. */
    private def perSecond(metric: Int, time: Long): Int = {
        // Counts the whole seconds from cache creation to the given last-operation time, treating
        // both as milliseconds. Integer division truncates, so a createTime of 10000 and a
        // readTime of 12999 give 2 seconds, not 2.999.
        val seconds = (time - createTime) / 1000

        // When less than a second has passed, or time is earlier than createTime, seconds is not
        // positive and the rate is 0 rather than a division by zero. Otherwise an Int divided by a
        // Long gives a Long whose magnitude is no larger than metric, so toInt cannot overflow:
        // 500 reads over 2 seconds give 250.
        if (seconds > 0) (metric / seconds).toInt else 0
    }

    /**
     * Gets number of cache read operations per second.
     */
    def readsPerSecond: Int = perSecond(reads, readTime)

    /**
     * Gets number of cache write operations per second.
     */
    def writesPerSecond: Int = perSecond(writes, writeTime)

    /**
     * Gets number of cache hits per second.
     */
    def hitsPerSecond: Int = perSecond(hits, readTime)

    /**
     * Gets number of cache misses per second.
     */
    def missesPerSecond: Int = perSecond(misses, readTime)

    /**
     * Gets number of cache commits per second.
     */
    def commitsPerSecond: Int = perSecond(txCommits, commitTime)

    /**
     * Gets number of cache rollbacks per second.
     */
    def rollbacksPerSecond: Int = perSecond(txRollbacks, rollbackTime)

    /**
     * Cache history.
     */
    def history: VisorCache
}

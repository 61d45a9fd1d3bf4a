/*
 * Describes a serializable snapshot of one cache's metrics on a node: entry counts, off-heap and
 * swap usage, timestamps, operation counters and partition lists. Implementations supply only the
 * raw counters and last-event times, and the trait derives per-second rates from them. Each rate
 * divides a counter by the seconds from createTime to the matching last-event time. Hits and
 * misses both use readTime, and history returns a full copy.
 */
package org.renvano.visor.gui.model.data

import org.renvano.grid.cache._

/**
 * Cache data projection interface.
 */
trait VisorCache extends Serializable {
    /** Cache name. */
    def name: String

    /** Cache mode. */
    def mode: GridCacheMode

    /** Gets memory size. */
    def memorySize: Long

    /** Gets number of all entries cached on this node. */
    def size: Int

    /** Gets number of near entries. */
    def nearSize: Int

    /** Gets number of DHT entries. */
    def dhtSize: Int

    /**
     * Gets number of primary entries cached on this node where key-for-value is
     * assigned to this node by affinity.
     * Note, that for {@link GridCacheMode#LOCAL LOCAL} cache
     * this method is identical to {@link #size()}.
     */
    def primarySize: Int

    /** Gets memory size allocated in off-heap. */
    def offHeapAllocatedSize: Long

    /** Gets number of cache entries stored in off-heap memory. */
    def offHeapEntriesCount: Long

    /** Gets size in bytes for swap space. */
    def swapSize: Long

    /** Gets number of swap entries. */
    def swapKeys: Long

    /** Gets cache creation time. */
    def createTime: Long

    /** Gets time of last write. */
    def writeTime: Long

    /** Gets time of last read. */
    def readTime: Long

    /** Get start time of the last transaction commit. */
    def commitTime: Long

    /** Get start time of the last transaction rollback. */
    def rollbackTime: Long

    /** Get total number of reads of the owning entity (either cache or entry). */
    def reads: Int

    /** Get total number of writes of the owning entity (either cache or entry). */
    def writes: Int

    /** Get number of hits for this cache. */
    def hits: Int

    /** Get number of misses for this cache. */
    def misses: Int

    /** Gets total number of transaction commits. */
    def txCommits: Int

    /** Gets total number of transaction rollbacks. */
    def txRollbacks: Int

    /** Number of partitions assigned to node.  */
    def partitions: Int

    /** Sequence of primary partitions. */
    def primaryPartitions: Seq[(Int, Int)]

    /** Sequence of backup partitions. */
    def backupPartitions: Seq[(Int, Int)]

    /**
     * Calculate per second metric.
     *
     * @param metric Value.
     * @param time Last update time.
     * @return Per second metric.
     */
    private def perSecond(metric: Int, time: Long): Int = {
        // Whole seconds between cache creation and the given timestamp, with the division by 1000
        // treating times as milliseconds; integer division truncates, so createTime 10000 and time
        // 14500 give 4.
        val sec = (time - createTime) / 1000

        // Zero or negative elapsed time, which covers the first second and a timestamp earlier
        // than createTime, returns 0 rather than dividing by zero. Otherwise the Long quotient is
        // narrowed to Int, so 120 reads over 4 seconds give 30, and 3 reads over 4 seconds give 0.
        if (sec > 0) (metric / sec).toInt else 0
    }

    /** Get reads per second. */
    def readsPerSecond: Int = perSecond(reads, readTime)

    /** Get writes per second. */
    def writesPerSecond: Int = perSecond(writes, writeTime)

    /** Get hits per second. */
    def hitsPerSecond: Int = perSecond(hits, readTime)

    /** Get misses per second. */
    def missesPerSecond: Int = perSecond(misses, readTime)

    /** Get commits per second. */
    def commitsPerSecond: Int = perSecond(txCommits, commitTime)

    /** Get rollbacks per second. */
    def rollbacksPerSecond: Int = perSecond(txRollbacks, rollbackTime)

    /** Gets full copy. */
    def history: VisorCache
}

/*
 * Serializable contract for a snapshot of one cache's statistics: sizes, timestamps, operation
 * counters and partition lists. Implementations supply the raw values. The trait derives
 * per-second rates by dividing a counter by the whole seconds between `createTime` and the
 * timestamp of the matching last event. Hits and misses are timed by `readTime`.
 */
package org.renvano.visor.gui.model

import org.renvano.grid.cache.GridCacheMode

/**
 * ==Overview==
 * Data transfer object for cache statistic.
 *
 * ==Usage==
 * Is used for Visor internal purpose.
 */
trait VisorCache extends Serializable {
    /** Cache name. */
    def name: String

    /** Mode. */
    def mode: GridCacheMode

    /** Memory size. */
    def memorySize: Long

    def size: Int

    def nearSize: Int

    def dhtSize: Int

    def primarySize: Int

    /** Off heap memory. */
    def offHeapAllocatedSize: Long

    def offHeapEntriesCount: Long

    /** Swap size. */
    def swapSize: Long

    /** Number swap keys. */
    def swapKeys: Long

    /** Timestamp of cache start */
    def createTime: Long

    /** Timestamp of last write. */
    def writeTime: Long

    /** Timestamp of last read. */
    def readTime: Long

    /** Timestamp of last tx commit. */
    def commitTime: Long

    /** Timestamp of last tx rollback. */
    def rollbackTime: Long

    /** Number of reads. */
    def reads: Int

    /** Number of writes. */
    def writes: Int

    /** Number of hits. */
    def hits: Int

    /** Number of misses. */
    def misses: Int

    /** Number of transaction commits. */
    def txCommits: Int

    /** Number of transaction rollbacks. */
    def txRollbacks: Int

    def partitions: Int

    def primaryPartitions: Seq[(Int, Int)]

    def backupPartitions: Seq[(Int, Int)]

    /** Average of metric per second between cache start and given timestamp. */
    private def perSecond(metric: Int, time: Long): Int = {
        // Integer division truncates to whole seconds. For example, a `createTime` of 10000 and a
        // `readTime` of 13500 give 3.
        val seconds = (time - createTime) / 1000

        // A gap of under one second, or a timestamp at or before `createTime`, returns 0 instead
        // of dividing by zero. For example, 30 reads over 3 seconds give 10.
        if (seconds > 0)
            (metric / seconds).toInt
        else
            0
    }

    /** Average number of reads per second. */
    def readsPerSecond = perSecond(reads, readTime)

    /** Average number of writes per second. */
    def writesPerSecond = perSecond(writes, writeTime)

    /** Average number of hits per second. */
    def hitsPerSecond = perSecond(hits, readTime)

    /** Average number of misses per second. */
    def missesPerSecond = perSecond(misses, readTime)

    /** Average number of transaction commits per second. */
    def commitsPerSecond = perSecond(txCommits, commitTime)

    /** Average number of transaction rollbacks per second. */
    def rollbacksPerSecond = perSecond(txRollbacks, rollbackTime)

    /** Clone object */
    def history: VisorCache
}

package org.renvano.visor.gui.model

import org.renvano.grid.cache.GridCacheMode

/**
 * RenvaNo cache descriptor.
 */
trait VisorCache extends Serializable {
    /**
     * Gets name of this cache or `null` if this is a default no-name cache.
     *
     * @return Name of this cache.
     */
    def name: String

    /**
     * Gets caching mode of this cache.
     *
     * @return Cache mode.
     */
    def mode: GridCacheMode

    /**
     * Total allocated memory size for this cache region.
     *
     * @return Total allocated memory size.
     */
    def memorySize: Long

    /**
     * Gets total number of entries in cache. If primary and backup partitions
     * are present locally, then both primary and backup entries will be included
     * in this count.
     *
     * @return Number of entries across all nodes.
     */
    def size: Int

    /**
     * Gets number of near entries in cache. Note that if this is REPLICATED cache,
     * then number of near entries will be `0`.
     *
     * @return Number of unique entries on this node.
     */
    def nearSize: Int

    /**
     * Gets total number of DHT entries in cache. If primary and backup partitions
     * are present locally, then both primary and backup entries will be included
     * in this count.
     *
     * @return Number of DHT entries across all nodes.
     */
    def dhtSize: Int

    /**
     * Gets number of primary entries in cache.
     *
     * @return Number of primary entries on this node.
     */
    def primarySize: Int

    /**
     * Gets size in bytes of all entries residing in off-heap memory.
     *
     * @return Allocated memory in bytes.
     */
    def offHeapAllocatedSize: Long

    /**
     * Gets off-heap entries count.
     *
     * @return Number of entries in off-heap memory.
     */
    def offHeapEntriesCount: Long

    /**
     * Gets number of cache entries stored in swap.
     *
     * @return Number of entries in swap storage.
     */
    def swapSize: Long

    /**
     * Gets number of keys stored in swap.
     *
     * @return Number of keys in swap storage.
     */
    def swapKeys: Long

    /**
     * Gets number of reads for the the period.
     *
     * @return Reads.
     */
    def reads: Int

    /**
     * Gets time of cache creation.
     *
     * @return Time of cache creation.
     */
    def createTime: Long

    /**
     * Gets time of last update.
     *
     * @return Time of last update.
     */
    def writeTime: Long

    /**
     * Gets time of last read.
     *
     * @return Time of last read.
     */
    def readTime: Long

    /**
     * Gets time of last commit.
     *
     * @return Time of last commit.
     */
    def commitTime: Long

    /**
     * Gets time of last rollback.
     *
     * @return Time of last rollback.
     */
    def rollbackTime: Long

    /**
     * Gets number of writes for the the period.
     *
     * @return Writes.
     */
    def writes: Int

    /**
     * Gets number hits for the the period.
     *
     * @return Hits.
     */
    def hits: Int

    /**
     * Gets number of misses for the the period.
     *
     * @return Misses.
     */
    def misses: Int

    /**
     * Gets number transaction commits.
     *
     * @return Number of transaction commits for the period.
     */
    def txCommits: Int

    /**
     * Gets number transaction rollback.
     *
     * @return Number of transaction rollbacks for the period.
     */
    def txRollbacks: Int

    /**
     * Gets total number of partitions.
     *
     * @return Number of total partitions.
     */
    def partitions: Int

    /**
     * Gets primary partitions.
     *
     * @return Primary partitions.
     */
    def primaryPartitions: Seq[(Int, Int)]

    /**
     * Gets backup partitions.
     *
     * @return Backup partitions.
     */
    def backupPartitions: Seq[(Int, Int)]

    /**
     * Calculates given metric per second since cache created.
     *
     * @return Metric per second.
     */
    private def perSecond(metric: Int, time: Long) = {
        // The rate is taken over the span from creation to the last matching event, not to the
        // present moment. Hits and misses are both measured against readTime. Integer division
        // truncates, so 2999 ms after creation counts as 2 seconds. A time less than one full
        // second after createTime, or earlier than it, gives zero or a negative span.
        val seconds = (time - createTime) / 1000

        // Any span that is not positive yields 0, which also avoids dividing by zero. Otherwise
        // the division truncates, so a metric of 100 over 3 seconds gives 33. The Long quotient is
        // narrowed to Int.
        if (seconds > 0) (metric / seconds).toInt else 0
    }

    /**
     * Calculate reads per second since cache created.
     *
     * @return Reads per second.
     */
    def readsPerSecond = perSecond(reads, readTime)

    /**
     * Calculate writes per second since cache created.
     *
     * @return Writes per second.
     */
    def writesPerSecond = perSecond(writes, writeTime)

    /**
     * Calculate hits per second since cache created.
     *
     * @return Hits per second.
     */
    def hitsPerSecond = perSecond(hits, readTime)

    /**
     * Calculate misses per second since cache created.
     *
     * @return Misses per second.
     */
    def missesPerSecond = perSecond(misses, readTime)

    /**
     * Calculates commits per second since cache created.
     *
     * @return Commits per second.
     */
    def commitsPerSecond = perSecond(txCommits, commitTime)

    /**
     * Calculates rollbacks per second since cache created.
     *
     * @return Rollbacks per second.
     */
    def rollbacksPerSecond = perSecond(txRollbacks, rollbackTime)

    /**
     * Gets history of this cache.
     *
     * @return History of this cache.
     */
    def history: VisorCache
}

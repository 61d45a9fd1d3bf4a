/*
 * Holds one cache's sizes, partition layout and metric counters as a snapshot for the GUI model.
 * The companion apply takes sizes and partitions directly and copies the timing and counter values
 * out of a GridCacheMetrics. history returns a lighter copy with both partition lists emptied.
 * Equality and hash code depend only on the resolved name, so snapshots of the same cache taken at
 * different times compare equal.
 */
package org.renvano.visor.gui.model.impl.data

import org.renvano.grid.cache.{GridCacheMode, GridCacheMetrics}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.data.VisorCache

/**
 * Data transfer object for cache data.
 */
class VisorCacheImpl(
    n: Option[String],
    @impl val mode: GridCacheMode,
    @impl val memorySize: Long,
    @impl val size: Int,
    @impl val nearSize: Int,
    @impl val dhtSize: Int,
    @impl val primarySize: Int,
    @impl val offHeapAllocatedSize: Long,
    @impl val offHeapEntriesCount: Long,
    @impl val swapSize: Long,
    @impl val swapKeys: Long,
    @impl val createTime: Long,
    @impl val readTime: Long,
    @impl val writeTime: Long,
    @impl val commitTime: Long,
    @impl val rollbackTime: Long,
    @impl val reads: Int,
    @impl val writes: Int,
    @impl val hits: Int,
    @impl val misses: Int,
    @impl val txCommits: Int,
    @impl val txRollbacks: Int,
    @impl val partitions: Int,
    @impl val primaryPartitions: Seq[(Int, Int)],
    @impl val backupPartitions: Seq[(Int, Int)]
) extends VisorCache {
    // These checks run at construction: a null mode or partition list, or a negative memory size,
    // entry size or partition count, throws an AssertionError. Off-heap, swap, timing and counter
    // values are not checked.
    assert(mode != null)
    assert(memorySize >= 0)
    assert(size >= 0)
    assert(nearSize >= 0)
    assert(dhtSize >= 0)
    assert(primarySize >= 0)
    assert(partitions >= 0)
    assert(primaryPartitions != null)
    assert(backupPartitions != null)

    /**
     * A None name resolves to "<default>", which is the value equals and hashCode use.
     */
    @impl final val name: String = n.getOrElse("<default>")

    /**
     * Copies every field but replaces both partition sequences with empty ones. It passes
     * Option(name), so a resolved "<default>" carries over as Some("<default>"), and the copy
     * equals the original.
     */
    @impl def history: VisorCache =
        new VisorCacheImpl(
            Option(name),
            mode,
            memorySize,
            size,
            nearSize,
            dhtSize,
            primarySize,
            offHeapAllocatedSize,
            offHeapEntriesCount,
            swapSize,
            swapKeys,
            createTime,
            readTime,
            writeTime,
            commitTime,
            rollbackTime,
            reads,
            writes,
            hits,
            misses,
            txCommits,
            txRollbacks,
            partitions,
            Seq.empty[(Int, Int)],
            Seq.empty[(Int, Int)])

    /**
     * Only name is compared, against any VisorCache, so two instances with different metrics for
     * the same cache are equal.
     */
    override def equals(obj: Any): Boolean = obj match {
        case c: VisorCache => c.name == name
        case _ => false
    }

    override def hashCode(): Int = {
        name.hashCode()
    }
}

/** Companion helper object. */
object VisorCacheImpl extends Serializable {
    /**
     * Reads eleven values from metrics: five times (create, read, write, commit, rollback) and six
     * counts (reads, writes, hits, misses, tx commits, tx rollbacks).
     */
    def apply(
        n: Option[String],
        mode: GridCacheMode,
        memorySize: Long,
        size: Int,
        nearSize: Int,
        dhtSize: Int,
        primarySize: Int,
        offHeapAllocatedSize: Long,
        offHeapEntriesCount: Long,
        swapSize: Long,
        swapKeys: Long,
        partitions: Int,
        primaryPartitions: Seq[(Int, Int)],
        backupPartitions: Seq[(Int, Int)],
        metrics: GridCacheMetrics) = {
        assert(metrics != null)

        new VisorCacheImpl(
            n,
            mode,
            memorySize,
            size,
            nearSize,
            dhtSize,
            primarySize,
            offHeapAllocatedSize,
            offHeapEntriesCount,
            swapSize,
            swapKeys,
            metrics.createTime,
            metrics.readTime,
            metrics.writeTime,
            metrics.commitTime,
            metrics.rollbackTime,
            metrics.reads,
            metrics.writes,
            metrics.hits,
            metrics.misses,
            metrics.txCommits,
            metrics.txRollbacks,
            partitions,
            primaryPartitions,
            backupPartitions
        )
    }
}

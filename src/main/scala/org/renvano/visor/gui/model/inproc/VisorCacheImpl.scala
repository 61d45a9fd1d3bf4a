/*
 * Holds a snapshot of one cache's mode, sizes, partition lists and metric values. The companion
 * apply unpacks a GridCacheMetrics object into the constructor's timing and counter fields. The
 * history method copies the snapshot with both partition lists emptied. Equality and hashing
 * depend on the name alone.
 */
package org.renvano.visor.gui.model.inproc

import org.renvano.grid.cache._
import org.renvano.visor.gui.model.VisorCache
import org.renvano.grid.util.scala.impl

/**
 * Data transfer object for `GridCache`.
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
    @impl val backupPartitions: Seq[(Int, Int)]) extends VisorCache {
    // Assertions.
    assert(mode != null)
    // Only the sizes and the partition count are checked for being non-negative; off-heap, swap,
    // timing and counter values are not checked.
    assert(memorySize >= 0)
    assert(size >= 0)
    assert(nearSize >= 0)
    assert(dhtSize >= 0)
    assert(primarySize >= 0)
    assert(partitions >= 0)
    assert(primaryPartitions != null)
    assert(backupPartitions != null)

    /**
     * A None name becomes "<default>", so an unnamed cache still has a name to compare and hash,
     * and it matches one explicitly named "<default>".
     */
    @impl final val name = n.getOrElse("<default>")

    /**
     * Every field is carried over except the two partition lists, which become empty; passing
     * Option(name) keeps the resolved name.
     */
    @impl def history: VisorCache = new VisorCacheImpl(Option(name), mode, memorySize, size, nearSize, dhtSize,
        primarySize, offHeapAllocatedSize, offHeapEntriesCount, swapSize, swapKeys, createTime, readTime,
        writeTime, commitTime, rollbackTime, reads, writes, hits, misses, txCommits, txRollbacks, partitions,
        Seq.empty, Seq.empty)

    /**
     * Any VisorCache with the same name counts as equal, whatever its sizes or metrics, so a
     * snapshot and its history copy compare equal.
     */
    override def equals(obj: scala.Any): Boolean = {
        obj!= null && obj.isInstanceOf[VisorCache] &&
            obj.asInstanceOf[VisorCache].name == name
    }

    override def hashCode(): Int = name.hashCode
}

object VisorCacheImpl extends Serializable {
    def apply(n: Option[String], mode: GridCacheMode, memorySize: Long, size: Int, nearSize: Int, dhtSize: Int,
        primarySize: Int, offHeapAllocatedSize: Long, offHeapEntriesCount: Long, swapSize: Long, swapKeys: Long,
        partitions: Int, primaryPartitions: Seq[(Int, Int)], backupPartitions: Seq[(Int, Int)],
        metrics: GridCacheMetrics): VisorCacheImpl = {
        // The metrics must be non-null; its eleven timing and counter values fill the constructor
        // slots between swapKeys and partitions.
        assert(metrics != null)

        new VisorCacheImpl(n, mode, memorySize, size, nearSize, dhtSize, primarySize, offHeapAllocatedSize,
            offHeapEntriesCount, swapSize, swapKeys, metrics.createTime, metrics.readTime, metrics.writeTime,
            metrics.commitTime, metrics.rollbackTime, metrics.reads, metrics.writes, metrics.hits, metrics.misses,
            metrics.txCommits, metrics.txRollbacks, partitions, primaryPartitions, backupPartitions)
    }
}

/*
 * Builds an immutable, serializable snapshot of one cache as seen from the local node: sizes,
 * memory, swap and off-heap figures, operation metrics, per-partition entry counts and replication
 * metrics. The companion apply reads all of these from the live cache and passes them to the
 * constructor, whose asserts check the size fields and partition lists. The history method makes
 * the lighter copy that drops the per-partition lists. Equality and hashing use only the name, so
 * snapshots of the same cache taken at different times compare equal.
 */
package org.renvano.visor.gui.model.impl.data

import org.renvano.visor.gui.model.data.{VisorDrReceiverCacheMetrics, VisorDrSenderCacheMetrics, VisorCache}
import org.renvano.grid.kernal.GridEx
import org.renvano.grid.cache._
import org.renvano.grid.util.scala.impl
import org.renvano.grid.GridException
import scala.collection.JavaConversions._

/**
 * Data transfer object for [[GridCache]].
 */
@SerialVersionUID(0L)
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
    @impl val backupPartitions: Seq[(Int, Int)],
    @impl val drSendMetrics: Option[VisorDrSenderCacheMetrics],
    @impl val drReceiveMetrics: Option[VisorDrReceiverCacheMetrics]
    ) extends VisorCache {
    // swapSize and swapKeys are left unchecked because apply stores -1 in both when swap figures
    // cannot be read.
    assert(mode != null)
    assert(memorySize >= 0)
    assert(size >= 0)
    assert(nearSize >= 0)
    assert(dhtSize >= 0)
    assert(primarySize >= 0)
    assert(partitions >= 0)
    assert(primaryPartitions != null)
    assert(backupPartitions != null)

    /** Cache name. */
    @impl final val name: String = n getOrElse "<default>"

    /** Copy without partitions sizes. */
    @impl def history: VisorCache = new VisorCacheImpl(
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
        Seq.empty,
        Seq.empty,
        drSendMetrics,
        drReceiveMetrics
    )

    /**
     * Any VisorCache with the same name is equal, whatever its other figures, including objects of
     * other VisorCache classes.
     */
    override def equals(obj: scala.Any): Boolean = {
        if (obj.isInstanceOf[VisorCache]) {
            val that = obj.asInstanceOf[VisorCache]

            return that.name == name
        }
        else {
            false
        }
    }

    /**
     * This hashes the name alone, which matches equals.
     */
    override def hashCode(): Int = {
        name.hashCode
    }
}

/**
 * Companion object that does initialization of the data transfer object.
 */
object VisorCacheImpl extends Serializable {
    /**
     * Create data transfer object for given cache.
     *
     * @param g Grid.
     * @param cache Cache.
     * @return Newly created data transfer object.
     */
    def apply(
        g: GridEx,
        cache: GridCache[_, _],
        samplingEnabled: Boolean,
        sample: Int
    ): VisorCacheImpl = {
        assert(g != null)
        assert(cache != null)

        // Cache mode.
        val mode = cache.configuration.getCacheMode

        // Partition lists are gathered only for a partitioned cache whose distribution mode is not
        // CLIENT_ONLY. Otherwise both lists stay empty.
        val partitioned = mode == GridCacheMode.PARTITIONED &&
            cache.configuration().getDistributionMode() != GridCacheDistributionMode.CLIENT_ONLY

        var swapSize = 0L
        var swapKeys = 0L

        // A GridException from either swap call sets both values to -1 as an "unavailable" marker.
        // Any other exception propagates out of apply.
        try {
            swapSize = cache.swapSize
            swapKeys = cache.swapKeys
        }
        catch {
            case ignore: GridException => {
                swapSize = -1
                swapKeys = -1
            }
        }

        // Copy only primary and backup partitions sizes.
        val n = g.localNode

        // Each pair is (partition id, entry count of that partition here), taken from the
        // affinity's primary or backup partitions for the local node.
        val pps = if (partitioned) cache.affinity.primaryPartitions(n).map(p => p -> cache.entrySet(p).size).toSeq else Seq.empty
        val bps = if (partitioned) cache.affinity.backupPartitions(n).map(p => p -> cache.entrySet(p).size).toSeq else Seq.empty

        // Get cache metrics for this node.
        val m = cache.metrics()

        val size = cache.size
        // dhtSize is computed as size minus near, so size 100 and near 30 give 70.
        val near = cache.nearSize

        // If sampling is on, sample is positive and the cache holds more entries than sample,
        // memory is estimated. The memory sizes of the first sample entries are summed, then
        // scaled by size/sample. For example, 10 entries totalling 2,000 bytes in a 1,000-entry
        // cache give 2000 / 10 * 1000 = 200,000. The scaling uses Float, so large totals lose
        // precision. Otherwise the memory sizes of every entry are summed.
        new VisorCacheImpl(
            Option(cache.name()),
            mode,
            if (samplingEnabled && sample > 0 && size > sample)
                (cache.entrySet().take(sample).foldLeft(0L)((x, e) => x + e.memorySize()).toFloat / sample.toFloat * size.toFloat).toLong
            else
                cache.entrySet().foldLeft(0L)((x, e) => x + e.memorySize()),
            size,
            near,
            size - near,
            cache.primarySize,
            cache.offHeapAllocatedSize,
            cache.offHeapEntriesCount,
            swapSize,
            swapKeys,
            m.createTime,
            m.readTime,
            m.writeTime,
            m.commitTime,
            m.rollbackTime,
            m.reads,
            m.writes,
            m.hits,
            m.misses,
            m.txCommits,
            m.txRollbacks,
            cache.affinity.partitions,
            pps,
            bps,
            VisorDrSenderCacheMetricsImpl.toOption(g, cache),
            VisorDrReceiverCacheMetricsImpl.toOption(cache)
        )
    }
}

/*
 * Builds a serializable snapshot of one cache as seen from the local node: sizes, swap usage,
 * per-partition entry counts, operation and transaction metrics, and DR sender and receiver
 * metrics. The companion's apply reads these figures from a live GridCache and passes them to the
 * constructor, which asserts that the core size fields are non-negative. The history method copies
 * a snapshot but drops its partition lists. Equality and hashing use only the resolved cache name,
 * so two snapshots of the same cache are equal even when their figures differ.
 */
package org.renvano.visor.gui.model.impl.data

import scala.collection.JavaConversions._
import org.renvano.grid._
import org.renvano.grid.cache._
import org.renvano.grid.kernal._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.data.{VisorCache, VisorDrReceiverCacheMetrics, VisorDrSenderCacheMetrics}

/**
 * Data transfer object for cache data.
 */
@SerialVersionUID(0L)
class VisorCacheImpl (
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
    @impl val drReceiveMetrics: Option[VisorDrReceiverCacheMetrics]) extends VisorCache {
    // Swap fields are not checked here because apply stores -1 in them when reading swap fails.
    assert(mode != null)
    assert(memorySize >= 0)
    assert(size >= 0)
    assert(nearSize >= 0)
    assert(dhtSize >= 0)
    assert(primarySize >= 0)
    assert(partitions >= 0)
    assert(primaryPartitions != null)
    assert(backupPartitions != null)

    /** Node cache name. */
    @impl final val name: String = n.getOrElse("<default>")

    /**
     * Create history item from this cache.
     *
     * @return Newly created history item.
     */
    @impl def history =
        // The name is passed back wrapped, so a cache named "<default>" keeps that name rather
        // than resolving again from None.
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
            readTime, writeTime,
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
     * Any VisorCache with the same name matches, whatever its figures, and this agrees with the
     * name-based hashCode.
     */
    override def equals(obj: Any) = obj match {
        case c: VisorCache => c.name == name
        case _ => false
    }

    override def hashCode() = name.hashCode
}

/**
 * Companion object.
 */
object VisorCacheImpl extends Serializable {
    /**
     * Create data transfer object for given cache.
     *
     * @param g Grid instance.
     * @param cache Cache instance.
     * @param samplingEnabled If `true` then enable sampling mode.
     * @param sample Sampling size, if `0` then all entries are used.
     */
    def apply(
        g: GridEx,
        cache: GridCache[_, _],
        samplingEnabled: Boolean,
        sample: Int): VisorCacheImpl = {
        assert(g != null)
        assert(cache != null)

        // Size and near size are read once and reused, so the DHT size passed below is size minus
        // near. For example, 100 entries with 30 near gives 70.
        val size = cache.size
        val near = cache.nearSize
        val set = cache.entrySet()
        val mode = cache.configuration.getCacheMode
        val distributionMode = cache.configuration().getDistributionMode
        // Replicated caches and client-only partitioned caches count as not partitioned, and so
        // get empty partition lists.
        val partitioned = mode == GridCacheMode.PARTITIONED &&
            distributionMode != GridCacheDistributionMode.CLIENT_ONLY

        var swapSize = 0L
        var swapKeys = 0L

        // A GridException while reading swap leaves both swap figures at -1 instead of failing the
        // whole snapshot.
        try {
            swapSize = cache.swapSize
            swapKeys = cache.swapKeys
        }
        catch {
            case e: GridException =>
                swapSize = -1
                swapKeys = -1
        }

        val node = g.localNode

        val pps =
            if (partitioned)
                // Each primary partition of the local node is paired with its entry count, for
                // example partition 5 with 12 entries gives (5, 12).
                cache.affinity.primaryPartitions(node).map(p => p -> cache.entrySet(p).size).toSeq
            else
                Seq.empty

        val bps =
            if (partitioned)
                cache.affinity.backupPartitions(node).map(p => p -> cache.entrySet(p).size).toSeq
            else
                Seq.empty

        val m = cache.metrics

        /**
         * Memory size is being taken in sampling manner.
         * The size of sample is configurable.
         * If sampling enabled extrapolation is used to calculate full value.
         */
        val memorySize =
            // Extrapolation needs sampling on, a positive sample and more entries than the sample;
            // otherwise every entry is summed. With sample 10, size 1000 and the first 10 entries
            // using 5000 bytes, the result is 5000 / 10 * 1000 = 500000.
            if (samplingEnabled && sample > 0 && size > sample)
                (set.take(sample).foldLeft(0L)(_ + _.memorySize()) / sample.toFloat * size).toLong
            else
                set.foldLeft(0L)(_ + _.memorySize())

        new VisorCacheImpl(
            Option(cache.name),
            mode,
            memorySize,
            size,
            near,
            size - near,
            cache.primarySize,
            cache.offHeapAllocatedSize(),
            cache.offHeapEntriesCount(),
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

package org.renvano.visor.gui.model.data

import org.apache.ignite.cache.CacheMode
import org.apache.ignite.lang.IgniteUuid

/**
  * Cache descriptor with caches related data.
  */
class VisorCacheWrapper(
    private val descriptor: VisorCacheDescriptor,
    val size: Long,
    val primarySize: Long,
    val nearSize: Int
) {
    /** Cache metrics. */
    private var metricsMin: VisorCacheMetricsMin = _

    /**
      * @return Cache metrics.
      */
    def getMetrics: VisorCacheMetricsMin = metricsMin

    /**
      * @param metrics Cache metrics.
      */
    def setMetrics(metrics: VisorCacheMetricsMin): Unit = {
        // Replaces the whole snapshot at once; passing null makes the heap and off-heap accessors
        // below report 0 again.
        metricsMin = metrics
    }

    /**
      * @return Cache dynamic deployment ID.
      */
    def dynamicDeploymentId(): IgniteUuid = descriptor.dynamicDeploymentId

    /**
      * @return Cache name.
      */
    def name(): String = descriptor.name

    /**
      * @return Cache group.
      */
    def group(): String = descriptor.group

    /**
      * @return Cache mode.
      */
    def mode(): CacheMode = descriptor.mode

    /**
      * @return Whether cache is system.
      */
    def system(): Boolean = descriptor.system

    /**
      * @return Whether cache is near.
      */
    def near(): Boolean = descriptor.near

    /**
      * @return Number of partitions.
      */
    def partitions(): Int = descriptor.partitions

    /**
     * Metrics stay null until setMetrics is called, so this and the following accessors return 0
     * instead of throwing; a cache without metrics yet looks empty.
     */
    def offHeapEntriesCount: Long =
        if (metricsMin == null) 0 else metricsMin.offHeapEntriesCount

    def offHeapAllocatedSize: Long =
        if (metricsMin == null) 0 else metricsMin.offHeapAllocatedSize

    def offHeapPrimaryEntriesCount: Long =
        if (metricsMin == null) 0 else metricsMin.offHeapPrimaryEntriesCount

    def offHeapBackupEntriesCount: Long =
        if (metricsMin == null) 0 else metricsMin.offHeapBackupEntriesCount

    def heapEntriesCount: Long =
        if (metricsMin == null) 0 else metricsMin.heapEntriesCount
}

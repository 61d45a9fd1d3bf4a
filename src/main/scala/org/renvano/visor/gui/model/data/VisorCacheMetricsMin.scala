/*
 * Holds one cache's metrics snapshot: running totals as Long, per-second rates and partition
 * counts as Int, plus query metrics.
 */
package org.renvano.visor.gui.model.data

import org.apache.ignite.internal.visor.query.VisorQueryMetrics

/**
 * VisorCacheWrapper stores one of these through setMetrics and reads its off-heap and heap counts
 * from it, returning 0 while none is set.
 */
case class VisorCacheMetricsMin(
    reads: Long,
    readsPerSecond: Int,
    writes: Long,
    puts: Long,
    putsPerSecond: Int,
    removals: Long,
    removalsPerSecond: Int,
    hits: Long,
    misses: Long,
    commits: Long,
    commitsPerSecond: Int,
    rollbacks: Long,
    rollbacksPerSecond: Int,
    totalPartitionsCount: Int,
    rebalancingPartitionsCount: Int,
    offHeapAllocatedSize: Long,
    offHeapEntriesCount: Long,
    offHeapPrimaryEntriesCount: Long,
    offHeapBackupEntriesCount: Long,
    heapEntriesCount: Long,
    queryMetrics: VisorQueryMetrics
)

package org.renvano.visor.gui.tabs.data

import org.renvano.grid.cache.GridCacheMode

/**
 * Row in cache table with cache statistics.
 */
case class VisorCacheRow(
    /** Cache name. */
    name: String,
    /** Cache mode. */
    mode: GridCacheMode,
    /** Memory size. */
    memSize: Long,
    /** Average memory size. */
    avgMemSize: Long,
    /** Cache size. */
    size: Int,
    /** Near cache size. */
    nearSize: Int,
    /** DHT cache size. */
    dhtSize: Int,
    /** Primary cache size. */
    primSize: Int,
    /** Cache hits. */
    hits: Int,
    /** Cache misses. */
    misses: Int,
    /** Cache hit ratio. */
    hitRatio: Double,
    /** Number of cache reads. */
    reads: Int,
    /** Number of cache writes. */
    writes: Int,
    /** Cache read ratio. */
    readRatio: Double,
    /** Number of transaction commits. */
    commits: Int,
    /** Number of transaction rollbacks. */
    rollbacks: Int,
    /** Transaction commit ratio. */
    commitRatio: Double
)

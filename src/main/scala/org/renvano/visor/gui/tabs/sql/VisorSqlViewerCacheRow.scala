package org.renvano.visor.gui.tabs.sql

import org.renvano.grid.cache.GridCacheMode

/**
 * Cache attributes entry for table model.
 */
case class VisorSqlViewerCacheRow(
    /** Cache name. */
    name: String,

    /** Partitioned, REPLICATED or LOCAL cache mode. */
    mode: GridCacheMode,

    /** Total memory needed to store cache data. */
    memory: Long,

    /** Total cache size (see `cache.size()` method). */
    size: Long,

    /** Whether this cache is query-able. */
    indexing: Boolean
)

package org.renvano.visor.gui.tabs.sql

import org.apache.ignite.cache.CacheMode

/**
 * SQL viewer cache table row object.
 */
case class VisorSqlViewerCacheRow(
    name: String,
    sqlSchema: String,
    mode: CacheMode,
    near: Boolean,
    onHeapSize: Long,
    offHeapSize: Long,
    nearSize: Int,
    indexing: Boolean,
    executions: Int,
    failures: Int,
    minimumTime: Long,
    averageTime: Double,
    maximumTime: Long,
    queryNodeCnt: Int
)

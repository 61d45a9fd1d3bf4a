/*
 * Enumerates a cache-metrics reset's outcome on one node: pending, succeeded or failed.
 */
package org.renvano.visor.gui.tabs.data

/**
 * Status of reset cache metrics task.
 */
object VisorCacheResetMetricsStatus extends Enumeration {
    type VisorCacheResetMetricsStatus = Value

    val PENDING = Value("PENDING")
    val SUCCESS = Value("SUCCESS")
    val FAILED = Value("FAILED")
}

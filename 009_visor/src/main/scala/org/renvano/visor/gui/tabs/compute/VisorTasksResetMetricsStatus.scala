/*
 * Enumerates the three states a node's reset row goes through: pending, then succeeded or failed.
 */
package org.renvano.visor.gui.tabs.compute

/**
 * ResetMetrics status enumeration.
 */
object VisorTasksResetMetricsStatus extends Enumeration {
    type VisorTasksResetMetricsStatus = Value

    val PENDING = Value("PENDING")
    val SUCCESS = Value("SUCCESS")
    val FAILED = Value("FAILED")
}

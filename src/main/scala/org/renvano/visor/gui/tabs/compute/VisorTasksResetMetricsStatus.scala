package org.renvano.visor.gui.tabs.compute

/**
 * Task metrics reset status enumeration.
 */
private object VisorTasksResetMetricsStatus extends Enumeration {
    /**
     * Lets importers name the status type, which is this enumeration's Value.
     */
    type VisorTasksResetMetricsStatus = Value

    /** Pending status. */
    val PENDING = Value("PENDING")

    /** Success status. */
    val SUCCESS = Value("SUCCESS")

    /** Failure status. */
    val FAILED = Value("FAILED")
}

package org.renvano.visor.gui.tabs.data

/**
 * Cache metrics reset status enumeration.
 */
private object VisorCacheResetMetricsStatus extends Enumeration {
    /**
     * Lets importers name the status type, which is this enumeration's Value.
     */
    type VisorCacheResetMetricsStatus = Value

    /** Pending status. */
    val PENDING = Value("PENDING")

    /** Success status. */
    val SUCCESS = Value("SUCCESS")

    /** Failure status. */
    val FAILED = Value("FAILED")
}

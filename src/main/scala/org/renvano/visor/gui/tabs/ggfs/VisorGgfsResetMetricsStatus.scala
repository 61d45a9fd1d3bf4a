package org.renvano.visor.gui.tabs.ggfs

/**
 * Visor GGFS reset metrics status enum.
 */
private object VisorGgfsResetMetricsStatus extends Enumeration {
    type VisorGgfsResetMetricsStatus = Value

    val PENDING = Value("PENDING")
    val SUCCESS = Value("SUCCESS")
    val FAILED = Value("FAILED")
}

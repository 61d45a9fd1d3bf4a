/*
 * Lists the three states a node goes through while its GGFS metrics are being reset.
 */
package org.renvano.visor.gui.tabs.ggfs

/** Enumeration of possible GGFS reset metrics states. */
object VisorGgfsResetMetricsStatus extends Enumeration {
    type VisorGgfsResetMetricsStatus = Value

    val PENDING = Value("PENDING")
    val SUCCESS = Value("SUCCESS")
    val FAILED = Value("FAILED")
}

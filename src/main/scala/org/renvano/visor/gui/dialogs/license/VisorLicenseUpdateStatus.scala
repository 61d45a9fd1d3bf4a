/*
 * Lists the per-node states of a license update: pending, succeeded or failed.
 */
package org.renvano.visor.gui.dialogs.license

/**
 * Live version of Visor license update statuses enumeration.
 */
private[license] object VisorLicenseUpdateStatus extends Enumeration {
    type VisorLicenseUpdateStatus = Value

    val PENDING = Value("PENDING")
    /**
     * SUCCESS shows as UPDATED, not SUCCESS.
     */
    val SUCCESS = Value("UPDATED")
    val FAILED = Value("FAILED")
}

/*
 * Lists the license update states; SUCCESS is named "UPDATED", so its toString differs from the
 * field name.
 */
package org.renvano.visor.gui.dialogs.license

/**
 * License update status.
 */
private[license] object VisorLicenseUpdateStatus extends Enumeration {
    type VisorLicenseUpdateStatus = Value
    val PENDING = Value("PENDING")
    val SUCCESS = Value("UPDATED")
    val FAILED = Value("FAILED")
}

/*
 * Lists the three states of one instance's format: PENDING, then SUCCESS or FAILED.
 */
package org.renvano.visor.gui.tabs.ggfs

/**
  * GGFS format operation status.
  */
object VisorGgfsFormatStatus extends Enumeration {
    type VisorGgfsFormatStatus = Value

    val PENDING = Value("PENDING")
    val SUCCESS = Value("SUCCESS")
    val FAILED = Value("FAILED")
}

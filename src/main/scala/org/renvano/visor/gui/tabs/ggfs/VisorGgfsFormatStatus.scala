/*
 * Lists GGFS format states; toString of each value returns the string passed to Value.
 */
package org.renvano.visor.gui.tabs.ggfs

/**
 * Visor GGFS format status enum.
 */
private object VisorGgfsFormatStatus extends Enumeration {
    type VisorGgfsFormatStatus = Value

    val PENDING = Value("PENDING")
    val SUCCESS = Value("SUCCESS")
    val FAILED = Value("FAILED")
}

/*
 * Per-node GC outcome, with the display names that the table shows.
 */
package org.renvano.visor.gui.dialogs.gc

/**
 * GC status enumeration.
 */
private[gc] object VisorGcStatus extends Enumeration {
    type VisorGcStatus = Value

    val PENDING = Value("PENDING")
    val GCED = Value("GCed")
    val FAILED = Value("FAILED")
}

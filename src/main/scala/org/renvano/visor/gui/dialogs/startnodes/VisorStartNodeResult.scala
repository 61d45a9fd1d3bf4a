/*
 * Holds one host's start-node outcome; the error message defaults to null.
 */
package org.renvano.visor.gui.dialogs.startnodes

/**
 * Result row.
 */
private case class VisorStartNodeResult(
    host: String,
    ok: Boolean,
    errMsg: String = null
) {
    // Constructing a result with a null host throws an AssertionError.
    assert(host != null)
}

package org.renvano.visor.gui.dialogs.startnodes

/**
 * Result of operation.
 *
 * @param host Host.
 * @param ok OK status.
 * @param errMsg Error message.
 */
private case class Result(host: String, ok: Boolean, errMsg: String = null) {
    // Every result must name its host; only errMsg may be null.
    assert(host != null)
}

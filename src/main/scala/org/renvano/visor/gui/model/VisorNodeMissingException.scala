package org.renvano.visor.gui.model

import java.util.UUID

/**
 * Factory for node missing exceptions.
 */
object VisorNodeMissingException extends Serializable {
    /**
     * @param msg Error message.
     */
    def apply(msg: String) = new VisorNodeMissingException(msg)

    /**
     * @param nid Node ID.
     */
    def apply(nid: UUID) = new VisorNodeMissingException("Node not found: " + nid)
}

/**
 * Node missing exception.
 *
 * @param msg Error message.
 */
class VisorNodeMissingException(msg: String) extends Exception(msg)

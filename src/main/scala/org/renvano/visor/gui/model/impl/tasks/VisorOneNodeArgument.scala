package org.renvano.visor.gui.model.impl.tasks

import java.util.UUID

/**
 * Base class for Visor arguments with node ID.
 */
trait VisorOneNodeArgument extends Serializable {
    /** ID of node this argument targeted to. */
    val nodeId: UUID
}

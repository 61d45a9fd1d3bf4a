package org.renvano.visor.gui.model.data

import java.util.UUID

import org.renvano.grid.GridUuid

/**
 * Deployment event.
 */
@SerialVersionUID(0L)
class VisorGridDeploymentEvent(
    typeId: Int,
    id: GridUuid,
    name: String,
    nid: UUID,
    timestamp: Long,
    message: String,
    val alias: String
) extends VisorGridEvent(typeId, id, name, nid, timestamp, message)

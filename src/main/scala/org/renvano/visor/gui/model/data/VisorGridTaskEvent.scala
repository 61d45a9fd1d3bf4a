package org.renvano.visor.gui.model.data

import java.util.UUID

import org.renvano.grid.GridUuid

/**
 * Task event.
 */
@SerialVersionUID(0L)
class VisorGridTaskEvent(
    typeId: Int,
    id: GridUuid,
    name: String,
    nid: UUID,
    timestamp: Long,
    message: String,
    val taskName: String,
    val taskClassName: String,
    val taskSessionId: GridUuid,
    val internal: Boolean
) extends VisorGridEvent(typeId, id, name, nid, timestamp, message)

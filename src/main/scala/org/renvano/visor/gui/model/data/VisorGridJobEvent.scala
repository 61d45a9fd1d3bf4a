package org.renvano.visor.gui.model.data

import java.util.UUID

import org.renvano.grid.GridUuid

/**
 * Job event.
 */
@SerialVersionUID(0L)
class VisorGridJobEvent(
    typeId: Int,
    id: GridUuid,
    name: String,
    nid: UUID,
    timestamp: Long,
    message: String,
    val taskName: String,
    val taskClassName: String,
    val taskSessionId: GridUuid,
    val jobId: GridUuid
) extends VisorGridEvent(typeId, id, name, nid, timestamp, message)

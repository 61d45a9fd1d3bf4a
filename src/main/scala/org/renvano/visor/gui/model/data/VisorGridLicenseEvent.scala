package org.renvano.visor.gui.model.data

import java.util.UUID

import org.renvano.grid.GridUuid

/**
 * License event.
 */
@SerialVersionUID(0L)
class VisorGridLicenseEvent (
    typeId: Int,
    id: GridUuid,
    name: String,
    nid: UUID,
    timestamp: Long,
    message: String,
    val licenseId: UUID
) extends VisorGridEvent(typeId, id, name, nid, timestamp, message)

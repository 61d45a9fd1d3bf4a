package org.renvano.visor.gui.model.data

import java.util.UUID
import org.renvano.grid.GridUuid

/**
 * Grid event.
 */
@SerialVersionUID(0L)
class VisorGridEvent(
    val typeId: Int,
    val id: GridUuid,
    val name: String,
    val nid: UUID,
    val timestamp: Long,
    val message: String
) extends Serializable

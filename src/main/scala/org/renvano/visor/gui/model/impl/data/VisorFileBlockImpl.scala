package org.renvano.visor.gui.model.impl.data

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.data.VisorFileBlock
import org.renvano.grid.util.GridUtils._

/** Visor file block implementation. */
class VisorFileBlockImpl(
    input: Array[Byte],
    @impl val offset: Long,
    @impl val lastModified: Long,
    @impl val size: Long,
    @impl val path: String
) extends VisorFileBlock with Serializable {
    /** Whether or not block data are zipped. */
    @impl val zipped = input.length > 512

    /** Data block. */
    @impl val data = if (zipped) zipBytes(input) else input
}

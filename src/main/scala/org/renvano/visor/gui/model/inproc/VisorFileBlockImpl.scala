package org.renvano.visor.gui.model.inproc

import org.renvano.visor.gui.model.VisorFileBlock
import org.renvano.grid.util.GridUtils._
import org.renvano.grid.util.scala.impl

/**
 * File block implementation.
 */
class VisorFileBlockImpl(
    input: Array[Byte],
    @impl val markerPos: Long,
    @impl val lastModified: Long,
    @impl val fileSize: Long,
    @impl val filePath: String
) extends VisorFileBlock with Serializable {
    // Indicates that block contains zipped data: blocks larger than 512 bytes are zipped.
    @impl val isZip = input.length > 512

    // Block data, zipped if needed.
    @impl val data = if (isZip) zipBytes(input) else input
}

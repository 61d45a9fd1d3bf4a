package org.renvano.visor.gui.model.impl.data

import org.renvano.grid.util.GridUtils._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.data.VisorFileBlock

/**
 * Contains contents of the file block.
 */
class VisorFileBlockImpl(
    input: Array[Byte],
    @impl val markerPos: Long,
    @impl val lastModified: Long,
    @impl val fileSize: Long,
    @impl val filePath: String
) extends VisorFileBlock with Serializable {
    // Whether or not data was zipped.
    @impl val isZip = input.length > 512

    // Optionally zipped data.
    @impl val data = if (isZip) zipBytes(input) else input
}

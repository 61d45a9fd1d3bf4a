/*
 * Supplies defaults so subclasses need only a name and root: prefetch does nothing, and both space
 * figures are -1, which makes the inherited spaceFree -1 too.
 */
package org.renvano.visor.fs

import org.renvano.grid.util.scala.impl

/**
 * Adapter for `VisorFileSystem` with default implementation for some methods.
 *
 * @param protocol Protocol of this file system.
 */
abstract class VisorFileSystemAdapter(
   @impl val protocol: VisorFileProtocol.VisorFileProtocol) extends VisorFileSystem {
    assert(protocol != null)

    @impl def prefetch(files: List[VisorFile], depth: Int) {}

    @impl def spaceTotal: Long = -1

    @impl def spaceUsed: Long = -1
}

package org.renvano.visor.gui.tabs.fsmanager

import org.renvano.visor.fs.VisorFileCached

/**
 * Represents information about files being cut/copied/pasted.
 *
 * @param files List of files being copied.
 * @param move `True` if cut operation issued, `false` otherwise, i.e. in case of copy operation.
 */
case class VisorFileTransfer(files: Seq[VisorFileCached], move: Boolean)

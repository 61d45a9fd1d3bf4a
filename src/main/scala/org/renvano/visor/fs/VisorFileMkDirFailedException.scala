package org.renvano.visor.fs

import java.io.IOException

/**
 * A folder could not be created.
 *
 * @param folder Folder.
 */
class VisorFileMkDirFailedException(val folder: VisorFile) extends IOException("Failed to create folder: " + folder)

package org.renvano.visor.fs.local

import java.nio.file.Files

import org.renvano.visor.fs.VisorFile

/**
 * Temporary local file.
 *
 * @param f Origin file to take extension from.
 */
class VisorTempLocalFile(f: VisorFile)
    extends VisorLocalFile(VisorLocalFileSystem.homeFS, Files.createTempFile(null, "." + f.extension.getOrElse("tmp")))

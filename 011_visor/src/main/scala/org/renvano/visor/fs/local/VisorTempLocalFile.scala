package org.renvano.visor.fs.local

import java.nio.file.Files

import org.renvano.visor.fs.VisorFile

/**
 * `File` that represents temporary local file.
 */
class VisorTempLocalFile(f: VisorFile) extends VisorLocalFile(
    VisorLocalFileSystem.homeFS,
    Files.createTempFile(null, "." + f.extension.getOrElse("tmp"))) {
    // No-op.
}

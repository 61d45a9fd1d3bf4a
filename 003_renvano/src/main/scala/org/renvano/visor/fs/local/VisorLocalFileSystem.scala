package org.renvano.visor.fs.local

import org.renvano.visor.fs.VisorFileProtocol._
import org.renvano.visor.fs.VisorFileSystem
import java.io._
import org.renvano.grid.util.scala.impl

/**
 * Local file system.
 */
class VisorLocalFileSystem(file: File) extends VisorFileSystem {
    // The root is found by walking File parents, so a relative path such as a/b yields a as the
    // root.
    assert(file != null)

    /** Walks up the parents of the given file to the top-most one. */
    private[this] def findRoot(root: File): File =
        if (root.getParentFile != null) findRoot(root.getParentFile) else root

    /** File system root file. */
    private[this] val rootFile = findRoot(file)

    @impl val protocol = FILE

    @impl val root = new VisorLocalFile(this, rootFile.toPath)

    @impl val name = rootFile.getPath

    @impl val separatorChar = File.separatorChar

    @impl def spaceMetrics: (Long, Long, Long) = {
        // Returns total, used and free bytes, where used is total minus free, e.g. 100 total and
        // 40 free gives (100, 60, 40).
        val spaceTotal = rootFile.getTotalSpace

        val spaceFree = rootFile.getFreeSpace

        (spaceTotal, spaceTotal - spaceFree, spaceFree)
    }

}

/**
 * Companion object that contains some constants.
 */
object VisorLocalFileSystem {
    /** User home directory path on local file system. */
    private[this] val userHome = new File(System.getProperty("user.home"))

    /** Local file system instance for current user home directory. */
    lazy val homeFS = new VisorLocalFileSystem(userHome)

    /** Local file system for current user home directory. */
    lazy val home = new VisorLocalFile(homeFS, userHome.toPath)
}

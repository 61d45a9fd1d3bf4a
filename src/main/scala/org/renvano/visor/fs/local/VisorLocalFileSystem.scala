package org.renvano.visor.fs.local

import java.io._

import org.renvano.grid.util.scala.impl
import org.renvano.visor.fs._
import VisorFileProtocol._

/**
 * Local file system implementation.
 *
 * @param file File or directory representing this file system.
 */
class VisorLocalFileSystem(file: File) extends VisorFileSystem {
    assert(file != null)

    /**
     * The root is the topmost ancestor of the given file. A relative path with no parent is
     * returned as its own root.
     */
    private[this] val rootFile: File = findRoot(file)

    @impl val protocol = FILE

    @impl val root = new VisorLocalFile(this, rootFile.toPath).cached

    @impl val name: String = rootFile.getPath

    @impl val separatorChar: Char = File.separatorChar

    /**
     * Gets root of this directory.
     *
     * @param root A file inside some root, or root itself.
     * @return Root file.
     */
    private[this] def findRoot(root: File): File = {
        var r = root

        while (r.getParentFile != null)
            r = r.getParentFile

        r
    }

    /**
     * Returns (total, used, free), with used derived as total minus free. For example, 100 GB
     * total and 30 GB free gives (100, 70, 30).
     */
    @impl def spaceMetrics: (Long, Long, Long) = {
        val spaceTotal = rootFile.getTotalSpace
        val spaceFree = rootFile.getFreeSpace

        (spaceTotal, spaceTotal - spaceFree, spaceFree)
    }
}

/**
 * Local file system companion object.
 */
object VisorLocalFileSystem {
    /** User's home directory. */
    private[this] val userHome = new File(System.getProperty("user.home"))

    /** Local file system pointing to user's home. */
    lazy val homeFS = new VisorLocalFileSystem(userHome)

    /** Local file system folder representing user's home. */
    lazy val home: VisorFileCached = new VisorLocalFile(homeFS, userHome.toPath).cached
}

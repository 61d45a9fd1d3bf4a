/*
 * Defines a local file system rooted at a given java.io.File, with its name taken from that file's
 * path and its root wrapping the same file. The companion builds one for the user's home
 * directory, rooted at the home directory's topmost ancestor.
 */
package org.renvano.visor.fs.local

import org.renvano.visor.fs._

import org.renvano.grid.util.scala.impl
import java.lang.String
import java.io._

/**
 * Local Visor file system implementation.
 *
 *
 * @param rootFile Java IO file that represents root of the this local file system.
 */
class VisorLocalFileSystem(rootFile: File) extends VisorFileSystem {
    assert(rootFile != null)

    // Name of this local file system.
    @impl val name = rootFile.getPath

    // Root for this local file system (based on passed [[java.io.File]]).
    @impl val root = new VisorLocalFile(this, rootFile)

    @impl val protocol = VisorFileProtocol.FILE

    /**
     * Gets space metrics of this local file system.
     *
     * @return Tuple of total space, used space & available space.
     */
    @impl def spaceMetrics = {
        // Used space is derived as total minus free, e.g. total 500 and free 120 give (500, 380,
        // 120).
        val spaceTotal = rootFile.getTotalSpace
        val spaceFree = rootFile.getFreeSpace

        (spaceTotal, spaceTotal - spaceFree, spaceFree)
    }
}

/**
 * Companion object for [[VisorLocalFileSystem]] class.
 */
object VisorLocalFileSystem {
    /**
     * Gets Visor local file instance that represents 'home' directory in local file system.
     *
     * @return Local Visor file.
     */
    def home = {
        // Climbs from user.home to its topmost ancestor, e.g. /home/user gives root /, and returns
        // the home directory itself inside a file system rooted there.
        val userHome = new File(System.getProperty("user.home"))

        var root = userHome

        while (root.getParentFile != null) {
            root = root.getParentFile
        }

        new VisorLocalFile(new VisorLocalFileSystem(root), userHome)
    }
}

/*
 * Defines what every file system offers: a protocol, a name, a root and space metrics, plus shared
 * path lookup and identity built from those. Lookup resolves a full path by matching it against
 * the root's full name. Two instances are equal whenever protocol and name match, whatever their
 * connection state or root.
 */
package org.renvano.visor.fs

import java.io.IOException

/**
 * Abstraction for file system.
 */
trait VisorFileSystem {
    /**
     * Return if connection was broken.
     */
    def disconnected: Boolean = {
        false
    }

    /**
     * File system protocol.
     */
    def protocol: VisorFileProtocol.Value

    /**
     * File system name.
     */
    def name: String

    /**
     * @return File system full name.
     */
    def fullName: String = {
        // Joins the protocol's string and the name, so protocol GGFS with name "g" gives "ggfs:g".
        protocol + ":" + name
    }

    /**
     * File system root.
     */
    @throws(classOf[IOException])
    def root: VisorFile

    /**
     * @return File with given path or `None` if the path is not under this file system root.
     */
    def file(fullName: String): Option[VisorFile] = {
        // `root` is read again on each use here and may throw IOException. Null or non-matching
        // paths give None.
        if (fullName != null && fullName.startsWith(root.fullName))
            if (fullName.length == root.fullName.length)
                Some(root)
            else
                // Only the text after the root prefix is passed to child, so with root full name
                // "R" the path "R/x" gives child("/x").
                Some(root.child(fullName.substring(root.fullName.length)))
        else
            None
    }

    /**
     * @return Tuple3 containing available memory size, used memory size,
     *         and free memory size in bytes on this file system.
     */
    def spaceMetrics: (Long, Long, Long)

    override def equals(other: Any): Boolean = other match {
        case that: VisorFileSystem =>
            protocol == that.protocol && this.name == that.name
        case _ => false
    }

    /**
     * Hashes the same protocol and name that equals compares, so equal instances hash alike.
     */
    override def hashCode(): Int = {
        (protocol + name).hashCode
    }
}

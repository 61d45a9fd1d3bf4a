package org.renvano.visor.fs

import org.renvano.visor.fs.VisorFileProtocol._

import java.io.IOException

/**
 * File system descriptor.
 */
trait VisorFileSystem {
    /**
     * @return `True` if file system disconnected.
     */
    def disconnected = false

    /**
     * @return File system protocol.
     */
    def protocol: VisorFileProtocol

    /**
     * @return File system name.
     */
    def name: String

    /**
     * @return File system full name.
     */
    def fullName = protocol + ":" + name

    /**
     * @return File system path separator character.
     */
    def separatorChar: Char

    /**
     * @return Root file for this file system.
     */
    @throws(classOf[IOException])
    def root: VisorFile

    /**
     * Try to resolve file by it's full name.
     *
     * @param fullName File full name.
     * @return Resolved file or `None` otherwise.
     */
    def file(fullName: String): Option[VisorFile] = {
        // Matching is by plain string prefix, and root is resolved again on each use here.
        if (fullName != null && fullName.startsWith(root.fullName)) {
            if (fullName.length == root.fullName.length)
                Some(root) // Request for root.
            else
                // The part of the name after the root's full name is resolved as a child of root.
                Some(root.child(fullName.substring(root.fullName.length)))
        }
        else
            None
    }

    /**
     * @return Tuple3 with total, free and used space in bytes.
     */
    def spaceMetrics: (Long, Long, Long)

    /**
     * @return `True` is file system is available.
     */
    def available: Boolean = {
        try {
            root.exists
        }
        catch {
            // Any failure, including an IOException thrown while resolving root, counts as
            // unavailable, so callers get false rather than an exception.
            case _: Exception => false
        }
    }

    /**
     * Two file systems considered as equal if they have same protocol and name.
     */
    override def equals(other: Any) = other match {
        case that: VisorFileSystem =>
            // Must stay consistent with hashCode, which is built from the same two fields.
            this.protocol == that.protocol && this.name == that.name

        case _ => false
    }

    /**
     * File system hash code as protocol and name.
     */
    override def hashCode() = (protocol + name).hashCode

    /**
     * This text is shown in the lost-connection error messages.
     */
    override def toString = s"$protocol://$name"
}

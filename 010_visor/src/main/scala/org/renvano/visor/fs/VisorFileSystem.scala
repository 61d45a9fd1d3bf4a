/*
 * Declares what a browsable file system provides: a protocol and a name that together make up its
 * identity, a root file, optional prefetching, and space figures in which a negative value means
 * the amount is unknown.
 */
package org.renvano.visor.fs

import java.io._

import VisorFileProtocol._

/**
 * ==Overview==
 * Defines specific file system interface.
 */
trait VisorFileSystem {
    /**
     * Gets file system protocol.
     */
    def protocol: VisorFileProtocol

    /**
     * Gets file system name.
     */
    def name: String

    /**
     * Gets full name qualifying both file system protocol and file system name.
     */
    def fullName: String = protocol + ":" + name

    /**
     * Gets root file for this file system.
     *
     * @throws IOException thrown in case of any I/O error.
     */
    @throws(classOf[IOException]) def root: VisorFile

    /**
     * Pre-fetches files' information.
     *
     * @param files Files.
     * @param depth Maximum depth for recursive prefetch.
     */
    def prefetch(files: List[VisorFile], depth: Int)

    /**
     * Gets total space in bytes.
     */
    def spaceTotal: Long

    /**
     * Gets used space in bytes.
     */
    def spaceUsed: Long

    /**
     * Gets free space in bytes.
     */
    def spaceFree: Long = {
        // A negative total or used figure makes free space -1; for example, a total of 100 and
        // used of 30 gives 70.
        val t = spaceTotal

        if (t >= 0) {
            val u = spaceUsed

            if (u >= 0) t - u else -1L
        }
        else
            -1L
    }

    /**
     * Equality and hashCode use only protocol and name, so two instances for the same named file
     * system act as the same key.
     */
    override def equals(other: Any): Boolean = other match {
        case that: VisorFileSystem =>
            protocol == that.protocol &&
                name == that.name
        case _ => false
    }

    override def hashCode(): Int = (protocol + name).hashCode
}

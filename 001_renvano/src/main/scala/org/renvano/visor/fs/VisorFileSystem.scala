/*
 * Implementations supply protocol, name, root and space metrics, and the shared behaviour is built
 * from them. Identity is the pair of protocol and name, which equals, hashCode, fullName and
 * toString all use. Path lookup and the availability probe both go through root, so calling them
 * may reach the underlying storage.
 */
package org.renvano.visor.fs

/**
 * File system abstraction.
 */
trait VisorFileSystem {
    /**
     * @return `True` if file system disconnected already. `False` otherwise.
     */
    def disconnected: Boolean = false

    /**
     * Gets protocol for this file system.
     *
     * @return Protocol for this file system.
     */
    def protocol: VisorFileProtocol.VisorFileProtocol

    /**
     * Gets short name for this file system.
     *
     * @return Short name for this file system.
     */
    def name: String

    /**
     * Gets full name that uniquely identifies this file system.
     *
     * @return Full name that uniquely identifies this file system.
     */
    def fullName: String = {
        // An enumeration value prints as its name, so protocol HDFS with name "nn" gives
        // "hdfs:nn".
        protocol + ":" + name
    }

    /**
     * Gets character that is used to separate file and folder names in file system.
     * Usually it's `/` or `\`
     *
     * @return `/` or `\`.
     */
    def separatorChar: Char

    /**
     * Gets wrapper around file system root folder.
     *
     * @return Root of this file system.
     */
    @throws(classOf[java.io.IOException])
    def root: VisorFile

    /**
     * Creates file wrapper by given full name.
     * File should exist in this file system.
     *
     * @param fullName Full name.
     * @return Wrapper around file with given full name or `None` if file with given full name.
     *        does not exist in this file system.
     */
    def file(fullName: String): Option[VisorFile] =
        // root is evaluated up to three times, and each call may throw IOException. The match is a
        // plain string prefix, so a name that merely begins with root's text passes.
        if (fullName == null || !fullName.startsWith(root.fullName))
            None
        else if (fullName.length == root.fullName.length)
            Some(root)
        else {
            // The remainder after the root prefix goes to root.child, e.g. root "/data" with
            // "/data/a" gives child("/a"). Existence is not checked here.
            Some(root.child(fullName.substring(root.fullName.length)))
        }

    /**
     * Gets space metrics.
     *
     * @return Tuple (total, free, used).
     */
    def spaceMetrics: (Long, Long, Long)

    /**
     * @return `True` if this file system still available.
     */
    def available: Boolean =
        // Any exception from root or exists counts as unavailable, so a broken connection yields
        // false instead of propagating.
        try {
            root.exists
        }
        catch {
            case e: Exception => false
        }

    override def equals(other: Any): Boolean = {
        other match {
            case that: VisorFileSystem =>
                // Concrete class is ignored, so two implementations with equal protocol and name
                // compare equal.
                this.protocol == that.protocol && this.name == that.name

            case _ =>
                false
        }
    }

    /**
     * Hashes the same two fields that equals compares, keeping equal instances in the same bucket.
     */
    override def hashCode(): Int = {
        (protocol + name).hashCode
    }

    override def toString(): String = {
        // Uses "://" as the separator, unlike fullName, which uses ":".
        protocol + "://" + name
    }
}

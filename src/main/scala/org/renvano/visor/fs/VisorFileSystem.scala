/*
 * Defines what every Visor file system shares: a protocol and a name identify it, and a cached
 * root anchors all lookups. The file method resolves a full path string by checking that it lies
 * under the root's full name and handing the remainder to the root, ignoring case only for local
 * files. The available, equals and hashCode members build on the same root and identity pair, so
 * an implementation supplies only protocol, name, separator, root and space metrics.
 */
package org.renvano.visor.fs

import java.io.IOException

import org.renvano.visor.fs.VisorFileProtocol._

/**
 * Interface to provide an access to abstract file system.
 */
trait VisorFileSystem {
    /**
     * Gets disconnected property. Disconnected explorers don't have access to the file system.
     *
     * @return `True` if this FS is disconnected.
     */
    def disconnected = false

    /**
     * Gets protocol for the file system.
     *
     * @return Protocol for the file system.
     */
    def protocol: VisorFileProtocol

    /**
     * Gets displayable name for this file system.
     *
     * @return Name for this file system.
     */
    def name: String

    /**
     * Gets full file system name including file protocol.
     *
     * @return Full file system name.
     */
    def fullName = protocol + ":" + name

    /**
     * Gets name separator char.
     *
     * @return Name separator char.
     */
    def separatorChar: Char

    /**
     * Gets root path.
     *
     * @return Root path.
     */
    @throws[IOException]
    def root: VisorFileCached

    /**
     * Gets file instance for specified full name.
     *
     * @param fullName Full file name from which file name and parent name will be taken.
     * @return file instance or `None` if file with given name is not under given file system.
     */
    def file(fullName: String): Option[VisorFile] = {
        // A null name yields None rather than failing in the prefix checks below.
        if (fullName == null)
            return None

        // Check that file name is under the root of this file system.
        val under = if (protocol == VisorFileProtocol.FILE)
            // Local files compare without regard to case; every other protocol needs an exact
            // prefix match.
            startsWithIgnoreCase(fullName, root.fullName)
        else
            fullName.startsWith(root.fullName)

        if (!under)
            None
        else {
            val rfl = root.fullName.length

            // A name equal to the root's full name means the root itself was asked for.
            if (fullName.length == rfl)
                Some(root.file)
            else {
                val fileName = fullName.substring(rfl)

                // A remainder that begins with the protocol name, ignoring case, gives None; with
                // protocol ggfs, a remainder "ggfs:/x" is rejected. Otherwise, with a root full
                // name "/r", input "/r/a" passes "/a" to root.child.
                if (startsWithIgnoreCase(fileName, protocol.toString))
                    None
                else
                    Some(root.child(fileName))
            }
        }
    }

    /**
     * Tests if a case insensitive path segment starts with a test substring.
     *
     * @param s The String whose beginning is searched for the prefix.
     * @param p The prefix to be matched.
     * @return `true` if the String object starts with the specified prefix, `false` otherwise.
     */
    private def startsWithIgnoreCase(s: String, p: String) =
        s.toLowerCase startsWith p.toLowerCase

    /**
     * Gets available space metrics for this file system.
     *
     * @return Tuple with metrics.<br>First element - total size in bytes.<br>Second element - used space in bytes.<br>
     *         Third element - available space in bytes.
     */
    def spaceMetrics: (Long, Long, Long)

    /**
     * Gets availability status of this file system.
     *
     * @return `True` if file system is available.
     */
    def available: Boolean = {
        try {
            root.exists
        }
        catch {
            // Any exception from getting the root or testing it counts as unavailable instead of
            // propagating.
            case ignored: Exception =>
                false
        }
    }

    /**
     * Two file systems are equal when protocol and name match, whatever their class; hashCode
     * hashes the same pair, so equal instances share a hash.
     */
    override def equals(other: Any) = {
        other match {
            case fs: VisorFileSystem => protocol == fs.protocol && name == fs.name
            case _ => false
        }
    }

    override def hashCode() = (protocol + name).hashCode

    override def toString() = protocol + "://" + name
}

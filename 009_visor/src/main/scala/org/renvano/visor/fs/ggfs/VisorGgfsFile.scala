/*
 * Presents a path in a named GGFS file system as a VisorFile by running small closures on a remote
 * node that hosts that GGFS. The private call and run helpers pick that node, name the task, send
 * the closure unicast with no failover, and return its result. Each metadata query (exists,
 * isFile, isDirectory, length, permissions) goes through fileStatus, so each is its own remote
 * round trip, while cached takes one snapshot. Streams keep their remote GGFS stream in the node's
 * node-local map under "os-" or "is-" plus the path. Every write, read and close must therefore
 * reach the node that opened it, and only one stream per path per node can be held at a time.
 */
package org.renvano.visor.fs.ggfs

import org.renvano.grid._
import ggfs._
import java.io._
import org.apache.commons.io.FilenameUtils
import org.renvano.grid.util.scala.impl
import org.renvano.grid.lang._
import org.renvano.visor.common.VisorProgressMonitor
import org.renvano.visor.fs.{VisorFileSystem, VisorFile, VisorFileCached}
import org.renvano.scalar.scalar._
import org.renvano.visor._
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.grid.typedef._
import org.renvano.grid.resources._
import scala.collection.JavaConversions._

/**
 * GGFS file implementation.
 *
 * @param fs Parent GGFS file system.
 * @param path Full path to the file.
 */
class VisorGgfsFile(@impl val fs: VisorFileSystem, @impl val path: String) extends VisorFile {
    // Every remote closure receives fs.name() and path, so neither may be missing.
    assert(fs != null)
    assert(!GridFunc.isEmpty(path))

    /** Short file name. */
    @impl val name = FilenameUtils.getName(path)

    /** Node with GGFS. */
    private[this] def ggfsNode = {
        // Takes the first node ID listed for this GGFS name in the GUI model. This is evaluated
        // anew on every access, so separate calls may land on different nodes if that list
        // changes.
        VisorGuiModel.cindy.ggfsNodes(fs.name()).headOption match {
            case Some(id) => visor.node(id)
            // fileStatus and the mutating methods turn this into an IOException; properties,
            // mkdirs and the stream constructors let it propagate as is.
            case None => throw new GridGgfsException("No nodes for GGFS instance: " + fs.name)
        }
    }

    /**
     * Call method for GGFS file.
     *
     * @param taskName Task name suffix
     * @param closure Closure to call.
     * @param node Optional node on which this closure should be executed.
     * @return Result of closure execution.
     */
    private[this] def call[T](taskName: String, closure: GridCallable[T], node: Option[GridRichNode] = None): T =
        // The task is named e.g. "visor-ggfs-file-info". With NO_FAILOVER a failed call is not
        // retried on another node, and UNICAST runs it on the single chosen node only.
        node.getOrElse(ggfsNode).withName("visor-ggfs-" + taskName).
            withResultClosure$(X.NO_FAILOVER).call(GridClosureCallMode.UNICAST, closure)

    /**
     * Run method for GGFS file.
     *
     * @param taskName Task name suffix
     * @param closure Closure to execute.
     * @param node Optional node on which this closure should be executed.
     */
    private[this] def run(taskName: String, closure: GridAbsClosure, node: Option[GridRichNode] = None): Unit =
        // Same dispatch as call, for closures that return nothing.
        node.getOrElse(ggfsNode).withName("visor-ggfs-" + taskName).
            withResultClosure$(X.NO_FAILOVER).run(GridClosureCallMode.UNICAST, closure)

    /**
     * Get file status.
     *
     * @return File status descriptor.
     */
    @throws(classOf[IOException])
    private[this] def fileStatus() =
        // The remote closure reports a missing path as a status with exists set to false, not as
        // an error.
        try
            call("file-info", new VisorGgfsFileInfoClosure(fs.name(), path))
        catch {
            // Any failure, including a missing GGFS node, surfaces as an IOException that keeps
            // the message and the cause.
            case e: Exception => throw new IOException(e.getMessage, e)
        }

    /**
     * Gets parent file.
     *
     * @return Parent file or `None` if this file represents root.
     */
    @impl def parent: Option[VisorFile] = {
        // Only a one-character path, the root "/", has no parent. "/a/b" gives "/a", and "/a"
        // gives "/".
        if (path.length() == 1)
            None
        else
            Some(new VisorGgfsFile(fs, FilenameUtils.getFullPathNoEndSeparator(path)))
    }

    /**
     * Create file with given name if this file is a folder.
     *
     * @param childName File name.
     * @return New [[VisorFile]] appropriate for given name.
     */
    @throws(classOf[IOException])
    @impl def child(childName: String): VisorFile = {
        // Blank names are rejected before any remote call is made.
        assert(!GridFunc.isEmpty(childName))

        // A path that does not exist reports false here, so asking for a child of a missing
        // directory throws as well.
        if (isDirectory)
            // GridGgfsPath joins parent and child, e.g. "/a" with "b" gives "/a/b".
            new VisorGgfsFile(fs, new GridGgfsPath(new GridGgfsPath(path), childName).toString)
        else
            throw new IOException("File is not a directory: " + path)
    }

    /**
     * Whether path represented by this file exists.
     *
     * @return `True` if path exists.
     */
    @impl def exists = {
        // One remote status lookup; false when the GGFS has no info for the path.
        val status = fileStatus()

        status.exists
    }

    /**
     * Whether this file points to an existing file system item.
     *
     * @return `True` if this file points to an existing file.
     */
    @impl def isFile = {
        // Another separate round trip; false for directories and missing paths.
        val status = fileStatus()

        status.isFile
    }

    /**
     * Whether this file points to an existing directory.
     *
     * @return `True` if this file points to an existing directory.
     */
    @impl def isDirectory = {
        // Another separate round trip; false for plain files and missing paths.
        val status = fileStatus()

        status.isDirectory
    }

    /**
     * The length, in bytes, of the file.
     */
    @impl def length = {
        // Length as reported by GGFS, or 0 when the path is missing.
        val status = fileStatus()

        status.length
    }

    /**
     * Get time that this file was last modified. Not available for GGFS files.
     *
     * @return Always -1.
     */
    @impl def lastModified = -1L

    /**
     * Get time that this file was last accessed. Not available for GGFS files.
     *
     * @return Always -1.
     */
    @impl def lastAccessed = -1L

    /**
     * Get string representing permissions of this file.
     *
     * @return rwx string.
     */
    @impl def permissions = {
        // Built from exists and isDirectory only, with execute always off (see
        // VisorGgfsFileStatus).
        val status = fileStatus()

        status.permissions
    }

    /**
     * Gets file properties or empty map if this file does not exist.
     *
     * @return Properties.
     */
    @impl def properties: Map[String, String] =
        // Unlike fileStatus, failures are not wrapped here. A missing path yields an empty map.
        call("properties", new VisorGgfsFilePropertiesClosure(fs.name(), path))

    /**
     * Whether this file can be read.
     *
     * @return `True` if this file can be read.
     */
    @impl def canRead = exists

    /**
     * Whether this file can be written.
     *
     * @return `True` if this file can be written.
     */
    @impl def canWrite = exists

    /**
     * Whether this file can be updated.
     *
     * @return `True` if this file can be updated.
     */
    @impl def canUpdate = exists

    /**
     * Makes this directory including any necessary but nonexistent parent directories.
     *
     * @param mon Progress monitor.
     *
     * @return `True` if directory has been created.
     */
    @impl def mkdirs(mon: Option[VisorProgressMonitor] = None): Boolean = {
        // The monitor goes to mkdirsMon before the remote call is made.
        mkdirsMon(mon)

        // The result is false when GGFS raises a GridException, instead of throwing.
        call("mkdirs", new VisorGgfsFileMkDirsClosure(fs.name(), path))
    }

    /**
     * Renames file.
     *
     * @param newName New file name.
     * @param mon Progress monitor.
     */
    @impl def rename(newName: String, mon: Option[VisorProgressMonitor] = None): Boolean = {
        assert(!GridFunc.isEmpty(newName))

        // The new path is a sibling of this one, e.g. "/a/b" renamed to "c" becomes "/a/c".
        // parent.child checks remotely that the parent is a directory.
        parent match {
            case Some(parent) =>
                try
                    call("rename", new VisorGgfsFileRenameClosure(fs.name(), path, parent.child(newName).path))
                catch {
                    // Here the IOException is built from the cause alone, so its message comes
                    // from the cause's toString.
                    case e: Exception => throw new IOException(e)
                }

            case _ => throw new IOException("Root can not be renamed.")
        }
    }

    /**
     * Moves this file to the given one.
     *
     * @param newPath New file.
     * @param mon Progress monitor.
     * @return Operation execution status.
     */
    @impl def moveFsLocal(newPath: VisorFile, mon: Option[VisorProgressMonitor]): Boolean = {
        // Moves across file systems are refused before any remote work.
        if (newPath.fs != fs) {
            throw new IOException("Destination file must be within the same file system: " + newPath)
        }

        renameMon(mon)

        try
            // Uses the same rename closure as rename, but with the destination's full path taken
            // as is.
            call("move", new VisorGgfsFileRenameClosure(fs.name(), path, newPath.path))
        catch {
            case e: Exception => throw new IOException(e.getMessage, e)
        }
    }

    /**
     * Deletes this file.
     *
     * @param recursive Delete recursively.
     * @param mon Progress monitor.
     * @return Whether deletion was successful.
     */
    @impl def delete(recursive: Boolean = false, mon: Option[VisorProgressMonitor] = None): Boolean = {
        deleteMon(mon)

        try
            // The closure returns false on a GridException; any other failure becomes an
            // IOException.
            call("delete", new VisorGgfsFileDeleteClosure(fs.name(), path, recursive))
        catch {
            case e: Exception => throw new IOException(e.getMessage, e)
        }
    }

    /**
     * Lists files in this directory.
     *
     * Note: calling this method over nonexistent or non-directory throws no exception but returns
     * empty list.
     *
     * @param mon Progress monitor.
     * @return List of files.
     */
    @impl def list(mon: Option[VisorProgressMonitor] = None): Iterable[VisorFile] = {
        listMon(mon)

        // Two more round trips. A missing path or a plain file yields an empty list without an
        // error.
        if (exists && isDirectory) {
            val ggfsFiles: List[GridGgfsFile] =
                // The GGFS entries come back from the remote node as a Scala list.
                call("list", new VisorGgfsFileListClosure(fs.name(), path))

            // Each entry becomes a new VisorGgfsFile built from the full path string GGFS reports.
            ggfsFiles.map(gf => new VisorGgfsFile(fs, gf.path.toString))
        }
        else
            List.empty
    }

    /**
     * Updates this file.
     *
     * @param props Properties to set.
     * @param mon Progress monitor.
     */
    @impl def update(props: Map[String, String], mon: Option[VisorProgressMonitor] = None) {
        assert(props != null)

        updateMon(mon)

        // The runnable below executes on the GGFS node. There it uses this name and path together
        // with its own injected grid.
        val ggfsName = fs.name()

        run(
            "update",
            toAbsClosure2(new GridRunnable {
                // Filled in on the executing node before run is called.
                @GridInstanceResource
                private val grid: Grid = null

                @impl def run() {
                    grid.ggfs(ggfsName).update(new GridGgfsPath(path), props)
                }
            })
        )
    }

    /**
     * Creates a new file and opens it for writing.
     *
     * @param overwrite If file exists this flag indicates whether it should be overridden.
     * @param props Optional properties.
     * @param mon Progress monitor.
     * @return Output stream to write data into.
     */
    @impl def create(overwrite: Boolean = false, props: Option[Map[String, String]] = None,
        mon: Option[VisorProgressMonitor] = None): OutputStream = {
        createMon(mon)

        // With overwrite false an existing path is refused. Otherwise the stream is opened without
        // append, so the remote side calls ggfs.create.
        if (!overwrite && exists) {
            throw new IOException("Failed to create file (already exists): " + path)
        }

        // The props argument is not passed on; the node is resolved once and held by the stream
        // for all its calls.
        new VisorGgfsFileOutputStream(ggfsNode, false)
    }

    /**
     * Open file for writing.
     *
     * @param append Whether file should be open to append.
     * @param mon Progress monitor.
     * @return Output stream to write data into.
     */
    @impl def write(append: Boolean = true, mon: Option[VisorProgressMonitor] = None): OutputStream = {
        writeMon(mon)

        // Appends by default. With append false the remote side creates the file rather than
        // appending to it.
        new VisorGgfsFileOutputStream(ggfsNode, append)
    }

    /**
     * Output stream that writes into this file through the given GGFS node.
     *
     * @param node Node to use with this stream.
     * @param append Whether file should be open to append.
     */
    private class VisorGgfsFileOutputStream(node: GridRichNode, append: Boolean) extends OutputStream {
        // Every later remote call of this stream goes to this node, where its node-local entry
        // lives.
        assert(node != null)

        /** Node to use with this stream. */
        private val nodeOpt = Some(node)

        // Runs in the constructor, so the remote stream exists as soon as this object does, and an
        // open failure is thrown from the constructor.
        open()

        /**
         * Open output stream.
         */
        private def open() {
            // Fails on the remote node if a stream for this path was opened there and not yet
            // closed.
            run("out-stream-open", new VisorGgfsFileOutputStreamOpenClosure(fs.name(), path, append), nodeOpt)
        }

        /**
         * Writes the specified byte to this output stream.
         *
         * @param b Byte to write to stream.
         */
        @impl def write(b: Int) {
            // Sends a one-byte array through the bulk write, i.e. one remote call per byte.
            write(Array(b.asInstanceOf[Byte]), 0, 1)
        }

        /**
         * Writes `len` bytes from the specified byte array to this output stream.
         *
         * @param buf Data.
         * @param off The start offset in the data.
         * @param len The number of bytes to write.
         */
        override def write(buf: Array[Byte], off: Int, len: Int) {
            assert(buf != null)
            assert(off >= 0)
            // Zero-length writes are not allowed, and the range must fit inside buf.
            assert(len > 0)
            assert(len + off <= buf.length)

            // The whole buf travels with the closure, and the remote side writes len bytes from
            // off, e.g. off 2 and len 3 sends bytes 2 to 4.
            run("out-stream-write", new VisorGgfsFileOutputStreamWriteClosure(path, buf, off, len), nodeOpt)
        }

        /**
         * Closes this output stream and releases any system resources associated with the stream.
         */
        override def close() {
            // Removes the node-local entry, which lets a later open for the same path succeed. A
            // second close finds nothing and does nothing.
            run("out-stream-close", new VisorGgfsFileOutputStreamCloseClosure(path), nodeOpt)
        }
    }

    /**
     * Open file for reading.
     *
     * @param mon Progress monitor.
     * @return Input stream to read data from.
     */
    @impl def read(mon: Option[VisorProgressMonitor] = None): InputStream = {
        readMon(mon)

        // As with output, the node is chosen once so that repeated reads reach the same node-local
        // input stream.
        new VisorGgfsFileInputStream(ggfsNode)
    }

    /**
     * Input stream that reads this file through the given GGFS node.
     *
     * @param node Node to use with this stream.
     */
    private class VisorGgfsFileInputStream(node: GridRichNode) extends InputStream {
        // Nothing is opened here; the remote stream is opened by the first read.
        assert(node != null)

        /** Node to use with this stream. */
        private val nodeOpt = Some(node)

        /**
         * Read from input stream.
         *
         * @return Byte from the stream.
         */
        @impl def read(): Int = {
            val buf = new Array[Byte](1)

            // Returns the byte read into this one-byte buffer, or -1 at the end of the stream.
            if (read(buf, 0, 1) == -1) -1 else buf(0) & 0xFF
        }

        /**
         * Reads up to `len` bytes from this input stream
         * and stores them in buffer `b` starting at `off`.
         *
         * @param b Buffer.
         * @param off Offset in buffer.
         * @param len Maximum number of bytes to read.
         */
        override def read(b: Array[Byte], off: Int, len: Int): Int = {
            assert(b != null)
            assert(off >= 0)
            assert(len > 0)

            // The remote side returns a pair of the count read and a fresh buffer of len bytes.
            val res = call("in-stream-read", new VisorGgfsInputStreamReadClosure(fs.name(), path, off, len), nodeOpt)

            // Copies only when bytes were read, e.g. (3, 8-byte buffer) puts 3 bytes into b
            // starting at off. A count of -1 at the end of the stream copies nothing.
            if (res._1 > 0)
                res._2.copyToArray(b, off, res._1)

            // The remote count, including -1, is passed back unchanged.
            res._1
        }

        /**
         * Closes this input stream and releases any system resources associated with the stream.
         */
        override def close() {
            // Removes the node-local stream, so the next read on this path reopens it from the
            // start.
            run("in-stream-close", new VisorGgfsInputStreamCloseClosure(path), nodeOpt)
        }
    }

    /**
     * Gets cached copy of the file. Using cached files allow to minimize number of round trips
     * to remote nodes that is needed to get actual data from the remote file system.
     *
     * Note: cached file can become out of date if value have been modified in the file system.
     * Cached values never synchronize themselves with the remote nodes. You can use
     * `VisorFile.cached` method to get new snapshot.
     *
     * @return Snapshot of this file.
     */
    @impl def cached: VisorFileCached = {
        // One round trip supplies all fields of the snapshot.
        val info = fileStatus()

        // lastModified here is always -1, because the info closure never reports a time.
        new VisorFileCached(this, info.isDirectory, info.length, info.lastModified, info.permissions)
    }

    /**
     * Like equals for case classes this method returns `true` when argument is
     * VisorGgfsFile with the same full name as this one.
     *
     * @param other VisorFile object to compare.
     */
    override def equals(other: Any): Boolean = other match {
        // Only another VisorGgfsFile can be equal, and only when fullName matches; hashCode uses
        // the same value.
        case that: VisorGgfsFile => that.fullName == fullName
        case _ => false
    }

    /**
     * Like hash code for case classes this method returns hash code
     * of the full name of the file.
     */
    override def hashCode() = fullName.hashCode
}

/**
 * File status descriptor.
 *
 * @param exists Whether file exists.
 * @param isFile Whether it is a file.
 * @param isDirectory Whether it is a directory.
 * @param length File length.
 * @param lastModified Modification time.
 */
private class VisorGgfsFileStatus(val exists: Boolean, val isFile: Boolean, val isDirectory: Boolean,
    val length: Long, val lastModified: Long) {
    /**
     * Gets permissions.
     */
    def permissions: String = VisorFile.buildPermissions(exists, exists, x = false, isDirectory)
}

/**
 * Peer for getting information about GGFS file.
 *
 * @param ggfsName GGFS name.
 * @param path File path.
 */
private class VisorGgfsFileInfoClosure(val ggfsName: String, val path: String) extends GridCallable[VisorGgfsFileStatus] {
    /** Auto-injected grid instance. */
    @GridInstanceResource
    private val grid: Grid = null

    /**
     * GGFS returns null info for a path that does not exist.
     */
    @impl def call(): VisorGgfsFileStatus = {
        val info = grid.ggfs(ggfsName).info(new GridGgfsPath(path))

        if (info == null)
            // A missing path reads as length 0, and every flag is false.
            new VisorGgfsFileStatus(false, false, false, 0L, -1L)
        else
            // The modification time is fixed at -1, matching the lastModified of VisorGgfsFile.
            new VisorGgfsFileStatus(true, info.isFile, info.isDirectory, info.length, -1L)
    }
}

/**
 * Peer for getting GGFS file properties.
 *
 * @param ggfsName GGFS name.
 * @param path Path to get properties.
 */
private class VisorGgfsFilePropertiesClosure(val ggfsName: String, val path: String) extends GridCallable[Map[String, String]] {
    /** Auto-injected grid instance. */
    @GridInstanceResource
    private val grid: Grid = null

    @impl def call(): Map[String, String] = {
        val file = grid.ggfs(ggfsName).info(new GridGgfsPath(path))

        if (file != null)
            // The Java property map becomes an immutable Scala map through the JavaConversions
            // import.
            file.properties().toMap
        else
            Map.empty[String, String]
    }
}

/**
 * Peer for creating directories on GGFS file system.
 *
 * @param ggfsName GGFS name.
 * @param path File path.
 */
private class VisorGgfsFileMkDirsClosure(val ggfsName: String, path: String) extends GridCallable[Boolean] {
    /** Auto-injected grid instance. */
    @GridInstanceResource
    private val grid: Grid = null

    /**
     * A GridException gives false. Any other exception reaches the caller, which gets no result.
     */
    @impl def call(): Boolean = {
        try {
            grid.ggfs(ggfsName).mkdirs(new GridGgfsPath(path))

            true
        }
        catch {
            case e: GridException => false
        }
    }
}

/**
 * Peer for renaming files on GGFS file system.
 *
 * @param ggfsName GGFS name.
 * @param oldPath Old file path.
 * @param newPath New file path.
 */
private class VisorGgfsFileRenameClosure(ggfsName: String, oldPath: String, newPath: String) extends GridCallable[Boolean] {
    /** Auto-injected grid instance. */
    @GridInstanceResource
    private val grid: Grid = null

    @impl def call(): Boolean = {
        try {
            // The same closure serves both rename and moveFsLocal; only the target path differs.
            grid.ggfs(ggfsName).rename(new GridGgfsPath(oldPath), new GridGgfsPath(newPath))

            true
        }
        catch {
            case e: GridException => false
        }
    }
}

/**
 * Peer for deleting files from GGFS file system.
 *
 * @param ggfsName GGFS name.
 * @param path File path.
 * @param recursive `True` if deletion is recursive.
 */
private class VisorGgfsFileDeleteClosure(val ggfsName: String, val path: String, recursive: Boolean) extends GridCallable[Boolean] {
    /** Auto-injected grid instance. */
    @GridInstanceResource
    private val grid: Grid = null

    @impl def call(): Boolean = {
        try {
            // Whether a non-empty directory can be removed depends on recursive as handled by
            // GGFS; a GridException gives false.
            grid.ggfs(ggfsName).delete(new GridGgfsPath(path), recursive)

            true
        }
        catch {
            case e: GridException => false
        }
    }
}

/**
 * Peer for listing files on GGFS file system.
 *
 * @param ggfsName GGFS name.
 * @param path File path.
 */
private class VisorGgfsFileListClosure(ggfsName: String, path: String) extends GridCallable[List[GridGgfsFile]] {
    /** Auto-injected grid instance. */
    @GridInstanceResource
    private val grid: Grid = null

    @impl def call(): List[GridGgfsFile] = {
        // Converts the Java collection from listFiles into a Scala List so it can be returned to
        // the caller.
        grid.ggfs(ggfsName).listFiles(new GridGgfsPath(path)).toList
    }
}

/**
 * Peer to open GGFS output stream.
 *
 * @param ggfsName GGFS name.
 * @param path File path.
 * @param append Whether the file is open in append mode.
 */
private class VisorGgfsFileOutputStreamOpenClosure(ggfsName: String, path: String, append: Boolean) extends GridAbsClosure {
    /** Auto-injected grid instance. */
    @GridInstanceResource
    private val grid: Grid = null

    @impl def apply() {
        val ggfs = grid.ggfs(ggfsName)

        val ggfsPath = new GridGgfsPath(path)

        // Node-local storage outlives this closure, which lets later write and close closures on
        // this node find the same stream.
        val storage = grid.nodeLocal[String, GridGgfsOutputStream]()

        // Only one open output stream per path per node. A second open before close is rejected.
        if (storage.contains("os-" + path))
            throw new GridGgfsException("Previous stream for this file was not closed.")

        // Stores the new stream under "os-" plus the path, the key that the write and close
        // closures use.
        storage.put("os-" + path, if (append) ggfs.append(ggfsPath, true) else ggfs.create(ggfsPath, true))
    }
}

/**
 * Peer to write data into GGFS output stream.
 *
 * @param path File path.
 * @param buf Buffer to write.
 * @param off Offset in buffer.
 * @param len Number of bytes to write.
 */
private class VisorGgfsFileOutputStreamWriteClosure(path: String, buf: Array[Byte], off: Int, len: Int) extends GridAbsClosure {
    /** Auto-injected grid instance. */
    @GridInstanceResource
    private val grid: Grid = null

    @impl def apply() {
        // Finds the stream that the open closure stored on this node under the same key.
        val out = grid.nodeLocal[String, GridGgfsOutputStream]().get("os-" + path)

        out.write(buf, off, len)
    }
}

/**
 * Peer to close GGFS output stream.
 *
 * @param path File path.
 */
private class VisorGgfsFileOutputStreamCloseClosure(path: String) extends GridAbsClosure {
    /** Auto-injected grid instance. */
    @GridInstanceResource
    private val grid: Grid = null

    @impl def apply() {
        // Removing first and closing afterwards frees the key, so a later open for this path is
        // allowed.
        val out = grid.nodeLocal[String, GridGgfsOutputStream]().remove("os-" + path)

        if (out != null)
            out.close()
    }
}

/**
 * Peer to read data from GGFS input stream.
 *
 * @param ggfsName GGFS name.
 * @param path File path.
 * @param off Offset in buffer.
 * @param len Number of bytes to read.
 */
private class VisorGgfsInputStreamReadClosure(ggfsName: String, path: String,
    off: Int, len: Int) extends GridCallable[(Int, Array[Byte])] {
    /** Auto-injected grid instance. */
    @GridInstanceResource
    private val grid: Grid = null

    @impl def call() = {
        // Opens the GGFS file only when no stream is stored for "is-" plus the path. Later reads
        // continue from where the stored stream left off, not from a requested position.
        val in = grid.nodeLocal[String, InputStream]().getOrElseUpdate("is-" + path, grid.ggfs(ggfsName).open(new GridGgfsPath(path)))

        // A new buffer is sent back on every call; the caller's off is applied only when it copies
        // the bytes.
        val buf = new Array[Byte](len)

        // Buffer holds exactly `len` bytes, caller places them at its own offset.
        val res = in.read(buf, 0, len)

        (res, buf)
    }
}

/**
 * Peer to close GGFS input stream.
 *
 * @param path File path.
 */
private class VisorGgfsInputStreamCloseClosure(path: String) extends GridAbsClosure {
    /** Auto-injected grid instance. */
    @GridInstanceResource
    private val grid: Grid = null

    @impl def apply() {
        // After removal the next read closure opens the file again from the beginning.
        val in = grid.nodeLocal[String, GridGgfsInputStream]().remove("is-" + path)

        if (in != null)
            in.close()
    }
}

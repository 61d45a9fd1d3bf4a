package org.renvano.visor.fs.hadoop

import java.io._
import java.net._
import java.nio.file.NoSuchFileException

import org.apache.hadoop.fs._
import org.apache.hadoop.security.AccessControlException
import org.renvano.grid.ggfs.GridGgfsMode
import org.renvano.grid.ggfs.hadoop.v1.GridGgfsHadoopFileSystem
import org.renvano.grid.util.lang.GridFunc._
import org.renvano.grid.util.typedef.X
import org.renvano.grid.util.scala.impl
import org.renvano.visor.common.VisorProgressMonitor
import org.renvano.visor.fs._
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.utils.VisorDebug

/**
 * Visor file implementation based on generic Hadoop FileSystem API.
 */
class VisorHadoopFile(
    @impl val fs: VisorHadoopFileSystem,
    val hdfsPath: Path,
    val hdfs: FileSystem) extends VisorFile {
    /** Parent of this abstract pathname or `null` if this pathname does not name a parent. */
    private val parentPath = hdfsPath.getParent

    /** An abstract pathname or file path. */
    @impl val path: String = hdfsPath.toString

    /** A name of the file or folder denoted by this abstract pathname or file path. */
    @impl val name = hdfsPath.getName

    /**
     * A full name of the file or folder (an absolute file or folder path).
     *
     * @return An absolute file or folder path.
     */
    @impl val fullName: String = path

    /**
     * Tests whether the file denoted by this abstract pathname or file path is a normal file.
     *
     * @return `True` if and only if the file denoted by this abstract pathname
     *         exists and is not a folder; `false` otherwise
     */
    @impl def isFile: Boolean = if (isDirectory) false else exists

    /**
     * Tests whether the file or folder denoted by this abstract pathname or file path is a folder.
     *
     * @return `True` if and only if the file or folder denoted by this abstract pathname is a normal folder;
     *         `false` otherwise
     */
    @impl def isDirectory: Boolean = {
        try
            status.isDir
        catch {
            case e: Exception ⇒
                // Connection failures must escape even though ConnectException is an IOException;
                // this check has to come before the IOException check below, or an unreachable
                // cluster would look like "not a folder".
                if (X.hasCause(e, classOf[ConnectException]))
                    throw e

                // Any other I/O failure, such as the FileNotFoundException that getFileStatus
                // raises for a missing path, makes this report false rather than throw. Callers
                // therefore cannot tell "missing" from "a regular file" by this call alone.
                if (X.hasCause(e, classOf[IOException]))
                    return false

                throw e
        }
    }

    /**
     * Gets a file or folder denoted by this abstract pathname parent.
     *
     * @return A file or folder denoted by this abstract pathname parent or `None` if this
     *         pathname does not name a parent.
     */
    @impl def parent: Option[VisorFile] = {
        if (parentPath == null)
            None
        else
            Some(
                new VisorHadoopFile(
                    fs = fs,
                    hdfsPath = parentPath,
                    hdfs = hdfs
                )
            )
    }

    /**
     * Gets a file or folder with given `childName` in context of this folder.
     *
     * @param childName Name of file or folder in folder represented by this file.
     * @return File for given name in context of this folder.
     * @throws IOException In case of error resolving file with given name.
     */
    @impl def child(childName: String): VisorFile = {
        // The three branches give distinct errors: a folder yields a child, an existing non-folder
        // gives "Not a folder", and a missing path gives NoSuchFileException.
        if (isDirectory) {
            val path = try
                new Path(hdfsPath, childName)
            catch {
                // The Path constructor rejects some names with IllegalArgumentException. It is
                // converted so callers only need to handle IOException.
                case ignored: IllegalArgumentException ⇒
                    throw new IOException(childName + ": File name contains unsupported characters.")
            }

            new VisorHadoopFile(
                fs = fs,
                hdfsPath = path,
                hdfs = hdfs
            )
        }
        else if (exists)
            throw new IOException(hdfsPath + ": Not a folder.")
        else
            throw new NoSuchFileException(hdfsPath + ": Folder not found.")
    }

    /**
     * Tests if this file is a root.
     *
     * @return `True` if this file is a root.
     */
    @impl def isRoot: Boolean = parentPath == null

    /**
     * Gets length of the file in bytes or `0` if this file represent a folder.
     *
     * @return Length of the file in bytes or `0` if this file represent a folder.
     */
    @impl def length: Long = {
        val s = status

        // A folder reports 0 regardless of what getLen returns.
        if (s.isDir) 0 else s.getLen
    }

    override protected def totalDirectorySize: Option[Long] = {
        // A total length of zero becomes None, so an empty folder reports no size rather than
        // Some(0).
        Option(fs.contentSummary(hdfsPath).getLength).filter(_ > 0)
    }

    /**
     * Gets time of last modification of this file.
     *
     * @return Time of last modification.
     */
    @impl def lastModified: Long = status.getModificationTime

    /**
     * Gets time of last access to this file.
     *
     * @return Time of last access.
     */
    @impl def lastAccessed: Long = status.getAccessTime

    /**
     * Gets string representation of file permissions.
     *
     * @return String representation of file permissions.
     */
    @impl def permissions: String = status.getPermission.toString

    /**
     * Tests whether this file or folder can be read.
     *
     * @return `True` if this file or folder is readable.
     */
    @impl def canRead: Boolean = exists

    /**
     * Tests whether this file or folder can be write.
     *
     * @return `True` if this file or folder is writable.
     */
    @impl def canWrite: Boolean = exists

    /**
     * Tests if this file exists.
     *
     * @return `True` if this file exists.
     */
    @impl def exists: Boolean = hdfs.exists(hdfsPath)

    /**
     * Creates directory for this file.
     *
     * @param mon Progress monitor.
     * @return `True` if folder was created.
     * @throws IOException If folder creation failed.
     */
    @impl def mkdirs(mon: Option[VisorProgressMonitor]): Boolean = {
        mkdirsMessage(mon)

        // The monitor message is emitted before the call, so it appears even if mkdirs fails.
        hdfs.mkdirs(hdfsPath)
    }

    /**
     * Renames this file.
     *
     * @param newName New file name without path.
     * @param mon Progress monitor.
     * @return `True` if file was renamed.
     * @throws IOException If renaming failed.
     */
    @impl def rename(newName: String, mon: Option[VisorProgressMonitor]): Boolean = {
        assert(!isEmpty(newName))

        renameMessage(mon)

        val newPath = new Path(parentPath, newName)

        // An existing target is reported as FileAlreadyExistsException instead of leaving the
        // outcome to hdfs.rename.
        if (hdfs.exists(newPath))
            throw new FileAlreadyExistsException(newPath.toString)

        hdfs.rename(hdfsPath, new Path(parentPath, newName))
    }

    /**
     * Moves this file into folder which is part of this file system.
     *
     * @param newPath New file path.
     * @param mon Progress monitor.
     * @return `True` if file was moved.
     * @throws IOException If moving failed or this file system doesn't contain provided path.
     */
    @impl @throws(classOf[IOException]) def moveFsLocal(newPath: VisorFile, mon: Option[VisorProgressMonitor]): Boolean = {
        // Equal file systems are taken to mean the destination is a VisorHadoopFile. A different
        // VisorFile type sharing this fs would fail the cast with ClassCastException.
        if (newPath.fs == fs) {
            renameMessage(mon)

            hdfs.rename(hdfsPath, newPath.asInstanceOf[VisorHadoopFile].hdfsPath)
        }
        else
            throw new IOException(newPath + ": Destination file must be within the same file system.")
    }

    /**
     * Deletes this file.
     *
     * @param recursive Whether delete recursively.
     * @param mon Progress monitor.
     * @return `True` if file was deleted.
     * @throws IOException If deletion failed.
     */
    @impl def delete(recursive: Boolean, mon: Option[VisorProgressMonitor]): Boolean = {
        deleteMessage(mon)

        hdfs.delete(hdfsPath, recursive)
    }

    /**
     * Lists this folder.
     *
     * @param suppress `True` to suppress exceptions, `false` to throw it.
     * @param mon Progress monitor.
     * @return Collection of files or empty collection if this file is not a folder
     *      or folder is empty or `suppress` flag is `true` and an exception thrown.
     * @throws IOException In case of error.
     */
    @impl def list(suppress: Boolean, mon: Option[VisorProgressMonitor]): Iterable[VisorFile] = {
        listMessage(mon)

        // Non-folders and missing paths give an empty result without calling listStatus.
        if (hdfs.exists(hdfsPath) && isDirectory) {
            try {
                val files = hdfs.listStatus(hdfsPath)

                // A null result from listStatus is treated as the folder having vanished. It is
                // then subject to the same suppress handling as other errors.
                if (files == null)
                    throw new NoSuchFileException(hdfsPath +  ": File not found [fs=" + hdfs.getUri + "].")

                files.toList.map(s ⇒ {
                    try
                        Some(
                            new VisorHadoopFile(
                                fs = fs,
                                hdfsPath = s.getPath,
                                hdfs = hdfs
                            )
                        )
                    catch {
                        // A single entry that fails is dropped and printed to debug output, so one
                        // unreadable child does not fail the whole listing.
                        case e @ (_: NoSuchFileException | _: AccessControlException) ⇒
                            VisorDebug.printStackTrace(e)

                            None
                    }
                }).flatten
            }
            catch {
                // AccessControlException is an IOException too, so it must precede the general
                // case. Denied access goes only to debug output, while other failures go to the
                // user log.
                case e: AccessControlException ⇒
                    if (!suppress)
                        throw e

                    VisorDebug.printStackTrace(e)

                    Iterable.empty[VisorFile]

                case e: Exception ⇒
                    if (!suppress)
                        throw e

                    VisorLogger.omg("Failed to list folder: " + path, e)

                    Iterable.empty[VisorFile]
            }
        }
        else
            Seq.empty
    }

    /**
     * Lists this folder.
     *
     * @param suppress `True` to suppress exceptions, `false` to throw it.
     * @param mon Progress monitor.
     * @return Cached collection of files or empty collection if this file is not a folder
     *      or folder is empty or `suppress` flag is `true` and an exception thrown.
     * @throws IOException In case of error.
     */
    @impl def listCached(suppress: Boolean, mon: Option[VisorProgressMonitor]):
        Iterable[VisorFileCached] = {
        listMessage(mon)

        // This applies the same guard and error handling as list, but the result carries cached
        // metadata.
        if (hdfs.exists(hdfsPath) && isDirectory) {
            try {
                var files = hdfs.listStatus(hdfsPath)

                if (files == null)
                    throw new NoSuchFileException(hdfsPath +  ": File not found [fs=" + hdfs.getUri + "].")

                files.toList.map(s ⇒ {
                    try {
                        val p = s.getPath
                        val f = new VisorHadoopFile(
                            fs = fs,
                            hdfsPath = p,
                            hdfs = hdfs
                        )

                        // Fields are taken from the listed FileStatus, so no extra status call is
                        // made per entry. The link flag is always false.
                        Some(
                            new VisorFileCached(
                                file = f,
                                isRoot = f.isRoot,
                                isDirectory = s.isDir,
                                isSymbolicLink = false,
                                length = s.getLen,
                                lastModified = s.getModificationTime,
                                permissions = s.getPermission.toString,
                                mode = mode(p)
                            )
                        )
                    }
                    catch {
                        // Entries whose metadata or GGFS mode cannot be read are skipped rather
                        // than failing the listing.
                        case e @ (_: NoSuchFileException | _: AccessControlException) ⇒
                            VisorDebug.printStackTrace(e)

                            None
                    }
                }).flatten
            }
            catch {
                case e: AccessControlException ⇒
                    if (!suppress)
                        throw e

                    VisorDebug.printStackTrace(e)

                    Iterable.empty[VisorFileCached]

                case e: Exception ⇒
                    if (!suppress)
                        throw e

                    VisorLogger.omg("Failed to list folder: " + path, e)

                    Iterable.empty[VisorFileCached]
            }
        }
        else
            Seq.empty
    }

    /**
     * Creates output stream to this file.
     *
     * @param overwrite If `true` and file already exists, it will be overridden.
     * @param mon Progress monitor.
     * @return Output stream to this file.
     * @throws IOException If file creation failed.
     */
    @impl def create(overwrite: Boolean, mon: Option[VisorProgressMonitor]): OutputStream = {
        createMessage(mon)

        hdfs.create(hdfsPath, overwrite)
    }

    /**
     * Creates output stream to append data to this file.
     *
     * @param append If `true` then data will be appended to the file, otherwise file will be re-written.
     * @param mon Progress monitor.
     * @return Output stream to append data to this file.
     * @throws IOException If failed to create output stream.
     */
    @impl def write(append: Boolean, mon: Option[VisorProgressMonitor]): OutputStream = {
        writeMessage(mon)

        // When append is false the file is recreated with overwrite forced on, discarding existing
        // content.
        if (append)
            hdfs.append(hdfsPath)
        else
            hdfs.create(hdfsPath, true)
    }

    /**
     * Creates input stream to read data from this file.
     *
     * @param mon Progress monitor.
     * @return Input stream to read data from this file.
     * @throws IOException In case of error.
     */
    @impl def read(mon: Option[VisorProgressMonitor]): VisorSeekableInputStream = {
        readMessage(mon)

        new VisorHadoopInputStream(hdfs.open(hdfsPath))
    }

    /** Gets mode for the given path or `None` if the file system is not GGFS. */
    private def mode(p: Path): Option[GridGgfsMode] = {
        // Only GGFS has modes; any other Hadoop file system yields None.
        hdfs match {
            case ggfs: GridGgfsHadoopFileSystem ⇒ Some(ggfs.mode(p))
            case _ ⇒ None
        }
    }

    /**
     * Gets GGFS mode for this file.
     *
     * @return GGFS mode for this file or `None` if the file system is not GGFS.
     */
    override def mode(): Option[GridGgfsMode] = {
        mode(hdfsPath)
    }

    /**
     * Gets cached file information.
     *
     * @return Cached file information.
     */
    @impl def cached: VisorFileCached = {
        // One status call feeds every field, so the snapshot stays consistent and costs a single
        // round trip.
        val s = status

        new VisorFileCached(
            file = this,
            isRoot = isRoot,
            isDirectory = s.isDir,
            isSymbolicLink = false,
            length = s.getLen,
            lastModified = s.getModificationTime,
            permissions = s.getPermission.toString,
            mode = mode()
        )
    }

    // Java equality contract methods.
    override def equals(other: Any): Boolean = other match {
            // Equality uses the path alone, so the same path on two different file systems
            // compares equal. hashCode must stay in step with this.
            case that: VisorHadoopFile ⇒ hdfsPath == that.hdfsPath
            case _ ⇒ false
        }

    override def hashCode(): Int = hdfsPath.hashCode()

    // ===============================================================
    // ===             Internal helper methods.                    ===
    // ===============================================================

    /**
     * Gets status of this file.
     *
     * @return File status.
     */
    private def status(): FileStatus = hdfs.getFileStatus(hdfsPath)
}

/*
 * Presents one path of a Hadoop FileSystem as a VisorFile and passes every query and operation to
 * the wrapped FileSystem. Metadata accessors call getFileStatus again on each use, so values are
 * never held between calls. Each mutating or reading operation first reports a message to the
 * optional progress monitor and then makes the Hadoop call. Listing builds child wrappers from
 * listStatus and skips entries that fail. The cached form copies the status into a
 * VisorFileCached, with a GGFS mode only when the FileSystem is a GridGgfsHadoopFileSystem.
 */
package org.renvano.visor.fs.hadoop

import org.apache.hadoop.fs.{FileStatus, FileSystem, Path}
import java.io.{OutputStream, IOException, InputStream}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.fs.{VisorFileCached, VisorFile}
import org.apache.hadoop.security.AccessControlException
import java.nio.file.NoSuchFileException
import org.renvano.grid.lang.GridFunc._
import org.renvano.grid.ggfs.hadoop.v1.GridGgfsHadoopFileSystem
import org.renvano.visor.common.VisorProgressMonitor
import org.renvano.grid.ggfs.GridGgfsMode
import org.renvano.visor.utils.VisorDebug
import org.renvano.visor.gui.log.VisorLogger

/**
 * File or directory in hadoop file system.
 */
class VisorHadoopFile (
    @impl val fs: VisorHadoopFileSystem,
    val hdfsPath: Path,
    val hdfs: FileSystem
) extends VisorFile {
    /** Parent path */
    private val parentPath = hdfsPath.getParent

    /** {@inheritdoc} */
    @impl val path: String = hdfsPath.toString

    /** {@inheritdoc} */
    @impl val name: String = hdfsPath.getName

    /** {@inheritdoc} */
    @impl val fullName: String = path

    /** {@inheritdoc} */
    @impl def isFile: Boolean = {
        // An IOException, such as one for a missing path, becomes false here, so a path that does
        // not exist is neither a file nor a directory. The other status accessors let the
        // exception propagate.
        try
            !status().isDir
        catch {
            case ignored: IOException => false
        }
    }

    /** {@inheritdoc} */
    @impl def isDirectory: Boolean = {
        try
            status().isDir
        catch {
            case ignored: IOException => false
        }
    }

    /** {@inheritdoc} */
    @impl def parent: Option[VisorFile] = {
        // A root path has a null parent. The parent wrapper shares the same fs and hdfs handles as
        // this file.
        if (parentPath == null)
            None
        else
            Some(new VisorHadoopFile(fs, parentPath, hdfs))
    }

    /** {@inheritdoc} */
    @impl def child(childName: String): VisorFile = {
        // This relies on isDirectory, which is also false for a missing path, so asking a missing
        // directory for a child throws instead of returning a dangling child.
        if (!isDirectory)
            throw new IOException("Not a directory: " + hdfsPath)

        val child = try
            new Path(hdfsPath, childName)
        catch {
            // Path rejects some names with IllegalArgumentException. It is rethrown as an
            // IOException so callers deal with a single exception type.
            case e: IllegalArgumentException =>
                throw new IOException("File name contains unsupported characters: " + childName)
        }

        new VisorHadoopFile(fs, child, hdfs)
    }

    /** {@inheritdoc} */
    override def isRoot: Boolean = {
        parentPath == null
    }

    /** {@inheritdoc} */
    @impl def length: Long = {
        val s = status()

        // A directory reports 0 rather than the length held in its status.
        if (s.isDir) 0L else s.getLen
    }

    /** {@inheritdoc} */
    override protected def totalDirectorySize = Option(fs.contentSummary(hdfsPath).getLength).filter(_ > 0)

    /** {@inheritdoc} */
    @impl def lastModified: Long = {
        status().getModificationTime
    }

    /** {@inheritdoc} */
    @impl def lastAccessed: Long = {
        status().getAccessTime
    }

    /** {@inheritdoc} */
    @impl def permissions: String = {
        status().getPermission.toString
    }

    /** {@inheritdoc} */
    @impl def canRead: Boolean = {
        // Permissions are not consulted, so any path that exists reports as readable, and canWrite
        // works the same way.
        exists
    }

    /** {@inheritdoc} */
    @impl def canWrite: Boolean = {
        exists
    }

    /** {@inheritdoc} */
    @impl def exists: Boolean = {
        hdfs.exists(hdfsPath)
    }

    /** {@inheritdoc} */
    @impl def mkdirs(mon: Option[VisorProgressMonitor]): Boolean = {
        // The progress message is sent before the Hadoop call, so it appears even when mkdirs then
        // fails or returns false.
        mkdirsMessage(mon)

        hdfs.mkdirs(hdfsPath)
    }

    /** {@inheritdoc} */
    @impl def rename(newName: String, mon: Option[VisorProgressMonitor]): Boolean = {
        assert(!isEmpty(newName))

        renameMessage(mon)

        // The new name is resolved against the parent path, so the rename always stays within the
        // same directory.
        hdfs.rename(hdfsPath, new Path(parentPath, newName))
    }

    /** {@inheritdoc} */
    @throws(classOf[IOException]) @impl def moveFsLocal(
        newPath: VisorFile, mon: Option[VisorProgressMonitor]): Boolean = {
        // The cast below depends on this check: a destination on the same fs is treated as a
        // VisorHadoopFile.
        if (newPath.fs != fs)
            throw new IOException("Destination file must be within the same file system: " + newPath)

        renameMessage(mon)

        hdfs.rename(hdfsPath, newPath.asInstanceOf[VisorHadoopFile].hdfsPath)
    }

    /** {@inheritdoc} */
    @impl def delete(recursive: Boolean, mon: Option[VisorProgressMonitor]): Boolean = {
        deleteMessage(mon)

        hdfs.delete(hdfsPath, recursive)
    }

    /** {@inheritdoc} */
    @impl def list(suppress: Boolean, mon: Option[VisorProgressMonitor]): Iterable[VisorFile] = {
        listMessage(mon)

        // The exists call and the status call inside isDirectory are two separate requests. A
        // missing path or a non-directory gives an empty result without error, even when suppress
        // is false.
        if (hdfs.exists(hdfsPath) && isDirectory) {
            try {
                val files = hdfs.listStatus(hdfsPath)

                // A null listing becomes a NoSuchFileException, which the general Exception case
                // below handles: it is rethrown, or with suppress set it is logged and gives an
                // empty result.
                if (files == null)
                    throw new NoSuchFileException("File not found [fs=" + hdfs.getUri + ", file=" + hdfsPath + ']')

                (files.toList map {
                    // A failure on a single entry drops only that entry and writes its stack trace
                    // to debug output, so one unreadable child does not fail the whole listing.
                    s => {
                        try
                            Some(new VisorHadoopFile(fs, s.getPath, hdfs))
                        catch {
                            case e: NoSuchFileException => {
                                VisorDebug.printStackTrace(e)

                                None
                            }

                            case ignored: AccessControlException => {
                                VisorDebug.printStackTrace(ignored)

                                None
                            }
                        }
                    }
                }).flatten
            }
            catch {
                // AccessControlException is matched before the general case so that a suppressed
                // permission failure goes only to debug output and not to the error log.
                case ignored: AccessControlException =>
                    if (!suppress)
                        throw ignored
                    else {
                        VisorDebug.printStackTrace(ignored)

                        Iterable.empty[VisorFile]
                    }

                // For example, with suppress true an IOException from listStatus is logged through
                // VisorLogger and an empty Iterable is returned. With suppress false it is
                // rethrown unchanged.
                case e: Exception =>
                    if (!suppress)
                        throw e
                    else {
                        VisorLogger.omg("Failed to list directory: " + path, e)

                        Iterable.empty[VisorFile]
                    }
            }
        }
        else
            Seq.empty[VisorFile]
    }

    /** {@inheritdoc} */
    @impl def listCached(suppress: Boolean, mon: Option[VisorProgressMonitor]): Iterable[VisorFileCached] = {
        listMessage(mon)

        // The control flow matches list. The difference is that each entry becomes a
        // VisorFileCached built from the listing's own status.
        if (hdfs.exists(hdfsPath) && isDirectory) {
            try {
                val files = hdfs.listStatus(hdfsPath)

                if (files == null)
                    throw new NoSuchFileException("File not found [fs=" + hdfs.getUri + ", file=" + hdfsPath + ']')

                (files.toList map {
                    s => {
                        try {
                            val p = s.getPath

                            val f = new VisorHadoopFile(fs, p, hdfs)

                            // Length, modification time and permissions come from the listed
                            // status s, so no extra getFileStatus request is made per child.
                            // Symbolic links are always reported as false.
                            Some(new VisorFileCached(f, f.isRoot, s.isDir, isSymbolicLink = false, s.getLen,
                                s.getModificationTime, s.getPermission.toString, mode(p)))
                        }
                        catch {
                            case e: NoSuchFileException => {
                                VisorDebug.printStackTrace(e)

                                None
                            }

                            case ignored: AccessControlException => {
                                VisorDebug.printStackTrace(ignored)

                                None
                            }
                        }
                    }
                }).flatten
            }
            catch {
                case ignored: AccessControlException =>
                    if (!suppress)
                        throw ignored
                    else {
                        VisorDebug.printStackTrace(ignored)

                        Iterable.empty[VisorFileCached]
                    }

                case e: Exception =>
                    if (!suppress)
                        throw e
                    else {
                        VisorLogger.omg("Failed to list directory: " + path, e)

                        Iterable.empty[VisorFileCached]
                    }
            }
        }
        else
            Seq.empty[VisorFileCached]
    }

    /** {@inheritdoc} */
    @impl def create(overwrite: Boolean, mon: Option[VisorProgressMonitor]): OutputStream = {
        createMessage(mon)

        hdfs.create(hdfsPath, overwrite)
    }

    /** {@inheritdoc} */
    @impl def write(append: Boolean, mon: Option[VisorProgressMonitor]): OutputStream = {
        writeMessage(mon)

        // When append is false, create with overwrite set to true replaces any existing content.
        if (append)
            hdfs.append(hdfsPath)
        else
            hdfs.create(hdfsPath, true)
    }

    /** {@inheritdoc} */
    @impl def read(mon: Option[VisorProgressMonitor]): InputStream = {
        readMessage(mon)

        hdfs.open(hdfsPath)
    }

    /**
     * @return GGFS mode of the given path, if the file system is GGFS.
     */
    private def mode(p: Path): Option[GridGgfsMode] = {
        // Any FileSystem that is not GGFS gives None, so callers must handle a missing mode.
        hdfs match {
            case ggfs: GridGgfsHadoopFileSystem => Some(ggfs.mode(p))

            case _ => None
        }
    }

    /** {@inheritdoc} */
    override def mode(): Option[GridGgfsMode] = {
        mode(hdfsPath)
    }

    /** {@inheritdoc} */
    @impl def cached: VisorFileCached = {
        val s = status()

        // A single status call feeds all the fields, so the snapshot values agree with each other.
        new VisorFileCached(this, isRoot, s.isDir, isSymbolicLink = false, s.getLen, s.getModificationTime,
            s.getPermission.toString, mode())
    }

    /** {@inheritdoc} */
    override def equals(other: Any): Boolean = {
        other match {
            // Only hdfsPath is compared, and the fs and hdfs handles are ignored, which keeps this
            // consistent with hashCode.
            case that: VisorHadoopFile => hdfsPath == that.hdfsPath

            case _ => false
        }
    }

    /** {@inheritdoc} */
    override def hashCode(): Int = {
        hdfsPath.hashCode
    }

    /**
     * @return File status.
     */
    private def status(): FileStatus = {
        // Nothing is cached. Each call makes a fresh request to the FileSystem and throws for a
        // missing path.
        hdfs.getFileStatus(hdfsPath)
    }
}

/*
 * Presents one Hadoop FileSystem path as a VisorFile. Only the path and its parent are held; each
 * attribute query asks hdfs for a fresh status, so results track the live file system. Every
 * mutating or reading operation first reports its step to the optional progress monitor through
 * the inherited *Message helpers, then hands the work to the hdfs call. Directory listings wrap
 * each child status in a new VisorHadoopFile or VisorFileCached and drop entries that fail. The
 * GGFS mode is reported only when hdfs is a GridGgfsHadoopFileSystem.
 */
package org.renvano.visor.fs.hadoop

import java.io.{IOException, OutputStream}
import java.nio.file.NoSuchFileException

import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.hadoop.security.AccessControlException
import org.renvano.grid.ggfs.hadoop.v1.GridGgfsHadoopFileSystem
import org.renvano.grid.ggfs.GridGgfsMode
import org.renvano.grid.lang.GridFunc._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.common.VisorProgressMonitor
import org.renvano.visor.fs._
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.utils.VisorDebug

/**
  * Hadoop file.
  */
class VisorHadoopFile(
    @impl val fs: VisorHadoopFileSystem,
    val hdfsPath: Path,
    val hdfs: FileSystem
) extends VisorFile {
    /** HDFS file status for this file. */
    private def status() = hdfs.getFileStatus(hdfsPath)

    /** Parent Path. */
    private val parentPath = hdfsPath.getParent

    /**
     * The full path string, which also serves as fullName below.
     */
    @impl val path = hdfsPath.toString

    @impl val name = hdfsPath.getName

    @impl val fullName = path

    /**
     * An IOException, including the one for a missing path, yields false here and in isDirectory,
     * so a nonexistent path is neither file nor directory.
     */
    @impl def isFile: Boolean =
        try
            !status().isDir
    catch {
        case ignore: IOException => false
    }

    @impl def isDirectory: Boolean =
        try
            status().isDir
    catch {
        case ignore: IOException => false
    }

    /**
     * Only the root path has a null parent, so the root gives None and every other path gets a
     * fresh wrapper over the same fs and hdfs.
     */
    @impl def parent: Option[VisorFile] = if (parentPath == null) None else Some(new VisorHadoopFile(fs, parentPath, hdfs))

    @impl def child(childName: String): VisorFile = {
        // Because isDirectory is false for missing paths, asking a nonexistent path for a child
        // throws the "Not a directory" IOException below.
        if (isDirectory) {
            val path =
                try
                    new Path(hdfsPath, childName)
                catch {
                    // A name the Path constructor rejects is rethrown as an IOException, so
                    // callers see one exception type for a bad name.
                    case ignore: IllegalArgumentException =>
                        throw new IOException("File name contains unsupported characters: " + childName)
                }

            new VisorHadoopFile(fs, path, hdfs)
        }
        else
            throw new IOException("Not a directory: " + hdfsPath)
    }

    override def isRoot = parentPath == null

    /**
     * A directory reports 0 rather than the length from its status. A missing path is not caught,
     * so the status call throws.
     */
    @impl def length: Long = {
        val s = status

        if (s.isDir) 0 else s.getLen
    }

    /**
     * A summary length of 0, as for an empty directory, becomes None, so only a positive total is
     * reported.
     */
    override protected def totalDirectorySize: Option[Long] = Option(fs.contentSummary(hdfsPath).getLength).filter(_ > 0)

    @impl def lastModified: Long = status.getModificationTime

    @impl def lastAccessed: Long = status.getAccessTime

    @impl def permissions: String = status.getPermission.toString

    /**
     * canRead and canWrite check only that the path exists and look at no permissions.
     */
    @impl def canRead: Boolean = exists

    @impl def canWrite: Boolean = exists

    @impl def exists: Boolean = hdfs.exists(hdfsPath)

    @impl def mkdirs(mon: Option[VisorProgressMonitor]): Boolean = {
        mkdirsMessage(mon)

        hdfs.mkdirs(hdfsPath)
    }

    @impl def rename(newName: String, mon: Option[VisorProgressMonitor]): Boolean = {
        assert(!isEmpty(newName))

        renameMessage(mon)

        // The new name is resolved against the parent directory, so renaming /data/a to "b"
        // targets /data/b.
        hdfs.rename(hdfsPath, new Path(parentPath, newName))
    }

    @impl @throws(classOf[IOException]) def moveFsLocal(newPath: VisorFile, mon: Option[VisorProgressMonitor]): Boolean =
        // The cast on the next line is reached only after the file systems compare equal.
        if (newPath.fs == fs) {
            renameMessage(mon)

            hdfs.rename(hdfsPath, newPath.asInstanceOf[VisorHadoopFile].hdfsPath)
        } else
            throw new IOException("Destination file must be within the same file system: " + newPath)

    @impl def delete(recursive: Boolean, mon: Option[VisorProgressMonitor]): Boolean = {
        deleteMessage(mon)

        hdfs.delete(hdfsPath, recursive)
    }

    @impl def list(suppress: Boolean, mon: Option[VisorProgressMonitor]): Iterable[VisorFile] = {
        listMessage(mon)

        // A missing path or a plain file gives an empty result whatever suppress is, with no
        // exception.
        if (!hdfs.exists(hdfsPath) || !isDirectory)
            Seq.empty[VisorFile]
        else
            try {
                val files = hdfs.listStatus(hdfsPath)

                // A null listing is turned into NoSuchFileException, which the generic Exception
                // case below then handles.
                if (files == null)
                    throw new NoSuchFileException("File not found [fs=" + hdfs.getUri + ", file=" + hdfsPath + "]")

                // Entries that throw while being wrapped become None and are removed by flatten,
                // so one bad child does not fail the whole listing.
                files.toList.map(s =>
                    try
                        Some(new VisorHadoopFile(fs, s.getPath, hdfs))
                    catch {
                        case e: NoSuchFileException =>
                            // Ignore files failed to describe.
                            VisorDebug.printStackTrace(e)

                            None
                        case e: AccessControlException =>
                            // Ignore files and directories for which you do not have permission.
                            VisorDebug.printStackTrace(e)

                            None
                    }
                ).flatten
            }
            catch {
                // With suppress set, a permission failure on the directory itself gives an empty
                // listing; without it, the exception reaches the caller.
                case ace: AccessControlException =>
                    if (suppress) {
                        // Ignore folders for which you do not have permission.
                        VisorDebug.printStackTrace(ace)

                        Iterable.empty[VisorFile]
                    }
                    else
                        throw ace

                // Any other failure, such as the NoSuchFileException thrown above, is logged and
                // gives an empty listing when suppress is set.
                case e: Exception =>
                    if (suppress) {
                        // Other IO errors.
                        VisorLogger.omg("Failed to list directory: " + path, e)

                        Iterable.empty[VisorFile]
                    }
                    else
                        throw e
            }
    }

    @impl def listCached(suppress: Boolean, mon: Option[VisorProgressMonitor]): Iterable[VisorFileCached] = {
        listMessage(mon)

        if (!hdfs.exists(hdfsPath) || !isDirectory)
            Seq.empty[VisorFileCached]
        else
            try {
                val files = hdfs.listStatus(hdfsPath)

                if (files == null)
                    throw new NoSuchFileException("File not found [fs=" + hdfs.getUri + ", file=" + hdfsPath + "]")

                files.toList.map(s =>
                    try {
                        val p = s.getPath

                        val f = new VisorHadoopFile(fs, p, hdfs)

                        // Size, time and permissions come from the listing status, so only mode(p)
                        // touches the file system again for each child.
                        Some(new VisorFileCached(f, f.isRoot, s.isDir, false, s.getLen, s.getModificationTime, s.getPermission.toString, mode(p)))
                    }
                    catch {
                        case e: NoSuchFileException =>
                            // Ignore files failed to describe.
                            VisorDebug.printStackTrace(e)

                            None
                        case e: AccessControlException =>
                            // Ignore files and directories for which you do not have permission.
                            VisorDebug.printStackTrace(e)

                            None
                    }
                ).flatten
            }
            catch {
                case ace: AccessControlException =>
                    if (suppress) {
                        // Ignore folders for which you do not have permission.
                        VisorDebug.printStackTrace(ace)

                        Iterable.empty[VisorFileCached]
                    }
                    else
                        throw ace

                case e: Exception =>
                    if (suppress) {
                        // Other IO errors.
                        VisorLogger.omg("Failed to list directory: " + path, e)

                        Iterable.empty[VisorFileCached]
                    }
                    else
                        throw e
            }
    }

    @impl def create(overwrite: Boolean, mon: Option[VisorProgressMonitor]): OutputStream = {
        createMessage(mon)

        // With overwrite false, the hdfs create call is passed false for an existing file.
        hdfs.create(hdfsPath, overwrite);
    }

    /**
      * @param append Open file in append mode if `true` and in create mode otherwise.
      * @return Output stream to write into this file.
      */
    @impl def write(append: Boolean, mon: Option[VisorProgressMonitor]): OutputStream = {
        writeMessage(mon)

        // Append mode requires the file to exist already. Otherwise the file is created and any
        // existing content is overwritten.
        if (append)
        // Opens an output stream to an existing file for appending data.
            hdfs.append(hdfsPath)
        else
            hdfs.create(hdfsPath, true)
    }

    @impl def read(mon: Option[VisorProgressMonitor]): VisorSeekableInputStream = {
        readMessage(mon)

        // Wraps the Hadoop input stream so callers get the seekable Visor stream type.
        new VisorHadoopInputStream(hdfs.open(hdfsPath))
    }

    /**
      * Gets mode for the specified path.
      *
      * @param p Path.
      * @return Mode.
      */
    private def mode(p: Path): Option[GridGgfsMode] =
        // Only a GGFS-backed file system knows a mode, so every other FileSystem gives None.
        hdfs match {
            case h: GridGgfsHadoopFileSystem => Some(h.mode(p))
            case _ => None
        }

    /**
      * @return Mode for this file.
      */
    override def mode(): Option[GridGgfsMode] = mode(hdfsPath)

    @impl def cached = {
        // The status is fetched once, so all the fields below come from one snapshot.
        val s = status

        new VisorFileCached(this, isRoot, s.isDir, false, s.getLen, s.getModificationTime, s.getPermission.toString, mode())
    }

    /** Overridden standard equality method. */
    override def equals(other: Any) = other match {
        // Equality uses only hdfsPath and ignores fs and hdfs, so the same path string on two file
        // systems compares equal. hashCode follows the same field.
        case file: VisorHadoopFile => hdfsPath == file.hdfsPath
        case _ => false
    }

    /** Overridden standard hashing method. */
    override def hashCode() = hdfsPath.hashCode()
}

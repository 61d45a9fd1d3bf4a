/*
 * Wraps one Hadoop FileSystem path as a Visor file and forwards listing, renames, deletes and
 * stream opening to that FileSystem. Attribute getters go through fromStatus, which fetches a
 * fresh FileStatus on every call. It falls back to a fixed default when the owning Visor file
 * system reports it is disconnected or the status call throws. Listing builds VisorFileCached
 * snapshots from a single listStatus call, and cached builds one for this path from a single
 * status call. Each mutating or stream call first passes the optional monitor to the matching
 * message helper.
 */
package org.renvano.visor.fs.hadoop

import org.renvano.grid.ggfs.hadoop.v1.GridGgfsHadoopFileSystem
import org.renvano.grid.ggfs.GridGgfsMode
import org.renvano.grid.lang.GridFunc.isEmpty
import org.renvano.grid.util.scala.impl
import org.renvano.visor.common.VisorProgressMonitor
import org.renvano.visor.fs._
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.utils.VisorDebug
import java.io.{IOException, InputStream, OutputStream}
import org.apache.hadoop.fs.{FileStatus, Path, FileSystem}
import org.apache.hadoop.security.AccessControlException

/**
 * Visor file implementation based on HDFS API.
 */
class VisorHadoopFile(
    @impl val fs: VisorHadoopFileSystem,
    val hdfsPath: Path,
    val hdfs: FileSystem
    ) extends VisorFile {
    /** Parent path. */
    private val parentPath = hdfsPath.getParent

    /**
     * Gets file status.
     * Catches all exceptions.
     *
     * @param c Closure that converts [[org.apache.hadoop.fs.FileStatus]] to value.
     * @param dfltVal Default value returned in case of error or when file system is disconnected.
     */
    private def fromStatus[A](c: FileStatus => A, dfltVal: A = null): A =
        // The default covers both disconnection and any failure, so callers cannot tell a missing
        // path from an error. For example, getFileStatus on a nonexistent path throws, and isFile
        // then returns false.
        try {
            if (fs.disconnected) {
                dfltVal
            }
            else {
                c(hdfs.getFileStatus(hdfsPath))
            }
        }
        catch {
            case e: Exception =>
                VisorDebug.printStackTrace(e)

                dfltVal
        }

    @impl val path = hdfsPath.toString
    @impl val name = hdfsPath.getName

    override def fullName = path

    @impl def isFile =
        fromStatus(s => !s.isDir, false)

    @impl def isDirectory =
        fromStatus(s => s.isDir, false)

    @impl def parent: Option[VisorFile] =
        // Hadoop gives a null parent only for the root, so this check also drives isRoot.
        if (parentPath == null)
            None
        else
            Some(new VisorHadoopFile(fs, parentPath, hdfs))

    @impl def child(childName: String): VisorFile =
        // isDirectory is false for a missing path or a disconnected file system as well, so all of
        // these cases raise the IOException.
        if (isDirectory)
            new VisorHadoopFile(fs, new Path(hdfsPath, childName), hdfs)
        else
            throw new IOException("Not a directory: " + hdfsPath)

    override def isRoot =
        parentPath == null

    @impl def length =
        fromStatus(s => {
            // Directories report 0 rather than the length Hadoop stores for them.
            if (s.isDir) 0L else s.getLen
        }, 0L)

    override protected def totalDirectorySize =
        // A summary length of 0 becomes None, so an empty directory yields no size instead of
        // Some(0).
        Option(fs.contentSummary(hdfsPath).getLength).filter(_ > 0)

    @impl def lastModified =
        // -1 marks an unknown time, both when disconnected and on error.
        fromStatus(_.getModificationTime, -1L)

    @impl def lastAccessed =
        fromStatus(_.getAccessTime, -1L)

    @impl def permissions =
        fromStatus(_.getPermission.toString, "")

    @impl def properties =
        Map[String, String]()

    @impl def canRead =
        // Read and write access reduce to existence; no permission bits are checked.
        exists

    @impl def canWrite =
        exists

    @impl def canUpdate =
        false

    @impl def exists = {
        // Unlike the status getters, this calls Hadoop directly, so it ignores the disconnected
        // flag and lets failures propagate.
        hdfs.exists(hdfsPath)
    }

    @impl def mkdirs(mon: Option[VisorProgressMonitor]) = {
        mkdirsMessage(mon)

        hdfs.mkdirs(hdfsPath)
    }

    @impl def rename(newName: String, mon: Option[VisorProgressMonitor]) = {
        assert(!isEmpty(newName))

        renameMessage(mon)

        // newName is resolved against the current parent, so rename keeps the file in the same
        // directory.
        hdfs.rename(hdfsPath, new Path(parentPath, newName))
    }

    @throws(classOf[IOException])
    @impl def moveFsLocal(newPath: VisorFile, mon: Option[VisorProgressMonitor]) = {
        // Matching the owning file system is what lets the cast below treat the destination as a
        // Hadoop file.
        if (newPath.fs == fs) {
            renameMessage(mon)

            hdfs.rename(hdfsPath, newPath.asInstanceOf[VisorHadoopFile].hdfsPath)
        }
        else
            throw new IOException("Destination file must be within the same file system: " + newPath)
    }

    @impl def delete(recursive: Boolean, mon: Option[VisorProgressMonitor]) = {
        deleteMessage(mon)

        hdfs.delete(hdfsPath, recursive)
    }

    @impl def list(suppress: Boolean, mon: Option[VisorProgressMonitor]): Iterable[VisorFileCached] = {
        listMessage(mon)

        // A missing path or a plain file yields an empty list rather than an error.
        if (hdfs.exists(hdfsPath) && isDirectory) {
            try {
                hdfs.listStatus(hdfsPath).toList.map(s => {
                    try {
                        val p = s.getPath

                        // Each entry is built from the listed status, so children cost no extra
                        // status call apart from the mode lookup.
                        Some(new VisorFileCached(new VisorHadoopFile(fs, p, hdfs),
                            s.isDir, false, s.getLen, s.getModificationTime, s.getPermission.toString, mode(p)))
                    }
                    catch {
                        // Only the failing entry is dropped; flatten removes its None and the rest
                        // of the listing survives.
                        case e: Exception =>
                            VisorDebug.printStackTrace(e);
                            None
                    }
                }).flatten
            }
            catch {
                // Unless suppress is set, the error is rethrown. When suppressed, access denial is
                // only debug-printed, while other failures are logged.
                case e: AccessControlException =>
                    if (!suppress)
                        throw e

                    VisorDebug.printStackTrace(e)

                    Iterable.empty

                case e: Exception =>
                    if (!suppress)
                        throw e

                    VisorLogger.omg("Failed to list directory: " + path, e)

                    Iterable.empty
            }
        }
        else
            Seq.empty
    }

    @impl def update(props: Map[String, String], mon: Option[VisorProgressMonitor]) {
        throw new UnsupportedOperationException("HDFS doesn't support file properties.")
    }

    @impl def create(overwrite: Boolean, props: Option[Map[String, String]], mon: Option[VisorProgressMonitor]): OutputStream = {
        createMessage(mon)

        hdfs.create(hdfsPath, overwrite)
    }

    @impl def write(append: Boolean, mon: Option[VisorProgressMonitor]): OutputStream = {
        writeMessage(mon)

        if (append)
            hdfs.append(hdfsPath)
        else
            // Without append, writing replaces any existing content.
            hdfs.create(hdfsPath, true)
    }

    @impl def read(mon: Option[VisorProgressMonitor]): InputStream = {
        readMessage(mon)

        hdfs.open(hdfsPath)
    }

    /**
     * Gets GGFS mode of the given path, if underlying file system is GGFS.
     *
     * @param p Path to get mode for.
     */
    private def mode(p: Path): Option[GridGgfsMode] = hdfs match {
        // A mode is only known when the wrapped file system is GGFS; otherwise it is None.
        case ggfs: GridGgfsHadoopFileSystem => Some(ggfs.mode(p))

        case _ => None
    }

    override def mode(): Option[GridGgfsMode] =
        mode(hdfsPath)

    @impl def cached: VisorFileCached = {
        // One status call fills all four fields, and the defaults match those of the single
        // getters.
        val t = fromStatus(s => (s.isDir, s.getLen, s.getModificationTime, s.getPermission.toString), (false, 0L, -1L, ""))

        new VisorFileCached(this, t._1, false, t._2, t._3, t._4, mode())
    }

    override def equals(other: Any): Boolean =
        other match {
            // Equality and hashing use only the Hadoop path, so wrappers over different file
            // systems with the same path compare equal.
            case f: VisorHadoopFile => hdfsPath == f.hdfsPath

            case _ => false
        }

    override def hashCode() =
        hdfsPath.hashCode
}

/*
 * Adapts one Hadoop Path to the VisorFile interface, answering every metadata query with a fresh
 * FileStatus lookup and passing changes and streams to the shared Hadoop FileSystem handle. All
 * metadata accessors go through fromStatus, which returns a default for that accessor when the
 * owning VisorHadoopFileSystem is disconnected or the path is missing. Methods that change the
 * file or open a stream first call the matching monitor hook (mkdirsMon, renameMon and so on) and
 * then the Hadoop operation. Equality and hashing use only hdfsPath, so two wrappers for the same
 * path are equal whatever their fs field holds.
 */
package org.renvano.visor.fs.hadoop

import java.io._

import org.apache.hadoop.fs._
import org.renvano.grid.lang.GridFunc._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.common.VisorProgressMonitor
import org.renvano.visor.fs.{VisorFile, VisorFileCached}

/**
 * Implementation for `VisorFile` working on Hadoop file system.
  *
  * @param fs File system this file belongs to.
  * @param hdfsPath Full path.
  * @param hdfs Hadoop file system.
 */
class VisorHadoopFile(
    @impl val fs: VisorHadoopFileSystem,
    val hdfsPath: Path,
    val hdfs: FileSystem) extends VisorFile {
    /** Parent path. */
    private val parentPath: Path = hdfsPath.getParent

    /** Full path. */
    @impl val path: String = hdfsPath.toString

    /** Short name. */
    @impl val name: String = hdfsPath.getName

    override def fullName: String = path

    /**
     * Both isFile and isDirectory default to false, so a missing path or a disconnected system is
     * reported as neither a file nor a directory.
     */
    @impl def isFile: Boolean = fromStatus(!_.isDir(), dfltVal = false)
    @impl def isDirectory: Boolean = fromStatus(_.isDir(), dfltVal = false)
    /**
     * The root's parent path is null, so it yields None; any other file gets a new wrapper that
     * shares the same fs and hdfs handles.
     */
    @impl def parent: Option[VisorFile] = if (parentPath == null) None else Some(new VisorHadoopFile(fs, parentPath, hdfs))

    /**
     * Children are built only for an existing directory; a missing path also throws, because
     * isDirectory is then false. For example, child "b" of "/a" has path "/a/b".
     */
    @impl def child(childName: String): VisorFile =
        if (isDirectory)
            new VisorHadoopFile(fs, new Path(hdfsPath, childName), hdfs)
        else
            throw new IOException("Not a directory: " + hdfsPath)

    override def isRoot: Boolean = parentPath == null

    /**
     * Directories report length 0 whatever FileStatus holds for them; a missing or disconnected
     * path also gives 0, while the timestamps below default to -1 to mean unknown.
     */
    @impl def length: Long = fromStatus(s => if (s.isDir) 0L else s.getLen, dfltVal = 0L)
    @impl def lastModified: Long = fromStatus(_.getModificationTime, dfltVal = -1L)
    @impl def lastAccessed: Long = fromStatus(_.getAccessTime, dfltVal = -1L)
    @impl def permissions: String = fromStatus(_.getPermission.toString, dfltVal = "")

    @impl def properties: Map[String, String] = Map()

    @impl def canRead: Boolean = exists
    @impl def canWrite: Boolean = exists
    @impl def canUpdate: Boolean = false

    /**
     * Checks if file exists.
     */
    @impl def exists: Boolean = hdfs.exists(hdfsPath)

    /**
     * @param mon Monitor.
     */
    @impl def mkdirs(mon: Option[VisorProgressMonitor]): Boolean = {
        mkdirsMon(mon)

        hdfs.mkdirs(hdfsPath)
    }

    /**
     * @param newName New file name.
     * @param mon Monitor.
     */
    @impl def rename(newName: String, mon: Option[VisorProgressMonitor]): Boolean = {
        // The file stays in its parent directory: newName is joined onto parentPath, so "/a/x"
        // renamed to "y" becomes "/a/y".
        assert(!isEmpty(newName))

        renameMon(mon)

        hdfs.rename(hdfsPath, new Path(parentPath, newName))
    }

    /**
     * Move file from HDFS to local FS not supported.
     *
     * @param newPath New file.
     * @param mon Monitor.
     */
    @throws(classOf[IOException])
    @impl def moveFsLocal(newPath: VisorFile, mon: Option[VisorProgressMonitor]): Boolean = {
        // Only a target on this same VisorHadoopFileSystem is accepted, and the move is a Hadoop
        // rename to the target's hdfsPath.
        if (newPath.fs == fs) {
            renameMon(mon)

            hdfs.rename(hdfsPath, newPath.asInstanceOf[VisorHadoopFile].hdfsPath)
        }
        else
            throw new IOException("Destination file must be within the same file system: " + newPath)
    }

    /**
     * @param recursive Recursive deletion of contained folders.
     * @param mon Monitor.
     */
    @impl def delete(recursive: Boolean, mon: Option[VisorProgressMonitor]): Boolean = {
        deleteMon(mon)

        hdfs.delete(hdfsPath, recursive)
    }

    /**
     * Gets list of files in this directory.
     * If this file is not a directory, empty collection is returned.
     */
    @impl def list(mon: Option[VisorProgressMonitor]): Iterable[VisorFile] = {
        listMon(mon)

        // Each listed entry wraps the path taken from its FileStatus; a missing path or a plain
        // file gives an empty Seq.
        if (hdfs.exists(hdfsPath) && isDirectory)
            hdfs.listStatus(hdfsPath) map(s => new VisorHadoopFile(fs, s.getPath, hdfs))
        else
            Seq.empty
    }

    @impl def update(props: Map[String, String], mon: Option[VisorProgressMonitor]) {
        throw new UnsupportedOperationException("HDFS doesn't support file properties.")
    }

    @impl def create(overwrite: Boolean, props: Option[Map[String, String]], mon: Option[VisorProgressMonitor]): OutputStream = {
        createMon(mon)

        hdfs.create(hdfsPath, overwrite)
    }

    @impl def write(append: Boolean, mon: Option[VisorProgressMonitor]): OutputStream = {
        writeMon(mon)

        // When append is false the file is recreated with overwrite set to true, so any existing
        // content is replaced.
        if (append) hdfs.append(hdfsPath) else hdfs.create(hdfsPath, true)
    }

    @impl def read(mon: Option[VisorProgressMonitor]): InputStream = {
        readMon(mon)

        hdfs.open(hdfsPath)
    }

    /**
     * Gets cached copy of this file.
     *
     * @return Cached copy of this file.
     */
    @impl def cached: VisorFileCached = {
        // A single FileStatus lookup fills all four cached fields at once; a missing path or
        // disconnected system gives the whole fallback tuple (false, 0, -1, "").
        val (isDir, len, lastMod, perms) = fromStatus(s => (s.isDir, s.getLen, s.getModificationTime, s.getPermission.toString),
            (false, 0: Long, -1: Long, ""))

        new VisorFileCached(this, isDir, len, lastMod, perms)
    }

    override def equals(other: Any): Boolean =
        other match {
            case that: VisorHadoopFile => hdfsPath == that.hdfsPath

            case _ => false
        }

    override def hashCode(): Int = hdfsPath.hashCode()

    /**
     * Wrapper for `FileStatus` invocation.
     *
     * @param c Closure that works with `FileStatus`.
     * @param dfltVal Default value for case of error.
     * @tparam A Type of the default value.
     * @return Result of closure invocation or default value in case of error.
     */
    private def fromStatus[A](c: (FileStatus) => A, dfltVal: A = null.asInstanceOf[A]): A = {
        // When disconnected, no Hadoop call is made at all. Only FileNotFoundException becomes the
        // default; other errors from getFileStatus reach the caller.
        try {
            if (fs.disconnected)
                dfltVal
            else
                c(hdfs.getFileStatus(hdfsPath))
        }
        catch {
            case ignore: FileNotFoundException => dfltVal
        }
    }
}

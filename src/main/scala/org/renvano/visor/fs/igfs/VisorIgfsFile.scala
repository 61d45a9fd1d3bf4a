package org.renvano.visor.fs.igfs

import org.apache.ignite.igfs.{IgfsFile, IgfsMode, IgfsPath}
import org.apache.ignite.internal.util.lang.GridFunc
import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.common.VisorProgressMonitor
import org.renvano.visor.fs._
import org.renvano.visor.gui.log.VisorLogger

import java.io.{IOException, OutputStream}
import java.nio.file.{FileAlreadyExistsException, NoSuchFileException}

/**
 * File implementation for IGFS file system.
 */
class VisorIgfsFile(
    @impl val fs: VisorIgfsFileSystem,
    val igfsPath: IgfsPath) extends VisorFile {
    /** Parent path. */
    private[this] val parentPath = igfsPath.parent()

    /** File name. */
    @impl val name: String = igfsPath.name

    /** Path to this file. */
    @impl val path: String = igfsPath.toString

    /** Full file path with protocol and authority if present. */
    @impl val fullName: String = fs.protocol + "://" + fs.authority + path

    /** Is this file a root of file system. */
    @impl val isRoot: Boolean = parentPath == null

    /**
     * Gets parent file or `None` if this file represents root.
     */
    @impl def parent: Option[VisorFile] = {
        if (parentPath == null) None else Some(new VisorIgfsFile(fs, parentPath))
    }

    /**
     * Gets child file with specified name.
     *
     * @param childName Child file name.
     */
    @impl def child(childName: String): VisorFile = {
        // The folder check runs first. The existence check only chooses the error: an IOException
        // for an existing plain file, a NoSuchFileException for a missing path.
        if (!isDirectory)
            if (exists)
                throw new IOException(igfsPath + ": Not a folder.")
            else
                throw new NoSuchFileException(igfsPath + ": Folder not found.")

        val path =
            try
                new IgfsPath(igfsPath, childName)
            catch {
                // IgfsPath rejects invalid names with IllegalArgumentException. It is rethrown as
                // IOException so callers handle one exception type.
                case e: IllegalArgumentException =>
                    throw new IOException(childName + ": File name contains unsupported characters.", e)
            }

        new VisorIgfsFile(fs, path)
    }

    /**
     * @return `True` if this file is a file.
     */
    @impl def isFile: Boolean = {
        val file = fs.info(igfsPath)

        if (file == null) false else file.isFile
    }

    /**
     * @return `True` if this file is a folder.
     */
    @impl def isDirectory: Boolean = {
        val file = fs.info(igfsPath)

        if (file == null) false else file.isDirectory
    }

    /**
     * @return `True` if this file is a hidden.
     */
    @impl def isHidden: Boolean = {
        // Hidden is decided by a leading dot alone, without querying the file system.
        name.startsWith(".")
    }

    /**
     * Gets file length.
     */
    @impl def length: Long = {
        // Requires the file to exist: unlike isFile, the info result is not checked for null here.
        fs.info(igfsPath).length()
    }

    /**
     * Gets time file was last modified.
     */
    @impl def lastModified: Long = {
        fs.info(igfsPath).modificationTime()
    }

    /**
     * Gets formatted permissions.
     */
    @impl def permissions: String = {
        permissions(fs.info(igfsPath))
    }

    /**
     * @param igfsFile File information.
     * @return Formatted permissions.
     */
    private[this] def permissions(igfsFile: IgfsFile): String = {
        // A file without a "permission" property is shown as "0777", i.e. "rwxrwxrwx".
        VisorIgfsFile.chmodToPerms(igfsFile.property("permission", "0777"))
    }

    /**
     * @return `true` if this file is known to exist.
     */
    @impl def exists: Boolean = {
        fs.exists(igfsPath)
    }

    /**
     * Gets total size of all files in directory and it sub-directories.
     */
    override protected def totalDirectorySize: Option[Long] = {
        Some(fs.contentSummary(igfsPath).totalLength())
    }

    /**
     * Gets mode.
     */
    override def mode(): Option[IgfsMode] = {
        fs.mode(igfsPath)
    }

    /**
     * Make this file as folder.
     *
     * @param mon Progress monitor.
     * @return `True` if folder was created.
     */
    @impl def mkdirs(mon: Option[VisorProgressMonitor] = None): Boolean = {
        fs.mkdirs(igfsPath)
    }

    /**
     * Renames this file.
     *
     * @param newName New file name (not a path).
     * @param mon Progress monitor.
     * @return `True` if rename succeeded.
     */
    @impl def rename(newName: String, mon: Option[VisorProgressMonitor] = None): Boolean = {
        assert(!GridFunc.isEmpty(newName))

        renameMessage(mon)

        val newPath = new IgfsPath(parentPath, newName)

        // Renaming onto an existing name throws rather than returning false.
        if (fs.exists(newPath))
            throw new FileAlreadyExistsException(newPath.toString)

        fs.rename(igfsPath, newPath)
    }

    /**
     * Moves this file within the same file system.
     *
     * @param newPath Destination file.
     * @param mon Progress monitor.
     * @return `True` if move succeeded.
     */
    @impl def moveFsLocal(newPath: VisorFile, mon: Option[VisorProgressMonitor] = None): Boolean = {
        if (newPath.fs == fs) {
            renameMessage(mon)

            try {
                // Fail to move if file with required name is already exists in folder.
                if (newPath.exists && name == newPath.name)
                    false
                else
                    // The cast relies on the equal-fs check above, which implies an IGFS file.
                    fs.rename(igfsPath, newPath.asInstanceOf[VisorIgfsFile].igfsPath)
            }
            catch {
                case _: Exception =>
                    false
            }
        }
        else
            throw new IOException(newPath + ": Destination file must be within the same file system.")
    }

    /**
     * Deletes this file.
     *
     * @param recursive Delete folder with all it content recursively.
     *      Note that this parameter will be ignored in case of file.
     * @param mon Progress monitor.
     * @return `True` if delete succeeded.
     */
    @impl def delete(recursive: Boolean, mon: Option[VisorProgressMonitor] = None): Boolean = {
        fs.delete(igfsPath, recursive)
    }

    /**
     * Gets list of files in this folder.
     *
     * @param suppress Whether suppress IO exceptions.
     * @param mon Progress monitor.
     */
    @impl def list(suppress: Boolean, mon: Option[VisorProgressMonitor] = None): Iterable[VisorFile] = {
        listMessage(mon)

        // A missing path or a plain file lists as empty instead of failing.
        if (!fs.exists(igfsPath) || !isDirectory)
            Seq.empty
        else {
            try
                fs.listFiles(igfsPath).map(f => new VisorIgfsFile(fs, f.path))
            catch {
                // With suppress set, any failure is logged and an empty listing is returned.
                // Otherwise it is rethrown.
                case e: Throwable =>
                    if (suppress)
                        VisorLogger.omg("Failed to list folder: " + path, e)
                    else
                        throw e
                    Iterable.empty
            }
        }
    }

    /**
     * Gets list of files with cached files in this folder.
     *
     * @param suppress Whether suppress IO exceptions.
     * @param mon Progress monitor.
     */
    @impl def listCached(suppress: Boolean, mon: Option[VisorProgressMonitor] = None): Iterable[VisorFileCached] = {
        listMessage(mon)

        if (!fs.exists(igfsPath) || !isDirectory)
            Seq.empty
        else {
            try {
                fs.listFiles(igfsPath).map(g => {
                    val p = g.path()
                    val f = new VisorIgfsFile(fs, p)
                    val r = f.isRoot

                    // Size, time and permissions come from the listing entry, so no extra info
                    // call is made per child. hasChildren is always false here.
                    new VisorFileCached(f, r, g.isDirectory, f.isHidden, hasChildren = false,
                        g.length(), g.modificationTime(), permissions(g), fs.mode(p))
                })
            }
            catch {
                case e: Throwable =>
                    if (suppress)
                        VisorLogger.omg("Failed to list folder: " + path, e)
                    else
                        throw e
                    Iterable.empty
            }
        }
    }

    /**
     * Opens output stream to write file content into.
     *
     * @param overwrite Whether overwrite file if it is already exists.
     * @param mon Progress monitor.
     */
    @impl def create(overwrite: Boolean, mon: Option[VisorProgressMonitor] = None): OutputStream = {
        createMessage(mon)

        // Without overwrite, an existing file is refused before the stream is opened.
        if (!overwrite && fs.exists(igfsPath))
            throw new IOException(igfsPath + ": Failed to create file (already exists).")

        fs.create(igfsPath)
    }

    /**
     * Opens input stream to read file content from.
     *
     * @param mon Progress monitor.
     */
    @impl def read(mon: Option[VisorProgressMonitor] = None): VisorSeekableInputStream = {
        readMessage(mon)

        fs.read(igfsPath)
    }

    /**
     * Gets cached file.
     */
    @impl def cached: VisorFileCached = {
        val f = fs.info(igfsPath)

        // A null info result means the path does not exist, reported with the full name including
        // protocol.
        if (f ne null)
            new VisorFileCached(this, isRoot, f.isDirectory, isHidden, hasChildren = false,
                f.length(), f.modificationTime(), permissions(f), fs.mode(igfsPath))
        else
            throw new NoSuchFileException(fullName)
    }

    /**
     * Compares paths of this files.
     *
     * @param other Other file to compare with.
     */
    override def equals(other: Any): Boolean = {
        other match {
            // Equality and hashCode use only the IGFS path, not the file system instance.
            case o: VisorIgfsFile => igfsPath == o.igfsPath

            case _ => false
        }
    }

    /**
     * Gets hash codes of path of this file.
     */
    override def hashCode(): Int = {
        igfsPath.hashCode
    }
}

/**
 * Singleton object of IGFS file helpers.
 */
object VisorIgfsFile extends Serializable {
    private final val PERMS = Map('0' -> "---", '1' -> "--x", '2' -> "-w-", '3' -> "-wx",
        '4' -> "r--", '5' -> "r-x", '6' -> "rw-", '7' -> "rwx")

    /**
     * @param chmod Permissions in POSIX format.
     * @return Permissions string.
     */
    private def chmodToPerms(chmod: String): String = {
        // Expects a four-digit octal string such as "0777". The first digit is dropped and each
        // remaining digit maps to three characters, e.g. "0755" gives "rwxr-xr-x". A character
        // outside 0-7 makes the map lookup throw, and an empty string fails at chmod(0).
        val perms = chmod.drop(1).map(PERMS).mkString

        // Any non-zero leading digit replaces the last character with "t" if it was "x", else "T".
        // For example, "1755" gives "rwxr-xr-t" and "1754" gives "rwxr-xr-T".
        if (chmod(0) == '0')
            perms
        else
            perms.dropRight(1).concat(if (perms.endsWith("x")) "t" else "T")
    }
}

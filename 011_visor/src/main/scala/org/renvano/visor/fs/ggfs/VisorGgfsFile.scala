/*
 * Presents one GGFS path as a VisorFile by forwarding each query and change to the wrapping
 * VisorGgfsFileSystem, which is held with the path. Status queries read the path's GridGgfsFile
 * info, and a null info is read as "missing". Writing actions first report to the optional
 * progress monitor and then call the file system. Listings wrap each child path in a new
 * VisorGgfsFile, or in a VisorFileCached filled from the listing's own info. Permission strings
 * are built from the "permission" property by the companion object's octal-to-letters table.
 */
package org.renvano.visor.fs.ggfs

import org.renvano.grid.util.lang.GridFunc._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.fs._
import org.renvano.grid.ggfs._

import java.io.{IOException, OutputStream}
import java.nio.file.{NoSuchFileException, FileAlreadyExistsException}
import org.renvano.visor.common.VisorProgressMonitor
import org.renvano.visor.gui.log.VisorLogger

/**
 * GGFS file. This is combination of file path and data for it.
 *
 * @param fs GGFS file system.
 * @param ggfsPath GGFS file. Can reference either file or folder.
 */
class VisorGgfsFile(@impl val fs: VisorGgfsFileSystem,
                    val ggfsPath: GridGgfsPath) extends VisorFile {
    /**
     * A null parent marks the root; isRoot and parent both rely on this.
     */
    private[this] val parentPath = ggfsPath.parent()

    /** @inheritdoc */
    @impl val name: String = ggfsPath.name()

    /** @inheritdoc */
    @impl val path: String = ggfsPath.toString

    /** @inheritdoc */
    @impl val fullName: String = fs.protocol + "://" + fs.authority + path

    /** @inheritdoc */
    @impl val isRoot: Boolean = parentPath == null

    /** @inheritdoc */
    @impl def parent: Option[VisorFile] = if (parentPath == null) None else Some(new VisorGgfsFile(fs, parentPath))

    /** @inheritdoc */
    @impl def child(childName: String): VisorFile = {
        // isDirectory is false both for a missing path and for a plain file, so exists is checked
        // to choose between the two errors.
        if (!isDirectory) {
            if (exists)
                throw new IOException(s"$ggfsPath: Not a folder.")
            else
                throw new NoSuchFileException(s"$ggfsPath: Folder not found.")
        }

        val p = try
            new GridGgfsPath(ggfsPath, childName)
        catch {
            // A name the path constructor rejects is rethrown as IOException, so callers deal with
            // a single failure type.
            case _: IllegalArgumentException =>
                throw new IOException(s"$childName: File name contains unsupported characters.")
        }

        new VisorGgfsFile(fs, p)
    }

    /** @inheritdoc */
    @impl def isFile: Boolean = fs.info(ggfsPath) match {
        // A null info means the path does not exist, so it counts as not a file rather than
        // failing.
        case null => false
        case file => file.isFile
    }

    /** @inheritdoc */
    @impl def isDirectory: Boolean = fs.info(ggfsPath) match {
        case null => false
        case file => file.isDirectory
    }

    /** @inheritdoc */
    @impl def isHidden = name.startsWith(".")

    /** @inheritdoc  */
    @impl def length: Long = fs.info(ggfsPath).length()

    /** @inheritdoc */
    @impl def lastModified: Long = fs.info(ggfsPath).modificationTime()

    /** @inheritdoc */
    @impl def permissions: String = permissions(fs.info(ggfsPath))

    /** @inheritdoc */
    @impl def exists: Boolean = fs.exists(ggfsPath)

    /** @inheritdoc */
    override protected def totalDirectorySize: Option[Long] = Some(fs.contentSummary(ggfsPath).totalLength)

    /** @inheritdoc */
    override def mode() = fs.mode(ggfsPath)

    /** @inheritdoc */
    @impl def mkdirs(mon: Option[VisorProgressMonitor] = None) = fs.mkdirs(ggfsPath)

    /** @inheritdoc */
    @impl def rename(newName: String, mon: Option[VisorProgressMonitor] = None): Boolean = {
        // Only asserted, so with assertions disabled an empty name reaches the path constructor.
        assert(!isEmpty(newName))

        renameMessage(mon)

        // The new path is resolved under the same parent, so rename changes the name but never the
        // folder.
        val newPath = new GridGgfsPath(parentPath, newName)

        // A taken target fails loudly with FileAlreadyExistsException instead of letting rename
        // decide.
        if (fs.exists(newPath))
            throw new FileAlreadyExistsException(newPath.toString)

        fs.rename(ggfsPath, newPath)
    }

    /** @inheritdoc */
    @impl def moveFsLocal(newPath: VisorFile, mon: Option[VisorProgressMonitor] = None):
        // The check compares file system instances; a different one throws, while any exception
        // from rename here becomes a false result.
        Boolean = if (newPath.fs == fs) {
            renameMessage(mon)

            try
                fs.rename(ggfsPath, newPath.asInstanceOf[VisorGgfsFile].ggfsPath)
            catch {
                case _: Exception => false
            }
        }
        else
            throw new IOException(s"$newPath: Destination file must be within the same file system.")

    /** @inheritdoc */
    @impl def delete(recursive: Boolean, mon: Option[VisorProgressMonitor] = None) =
        fs.delete(ggfsPath, recursive)

    /** @inheritdoc */
    @impl def list(suppress: Boolean, mon: Option[VisorProgressMonitor] = None): Iterable[VisorFile] = {
        listMessage(mon)

        // A missing path or a plain file lists as empty rather than as an error.
        if (!fs.exists(ggfsPath) || !isDirectory)
            Seq.empty
        else try
            fs.listFiles(ggfsPath).map(ggfsFile => new VisorGgfsFile(fs, ggfsFile.path))
        catch {
            // With suppress set, any failure is logged and an empty listing is returned; otherwise
            // it is rethrown unchanged.
            case e: Throwable =>
                if (!suppress)
                    throw e

                VisorLogger.omg(s"Failed to list folder: $path", e)
                
                Iterable.empty[VisorFile]
        }
    }

    @impl def listCached(suppress: Boolean, mon: Option[VisorProgressMonitor] = None):
        Iterable[VisorFileCached] = {
        listMessage(mon)

        if (!fs.exists(ggfsPath) || !isDirectory)
            Seq.empty
        else try {
            // Size, date and type come from the listing entry itself, so the only extra
            // file-system call per child is the mode lookup.
            fs.listFiles(ggfsPath).map(ggfsFile => {                
                val childPath = ggfsFile.path
                
                val childFile = new VisorGgfsFile(fs, childPath)
                
                val isRoot = childFile.isRoot

                new VisorFileCached(f = childFile, root = isRoot, dir = ggfsFile.isDirectory, 
                    hidden = childFile.isHidden, link = false,
                    size = ggfsFile.length, lastModified = ggfsFile.modificationTime, 
                    permissions = permissions(ggfsFile), mode = fs.mode(childPath))
            })
        }
        catch {
            case e: Throwable =>
                if (!suppress)
                    throw e
                
                VisorLogger.omg(s"Failed to list folder: $path", e)
                
                Iterable.empty[VisorFileCached]
        }
    }

    /** @inheritdoc */
    @impl def create(overwrite: Boolean, mon: Option[VisorProgressMonitor] = None): OutputStream = {
        createMessage(mon)

        // With overwrite false, an existing path throws before fs.create is called.
        if (!overwrite && fs.exists(ggfsPath))
            throw new IOException(s"$ggfsPath: Failed to create file (already exists).")

        fs.create(ggfsPath)
    }

    @impl def read(mon: Option[VisorProgressMonitor] = None): VisorSeekableInputStream = {
        readMessage(mon)

        fs.read(ggfsPath)
    }

    /**
     * @param ggfsFile GGFS file.
     * @return Short UNIX-style permissions string.
     */
    private[this] def permissions(ggfsFile: GridGgfsFile) = {
        // If the property is absent, "0777" is used, which gives "rwxrwxrwx".
        val perm = VisorGgfsFile.chmodToPerms(ggfsFile.property("permission", "0777"))
        
        perm
    }
        
    /** @inheritdoc */
    @impl def cached: VisorFileCached = { 
        // One info call feeds every field, and a null info means the path is gone.
        val f = fs.info(ggfsPath)
        
        if (f == null)
            throw new NoSuchFileException(fullName)
        
        new VisorFileCached(
            f = this,
            root = isRoot,
            dir = f.isDirectory,
            hidden = isHidden,
            link = false,
            size = f.length(),
            lastModified = f.modificationTime(),
            permissions = permissions(f),
            mode = fs.mode(ggfsPath)
        )
    }


    /** @inheritdoc */
    override def equals(other: Any): Boolean = other match {
        // Equality and hashCode use only the path and ignore the file system, so equal paths on
        // different file systems compare equal.
        case that: VisorGgfsFile =>
            ggfsPath == that.ggfsPath
        case _ => false
    }

    /** @inheritdoc */
    override def hashCode(): Int = ggfsPath.hashCode()
}

/**
 * Holds the octal-digit table and the conversion that turns a chmod string into the letters shown
 * in listings.
 */
object VisorGgfsFile extends Serializable {
    /** Permissions short name map. */
    private final val PERMS = Map(
        '0' -> "---",
        '1' -> "--x",
        '2' -> "-w-",
        '3' -> "-wx",
        '4' -> "r--",
        '5' -> "r-x",
        '6' -> "rw-",
        '7' -> "rwx"
    )

    /**
     * Convert chmod+x mask to short name. 
     *  
     * @param chmod chmod+x mode.
     */
    private def chmodToPerms(chmod: String): String = {
        // The leading digit is dropped and each remaining digit becomes three letters; for
        // example, "0755" gives "rwxr-xr-x".
        val perms = chmod.drop(1).map(PERMS).mkString // Remove first digit and rewrite other with short mnemonics.
        
        // A leading digit other than '0' replaces the last letter with "t" when it was "x" and
        // with "T" otherwise; "1777" gives "rwxrwxrwt" and "1776" gives "rwxrwxrwT".
        if (chmod(0) == '0') perms else perms.dropRight(1) + (if (perms.endsWith("x")) "t" else "T")
    }
}

/*
 * Wraps a java.nio Path on the local disk as a VisorFile and answers every query and change
 * through static Files calls, so no file state is held beyond the path itself. Each operation that
 * lists, creates, writes, reads, renames, moves or deletes first reports itself to the optional
 * progress monitor through the matching Message helper, then does the work. Listing returns either
 * plain wrappers or VisorFileCached snapshots whose attributes are read once per entry. Equality
 * and hashing depend on the Path alone.
 */
package org.renvano.visor.fs.local

import java.io._
import java.nio.file._
import java.nio.file.attribute._

import org.renvano.grid.util.lang.GridFunc._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.common.VisorProgressMonitor
import org.renvano.visor.fs.{VisorFileCached, VisorSeekableInputStream, VisorFile}
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.utils.VisorDebug

import scala.collection.JavaConversions._

/**
 * Local UNIX file or Windows alias implementation.
 *
 * @param fs Local file system.
 * @param file Java file.
 */
class VisorLocalFile(@impl val fs: VisorLocalFileSystem, val file: Path) extends VisorFile {
    // Both the owning file system and the path must be non-null; every member below dereferences
    // them without further checks.
    assert(fs != null)
    assert(file != null)

    /**
     * Creates local UNIX file or Windows alias from Java file.
     *
     * @param f Java file.
     */
    def this(f :File) = this(new VisorLocalFileSystem(f), f.toPath)

    @impl val path = file.toAbsolutePath.toString
    /**
     * A root path such as "/" has no file name, so name falls back to the empty string.
     */
    @impl val name = Option(file.getFileName).getOrElse("").toString
    @impl val fullName = "file://" + path

    @impl def isFile = Files.isRegularFile(file)
    @impl def isDirectory = Files.isDirectory(file)

    override def isSymbolicLink = Files.isSymbolicLink(file)

    override def resolveSymbolicLink: VisorLocalFile = {
        if (isSymbolicLink) {
            val target = Files.readSymbolicLink(file)

            // A relative target is resolved against the link's folder without normalising: link
            // /a/b/l pointing to ../c yields /a/b/../c. Only one level is followed, so the result
            // may itself be a link.
            val absPath = if (target.isAbsolute) target else file.getParent.resolve(target)

            if (!Files.exists(absPath))
                throw new IOException("Broken symbolic link: " + name)

            new VisorLocalFile(fs, absPath)
        }
        else
            this
    }

    @impl def parent: Option[VisorFile] = {
        Option(file.getParent) match {
            case Some(prn) => Some(new VisorLocalFile(fs, prn))
            case None => None
        }
    }

    /**
     * Children exist only under a directory; a missing parent and a non-folder are reported with
     * different exception types so callers can tell them apart.
     */
    @impl def child(childName: String): VisorFile = {
        assert(!isEmpty(childName))

        if (isDirectory)
            new VisorLocalFile(fs, file.resolve(childName))
        else if (exists)
            throw new IOException("Not a folder: " + path)
        else
            throw new NoSuchFileException("Folder not found: " + path)
    }

    /**
     * A path with no parent is treated as a root.
     */
    @impl def isRoot = file.getParent == null

    /**
     * Directories, missing paths and other non-regular files all report a length of 0.
     */
    @impl def length: Long = if (isFile) Files.size(file) else 0

    @impl def lastModified: Long = {
        try
            Files.getLastModifiedTime(file).toMillis
        catch {
            // Any file-system error, including a missing file (NoSuchFileException is a subclass),
            // yields -1 instead of throwing.
            case _: FileSystemException => -1L
        }
    }

    @impl def lastAccessed: Long = {
        val attrs = Files.readAttributes(file, classOf[BasicFileAttributes])

        attrs.lastAccessTime().toMillis
    }

    @impl def permissions: String = {
        VisorFile.buildPermissions(canRead, canWrite, Files.isExecutable(file), isDirectory)
    }

    @impl def canRead = Files.isReadable(file)
    @impl def canWrite = Files.isWritable(file)
    /**
     * Files.exists and Files.notExists are both false when the status cannot be determined,
     * usually for lack of permission; that third case is raised as AccessDeniedException.
     */
    @impl def exists: Boolean = {
        if (Files.exists(file))
            true
        else if (Files.notExists(file))
            false
        else
            throw new AccessDeniedException(file.toString)
    }

    @impl def mkdirs(mon: Option[VisorProgressMonitor]): Boolean = {
        mkdirsMessage(mon)

        try {
            // createDirectories succeeds when the folder already exists, so that case returns
            // true; every failure is swallowed into false.
            Files.createDirectories(file)

            true
        } catch {
            case ignored: Exception => false
        }
    }

    @impl def rename(newName: String, mon: Option[VisorProgressMonitor]): Boolean = {
        assert(!isEmpty(newName))

        renameMessage(mon)

        parent match {
            // The new name is resolved against the parent folder, so it is a sibling path.
            // Files.move returns the target path, so a completed move yields true and failures
            // surface as exceptions, not false.
            case Some(prn) => Files.move(file, file.getParent.resolve(newName)) != null
            case None => throw new IOException("Root can not be renamed.")
        }
    }

    @throws(classOf[IOException])
    @impl def moveFsLocal(newPath: VisorFile, mon: Option[VisorProgressMonitor]): Boolean = {
        // Moves are allowed only inside the same file system, which is what makes the cast of the
        // destination to VisorLocalFile below hold.
        if (!(newPath.fs == fs))
            throw new IOException("Destination file must be within the same file system: " + newPath)

        renameMessage(mon)

        try {
            Files.move(file, newPath.asInstanceOf[VisorLocalFile].file)

            true
        }
        catch {
            case ignored: Exception => false
        }
    }

    /**
     * An already-missing path is not an error. Every branch that returns reports true, and
     * failures come back as exceptions.
     */
    @impl def delete(recursive: Boolean = false, mon: Option[VisorProgressMonitor]): Boolean = {
        deleteMessage(mon)

        def delete0(p: Path) {
            try
                Files.delete(p)
            catch {
                case ignored: NoSuchFileException => // No-op.
            }
        }

        def cleanDirectory(dir: Path) {
            var dirStream: DirectoryStream[Path] = null

            try {
                dirStream = Files.newDirectoryStream(dir)

                // Depth-first: each sub-folder is emptied before Files.delete removes it, because
                // deleting a non-empty folder throws.
                for (p <- dirStream) {
                    if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS))
                        cleanDirectory(p)

                    delete0(p)
                }
            }
            finally {
                if (dirStream != null)
                    dirStream.close()
            }
        }

        // Without recursion a non-empty folder makes Files.delete throw, so only files and empty
        // folders are removed.
        if (!recursive || !isDirectory) {
            delete0(file)

            true
        }
        else {
            if (exists) {
                // A top-level symbolic link is removed itself; the folder it points to is left
                // untouched.
                if (!isSymbolicLink)
                    cleanDirectory(file)

                delete0(file)
            }

            true
        }
    }

    @impl def list(suppress: Boolean, mon: Option[VisorProgressMonitor] = None): Iterable[VisorFile] = {
        listMessage(mon)

        var dirStream: DirectoryStream[Path] = null

        try {
            dirStream = Files.newDirectoryStream(file)

            val it = dirStream.iterator()

            val buf = collection.mutable.ArrayBuffer.empty[VisorFile]

            while (it.hasNext) {
                val p = it.next()

                // A per-entry failure is logged and the entry skipped, so one bad child does not
                // abort the listing.
                try
                    buf += new VisorLocalFile(fs, p)
                catch {
                    case e: NoSuchFileException => VisorDebug.printStackTrace(e)
                    case e: AccessDeniedException => VisorDebug.printStackTrace(e)
                }
            }

            buf
        }
        catch {
            // Failures of the folder as a whole become an empty result when suppress is true and
            // are rethrown otherwise. Permission errors are only printed at debug level, while
            // other errors are logged.
            case e: AccessDeniedException =>
                if (suppress) {
                    VisorDebug.printStackTrace(e)

                    Iterable.empty
                }
                else
                    throw e

            case e: Exception =>
                if (suppress) {
                    VisorLogger.omg("Failed to list folder: " + path, e)

                    Iterable.empty
                }
                else
                    throw e
        }
        finally {
            if (dirStream != null)
                dirStream.close()
        }
    }

    @impl def listCached(suppress: Boolean, mon: Option[VisorProgressMonitor]): Iterable[VisorFileCached] = {
        listMessage(mon)

        var dirStream: DirectoryStream[Path] = null

        try {
            dirStream = Files.newDirectoryStream(file)

            val it = dirStream.iterator()

            val buf = collection.mutable.ArrayBuffer.empty[VisorFileCached]

            while (it.hasNext) {
                val p = it.next()

                try {
                    val lf = new VisorLocalFile(fs, p)
                    // readAttributes follows links, so the size and directory flag describe a
                    // link's target.
                    val ba = Files.readAttributes(p, classOf[BasicFileAttributes])

                    val pm = VisorFile.buildPermissions(Files.isReadable(p), Files.isWritable(p),
                        Files.isExecutable(p), ba.isDirectory)

                    buf += new VisorFileCached(
                        lf,
                        p.getParent == null,
                        ba.isDirectory,
                        Files.isSymbolicLink(p),
                        ba.size,
                        ba.lastModifiedTime.toMillis,
                        pm,
                        None
                    )
                }
                catch {
                    // Catch order matters: the two specific FileSystemException subclasses must
                    // come before the general case.
                    case e: NoSuchFileException => VisorDebug.printStackTrace(e)
                    case e: AccessDeniedException => VisorDebug.printStackTrace(e)
                    case e: FileSystemException =>
                        // For other file-system errors the entry is kept only if it is a symbolic
                        // link, snapshotted through cached, whose lastModified then reports -1.
                        if (Files.isSymbolicLink(p))
                            buf += new VisorLocalFile(fs, p).cached
                }
            }

            buf
        }
        catch {
            case e: AccessDeniedException =>
                if (suppress) {
                    VisorDebug.printStackTrace(e)

                    Iterable.empty
                }
                else throw e

            case e: Exception =>
                if (suppress) {
                    VisorLogger.omg("Failed to list folder: " + path, e)

                    Iterable.empty
                }
                else
                    throw e
        }
        finally {
            if (dirStream != null) dirStream.close()
        }
    }

    /**
     * Gets output stream to consume data to place into this file.
     *
     * @param overwrite If `true` then creates a new file (or overwrites
     *      an existing file). If `false` then fails if the file already exists.
     * @param mon Progress monitor.
     * @return Output stream to write into this file starting from the
     *      beginning.
     */
    @impl def create(overwrite: Boolean, mon: Option[VisorProgressMonitor]): OutputStream = {
        createMessage(mon)

        // Default open options create or truncate, so overwrite replaces existing content. Without
        // overwrite an existing file is refused.
        if (overwrite || !Files.exists(file))
            Files.newOutputStream(file)
        else
            throw new IOException("Failed to create file (already exists): " + path)
    }

    @impl def write(append: Boolean, mon: Option[VisorProgressMonitor] = None): OutputStream = {
        writeMessage(mon)

        if (append)
            // APPEND is passed without CREATE, so appending to a missing file throws
            // NoSuchFileException.
            Files.newOutputStream(file, StandardOpenOption.APPEND)
        else
            Files.newOutputStream(file)
    }

    @impl def read(mon: Option[VisorProgressMonitor] = None): VisorSeekableInputStream = {
        readMessage(mon)

        // The read-only RandomAccessFile is opened on the absolute path and handed to the stream
        // wrapper; the caller closes the returned stream.
        new VisorLocalFileInputStream(new RandomAccessFile(path, "r"))
    }

    /**
     * Each field is a separate disk query, so the snapshot is not atomic. A missing file yields
     * length 0 and lastModified -1.
     */
    @impl def cached: VisorFileCached = {
        new VisorFileCached(
            this,
            isRoot,
            isDirectory,
            isSymbolicLink,
            length,
            lastModified,
            permissions,
            None
        )
    }

    /**
     * Only the Path is compared, not the file system, and hashCode uses the same Path so the two
     * stay consistent.
     */
    override def equals(other: Any): Boolean = other match {
        case that: VisorLocalFile => file == that.file
        case _ => false
    }

    override def hashCode(): Int = file.hashCode
}

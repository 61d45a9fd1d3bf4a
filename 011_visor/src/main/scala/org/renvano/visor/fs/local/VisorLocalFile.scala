package org.renvano.visor.fs.local

import org.renvano.grid.util.scala.impl
import org.renvano.grid.util.lang.GridFunc
import org.renvano.visor.fs.{VisorFileCached, VisorFile, VisorSeekableInputStream}

import java.io._
import java.nio.file._
import java.nio.file.StandardOpenOption._
import java.nio.file.attribute.BasicFileAttributes
import org.renvano.visor.common.VisorProgressMonitor

import scala.collection.JavaConversions._
import scala.collection.mutable.ArrayBuffer

import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.utils.VisorDebug

/**
 * Local file descriptor implementation.
 */
class VisorLocalFile(@impl val fs: VisorLocalFileSystem, val file: Path) extends VisorFile {
    assert(fs != null)
    assert(file != null)
    
    /**
    * Create file on local file system.
    *
    * @param f Instance of local file.
    */
    def this(f: File) = {
        this(new VisorLocalFileSystem(f), f.toPath)
    }    

    /**
     * Checks whether this is symlink to other file or directory opposed to real file or directory.
     *
     * @return Whether this is symlink to other file or directory opposed to real file or directory.
     */
    override def isSymbolicLink: Boolean = {
        Files.isSymbolicLink(file)
    }

    /**
     * Resolves symlink if this file is a symlink or returns this file instance otherwise.
     *
     * @return Resolved file or this file instance.
     * @throws IOException In case of error.
     */
    override def resolveSymbolicLink: VisorLocalFile = {
        if (isSymbolicLink) {
            val p = Files.readSymbolicLink(file)

            // A relative link target is resolved against the link's own folder, not the working
            // directory. For example, link /a/b/l pointing to ../c gives /a/b/../c, which is not
            // normalized.
            val absPath = if (p.isAbsolute) p else file.getParent.resolve(p)

            // Files.exists follows links, so a dangling link fails here instead of yielding a
            // descriptor for a missing path.
            if (!Files.exists(absPath))
                throw new IOException(name + ": Broken symbolic link.")

            new VisorLocalFile(fs, absPath)
        }
        else
            this
    }

    /**
     * Path of this file - actual path for local files.
     */
    @impl val path: String = file.toAbsolutePath.toString

    /**
     * Name of local file.
     */
    @impl val name: String = Option(file.getFileName).getOrElse("").toString

    /**
     * Full name of local file.
     */
    @impl val fullName: String = "file://" + path

    /**
     * Checks if this file is a file.
     */
    @impl def isFile: Boolean = {
        Files.isRegularFile(file)
    }

    /**
     * Checks if this file is a folder.
     */
    @impl def isDirectory: Boolean = {
        Files.isDirectory(file)
    }

    /**
     * Gets parent file.
     */
    @impl def parent: Option[VisorFile] = {
        Option(file.getParent) match {
            case Some(prn) => Some(new VisorLocalFile(fs, prn))

            case None => None
        }
    }

    /**
     * Gets file's child with specified name.
     * @param childName Child file name.
     */
    @impl def child(childName: String): VisorFile = {
        assert(!GridFunc.isEmpty(childName))

        // The child path is not checked for existence. Only this folder must exist.
        if (isDirectory) new VisorLocalFile(fs, file.resolve(childName))
        else if (!exists) throw new NoSuchFileException(path + ": Folder not found.")
        else throw new IOException(path + ": Not a folder.")
    }

    /**
     * Checks if this file is a root folder.
     */
    @impl def isRoot: Boolean = {
        // A relative path with a single name also has no parent, so it counts as root here.
        file.getParent == null
    }

    /**
     * Gets size of this file.
     * If file is not a regular file - returns 0.
     */
    @impl def length: Long = {
        // This is 0 for folders and for missing files, since isRegularFile is false for both.
        if (isFile) Files.size(file)
        else 0
    }

    /**
     * Gets time this file was last modified, or -1 if it can't be read.
     */
    @impl def lastModified: Long = {
        try {
            Files.getLastModifiedTime(file).toMillis
        }
        catch {
            // Only FileSystemException maps to -1; other IOExceptions still propagate.
            case e: FileSystemException => -1
        }
    }

    /**
     * Gets time this file was last accessed.
     */
    @impl def lastAccessed: Long = {
        // Unlike lastModified, a failed attribute read here propagates.
        val attrs = Files.readAttributes(file, classOf[BasicFileAttributes])

        attrs.lastAccessTime.toMillis
    }

    /**
     * Gets permissions for this file.
     */
    @impl def permissions: String = {
        VisorFile.buildPermissions(canRead, canWrite, Files.isExecutable(file), isDirectory)
    }

    /**
     * Checks whether file is readable.
     */
    @impl def canRead: Boolean = {
        Files.isReadable(file)
    }

    /**
     * Checks whether file is writable.
     */
    @impl def canWrite: Boolean = {
        Files.isWritable(file)
    }

    /**
     * Checks whether file exists.
     * Throws `AccessDeniedException` if existence can't be determined.
     */
    @impl def exists: Boolean = {
        // Files.exists and Files.notExists both return false when the status cannot be determined,
        // for example without permission. That third case is reported as an exception instead of a
        // guess.
        if (Files.exists(file))
            true
        else if (Files.notExists(file))
            false
        else
            throw new AccessDeniedException(file.toString)
    }

    /**
     * Creates this folder.
     * Does nothing if folder already exists.
     *
     * @param mon Progress monitor.
     * @return `True` if folder was created or already exists, `false` otherwise.
     */
    @impl def mkdirs(mon: Option[VisorProgressMonitor]): Boolean = {
        mkdirsMessage(mon)

        try {
            // This succeeds if the folder already exists. A non-folder at the path makes it throw,
            // which becomes false.
            Files.createDirectories(file)

            true
        }
        catch {
            case e: Exception => false
        }
    }

    /**
     * Renames this file.
     *
     * @param newName New file name (not path).
     * @param mon Progress monitor.
     * @return `true` if rename succeeded.
     */
    @impl def rename(newName: String, mon: Option[VisorProgressMonitor]): Boolean = {
        assert(!GridFunc.isEmpty(newName))

        renameMessage(mon)

        parent match {
            case Some(p) => {
                // Files.move returns the target path, so this yields true on return. Failures,
                // including an existing target, arrive as exceptions.
                val res = Files.move(file, file.getParent.resolve(newName))

                res != null
            }
            case None => throw new IOException("Root can not be renamed.")
        }
    }

    /**
     * Moves this file to new location.
     *
     * @param newPath New file path.
     * @param mon Progress monitor.
     * @return Whether move succeeded.
     * @throws IOException In case of error.
     */
    @throws(classOf[IOException])
    @impl def moveFsLocal(newPath: VisorFile, mon: Option[VisorProgressMonitor]): Boolean = {
        val system = newPath.fs

        if (system == fs) {
            renameMessage(mon)

            try {
                // The cast relies on an equal file system meaning the destination is a
                // VisorLocalFile.
                Files.move(file, newPath.asInstanceOf[VisorLocalFile].file)

                true
            }
            catch {
                case e: Exception => false
            }
        }
        else
            throw new IOException(newPath + ": Destination file must be within the same file system.")
    }

    /**
     * Deletes this file or folder.
     *
     * @param recursive `true` to delete all non empty sub-folders recursively.
     * @param mon Progress monitor.
     * @return `true` if delete succeeded.
     */
    @impl def delete(recursive: Boolean = false, mon: Option[VisorProgressMonitor]): Boolean = {
        deleteMessage(mon)

        def delete0(p: Path) {
            try {
                Files.delete(p)
            }
            catch {
                // An entry already gone, for example removed concurrently, counts as deleted.
                case ignored: NoSuchFileException => // No-op.
            }
        }

        def cleanDirectory(dir: Path) {
            var dirStream: DirectoryStream[Path] = null

            try {
                dirStream = Files.newDirectoryStream(dir)

                dirStream.foreach(path => {
                    if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
                        cleanDirectory(path)

                    // A child folder is removed only after cleanDirectory has emptied it, because
                    // Files.delete fails on a non-empty folder.
                    delete0(path)
                })
            }
            finally {
                if (dirStream != null)
                    dirStream.close()
            }
        }

        // isDirectory follows links, so a link to a folder also takes this branch.
        if (recursive && isDirectory) {
            if (exists) {
                // For a link, only the link itself is deleted, never the contents of its target.
                if (!isSymbolicLink)
                    cleanDirectory(file)

                delete0(file)
            }

            true
        }
        else {
            // A non-empty folder deleted without recursion raises DirectoryNotEmptyException to
            // the caller. A missing file still returns true.
            delete0(file)

            true
        }
    }

    /**
     * Gets collection of children.
     *
     * @param suppress - Whether exceptions should be suppressed. 
     * @param mon Progress monitor.
     */
    @impl def list(suppress: Boolean, mon: Option[VisorProgressMonitor] = None): Iterable[VisorFile] = {
        listMessage(mon)

        var dirStream: DirectoryStream[Path] = null

        try {
            dirStream = Files.newDirectoryStream(file)

            val buf = ArrayBuffer.empty[VisorFile]

            // Entries are processed in parallel, so the buffer is guarded and the result order is
            // not the directory order.
            dirStream.par.foreach(path => {
                try {
                    val f = new VisorLocalFile(fs, path)

                    buf.synchronized {
                        buf += f
                    }
                }
                catch {
                    case e @ (_: NoSuchFileException | _: AccessDeniedException) =>
                        // Ignore this files.
                        VisorDebug.printStackTrace(e)
                }
            })

            // The buffer is fully filled before the finally block closes the stream, so closing
            // does not affect the returned entries.
            buf
        }
        catch {
            // These cases must stay ahead of Throwable, since they are IOExceptions that would
            // otherwise be logged as failures.
            case e @ (_: NoSuchFileException | _: AccessDeniedException | _: DirectoryIteratorException) =>
                if (suppress) {
                    VisorDebug.printStackTrace(e)

                    Iterable.empty
                }
                else
                    throw e

            case e: Throwable =>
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

    /**
     * Gets collection of children with cached data.
     *
     * @param suppress - Whether exceptions should be suppressed. 
     * @param mon Progress monitor.
     */
    @impl def listCached(suppress: Boolean, mon: Option[VisorProgressMonitor]): Iterable[VisorFileCached] = {
        listMessage(mon)

        var dirStream: DirectoryStream[Path] = null

        try {
            dirStream = Files.newDirectoryStream(file)

            val buf = ArrayBuffer.empty[VisorFileCached]

            dirStream.par.foreach(path => {
                try {
                    val lf = new VisorLocalFile(fs, path)
                    val ba = Files.readAttributes(path, classOf[BasicFileAttributes])

                    val pm = VisorFile.buildPermissions(
                        Files.isReadable(path),
                        Files.isWritable(path),
                        Files.isExecutable(path),
                        ba.isDirectory
                    )

                    // Attributes are read once and follow links, so dir and len describe the
                    // target while link describes the entry itself.
                    val f = new VisorFileCached(
                        lf,
                        root = path.getParent == null,
                        dir = ba.isDirectory,
                        link = Files.isSymbolicLink(path),
                        len = ba.size(),
                        lastModified = ba.lastModifiedTime.toMillis,
                        permissions = pm,
                        None
                    )

                    buf.synchronized {
                        buf += f
                    }
                }
                catch {
                    // NoSuchFileException and AccessDeniedException are subclasses of
                    // FileSystemException, so this case must come before the next one.
                    case e @ (_: NoSuchFileException | _: AccessDeniedException) =>
                        // Ignore this files.
                        VisorDebug.printStackTrace(e)

                    // For links, the wrapper is built through cached, whose lastModified falls
                    // back to -1 instead of throwing.
                    case _: FileSystemException =>
                        // Return symbolic links, ignore other files.
                        if (Files.isSymbolicLink(path))
                            buf.synchronized {
                                buf += new VisorLocalFile(fs, path).cached
                            }
                }
            })

            buf
        }
        catch {
            case e @ (_: NoSuchFileException | _: AccessDeniedException | _: DirectoryIteratorException) =>
                if (suppress) {
                    VisorDebug.printStackTrace(e)

                    scala.Iterable.empty[VisorFileCached]
                }
                else
                    throw e

            case e: Throwable =>
                if (suppress) {
                    VisorLogger.omg("Failed to list folder: " + path, e)

                    scala.Iterable.empty[VisorFileCached]
                }
                else
                    throw e
        }
        finally {
            if (dirStream != null)
                dirStream.close()
        }
    }

    /**
     * Creates file for writing and returns output stream to this file.
     *
     * @param overwrite `true` to overwrite file if it already exists.
     * @param mon Progress monitor.
     * @return A new output stream to write to.
     * @throws IOException In case of error.
     */
    @impl def create(overwrite: Boolean, mon: Option[VisorProgressMonitor]): OutputStream = {
        createMessage(mon)

        // The check and the open are separate steps. With overwrite, the default open options
        // truncate an existing file.
        if (!overwrite && Files.exists(file))
            throw new IOException(path + ": Failed to create file (already exists).")

        Files.newOutputStream(file)
    }

    /**
     * Open existing file for writing and returns output stream.
     *
     * @param append `true` to append to the end of file.
     * @param mon Progress monitor.
     * @return A new output stream to write to.
     * @throws IOException In case of error.
     */
    @impl def write(append: Boolean, mon: Option[VisorProgressMonitor] = None): OutputStream = {
        writeMessage(mon)

        // APPEND without CREATE fails when the file is missing. The other branch creates or
        // truncates the file.
        if (append) Files.newOutputStream(file, APPEND) else Files.newOutputStream(file)
    }

    /**
     * Opens file for reading and returns seekable input stream.
     *
     * @param mon Optional progress monitor.
     * @return A new seekable input stream to read from.
     * @throws IOException In case of error.
     */
    @impl def read(mon: Option[VisorProgressMonitor] = None): VisorSeekableInputStream = {
        readMessage(mon)

        new VisorLocalFileInputStream(new RandomAccessFile(path, "r"))
    }

    /**
     * Gets cached wrapper around this file.
     */
    @impl def cached: VisorFileCached = {
        // Each property queries the file system separately, so the values may come from different
        // moments.
        new VisorFileCached(
            this,
            root = isRoot,
            dir = isDirectory,
            link = isSymbolicLink,
            len = length,
            lastModified = lastModified,
            permissions = permissions,
            None
        )
    }

    /**
     * Compares this file to the specified object.  The result is `true`
     * if and only if the argument is a VisorLocalFile object
     * that encapsulates the same file path.
     *
     * @return `true` if equal.
     */
    override def equals(other: Any): Boolean = {
        other match {
            // Paths are compared as given without normalizing, so relative and absolute forms of
            // one file are unequal.
            case that: VisorLocalFile => this.file == that.file
            case _ => false
        }
    }

    /**
     * Returns a hash code value for this file.
     *
     * @return Hash code value.
     */
    override def hashCode(): Int = file.hashCode()
}

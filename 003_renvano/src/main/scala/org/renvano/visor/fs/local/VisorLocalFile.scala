/*
 * Wraps a java.nio Path as a VisorFile on local disk. Metadata queries such as type, size, times
 * and permissions call Files anew on every request and are not stored. Operations that change or
 * open the file first report to the optional progress monitor through the inherited message
 * helpers, then act through Files, commons-io or RandomAccessFile. Listing opens a directory
 * stream, wraps each entry and closes the stream in a finally block. Files built from an existing
 * instance share its fs, which moveFsLocal compares before moving. Equality and hashing use only
 * the path.
 */
package org.renvano.visor.fs.local

import org.renvano.visor.fs.{VisorSeekableInputStream, VisorFile, VisorFileCached}
import org.renvano.visor.common.VisorProgressMonitor
import java.nio.file._
import java.nio.file.attribute.BasicFileAttributes
import java.io._
import org.apache.commons.io.FileUtils
import scala.collection.JavaConversions._
import org.renvano.grid.util.scala.impl
import org.renvano.grid.lang.GridFunc._
import org.renvano.visor.utils.VisorDebug
import org.renvano.visor.gui.log.VisorLogger

/**
 * Local file system file wrapper.
 */
class VisorLocalFile(
    @impl val fs: VisorLocalFileSystem,
    /** File path. */
    val file: Path) extends VisorFile {
    assert(fs != null)
    assert(file != null)

    /** Creates instance of the local file from the file. */
    def this(f: File) {
        // Creates a new filesystem object for f, rooted at f's top-most parent, rather than
        // reusing one.
        this(new VisorLocalFileSystem(f), f.toPath)
    }

    @impl val path = file.toAbsolutePath.toString

    /**
     * getFileName is null for a root path such as "/", so the name falls back to an empty string.
     */
    @impl val name = Option(file.getFileName).getOrElse("").toString

    @impl val fullName = "file://" + path

    @impl def isFile: Boolean = {
        Files.isRegularFile(file)
    }

    @impl def isDirectory: Boolean = {
        Files.isDirectory(file)
    }

    /**
     * Checks if the file is a symbolic link.
     *
     * @return `True` if the file is a symbolic link.
     */
    override def isSymbolicLink: Boolean =
        Files.isSymbolicLink(file)

    /**
     * Returns `this` instance for not symbolic link or converts symbolic link to real path.
     *
     * @return Real file by symbolic link.
     */
    override def resolveSymbolicLink: VisorLocalFile = {
        if (isSymbolicLink) {
            val p = Files.readSymbolicLink(file)

            // A relative target is resolved against the link's directory without normalizing. For
            // example, link /a/b/l pointing to ../c becomes /a/b/../c. Only one level of linking
            // is followed, so the result may itself be a link.
            val absPath = if (p.isAbsolute) p else file.getParent.resolve(p)

            // Files.exists follows links, so a dangling target raises an error instead of
            // returning a missing file.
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

    @impl def child(childName: String): VisorFile = {
        assert(!isEmpty(childName))

        // The child is only built, not checked for existence. A regular file or a missing path
        // throws.
        if (isDirectory)
            new VisorLocalFile(fs, file.resolve(childName))
        else
            throw new IOException("File is not a directory: " + path)
    }

    @impl def length: Long = {
        // Directories and missing paths report 0 instead of a size or an error.
        if (isFile) Files.size(file) else 0L
    }

    @impl def lastModified: Long = {
        Files.getLastModifiedTime(file).toMillis
    }

    /**
     * Gets time of last access to this file.
     *
     * @return Date represented as long.
     */
    @impl def lastAccessed: Long = {
        val attrs = Files.readAttributes(file, classOf[BasicFileAttributes])

        attrs.lastAccessTime().toMillis
    }

    @impl def permissions: String = {
        VisorFile.buildPermissions(canRead, canWrite, Files.isExecutable(file), isDirectory)
    }

    @impl def canRead: Boolean = {
        Files.isReadable(file)
    }

    @impl def canWrite: Boolean = {
        Files.isWritable(file)
    }

    @impl def exists: Boolean = {
        Files.exists(file)
    }

    @impl def mkdirs(mon: Option[VisorProgressMonitor]): Boolean = {
        mkdirsMessage(mon)

        // Any failure, such as a permission error, becomes false. An existing directory still
        // yields true, because createDirectories accepts it.
        try {
            Files.createDirectories(file)

            true
        }
        catch {
            case ignore: Exception => false
        }
    }

    @impl def rename(newName: String, mon: Option[VisorProgressMonitor]): Boolean = {
        assert(!isEmpty(newName))

        renameMessage(mon)

        parent match {
            // The file is renamed inside its own directory, and the match only excludes the root.
            // Files.move returns the target path, so the result is true or an exception.
            case Some(parent) => Files.move(file, file.getParent.resolve(newName)) != null

            case None => throw new IOException("Root can not be renamed.")
        }
    }

    @impl
    @throws(classOf[IOException])
    def moveFsLocal(newPath: VisorFile, mon: Option[VisorProgressMonitor]): Boolean = {
        val system = newPath.fs

        if (system == fs) {
            renameMessage(mon)

            try {
                // The cast relies on an equal fs meaning a local file. An existing target makes
                // move throw, which the catch turns into false.
                Files.move(file, newPath.asInstanceOf[VisorLocalFile].file)

                true
            }
            catch {
                case ignore: Exception => false
            }
        }
        else
            throw new IOException("Destination file must be within the same file system: " + newPath)
    }

    @impl def delete(recursive: Boolean = false, mon: Option[VisorProgressMonitor]): Boolean = {
        deleteMessage(mon)

        // Both branches return true, and failures surface as exceptions. Without recursion,
        // Files.delete refuses a non-empty directory.
        if (recursive && isDirectory) {
            FileUtils.deleteDirectory(file.toFile)

            true
        }
        else {
            Files.delete(file)

            true
        }
    }

    @impl def list(suppress: Boolean, mon: Option[VisorProgressMonitor] = None): Iterable[VisorFile] = {
        listMessage(mon)

        var dirStream: DirectoryStream[Path] = null

        try {
            dirStream = Files.newDirectoryStream(file)

            // The whole stream is copied into a List before finally closes it. An entry whose
            // wrapping throws either of these two exceptions is dropped, and the rest are kept.
            dirStream.iterator().toList.map(p => {
                try {
                    Some(new VisorLocalFile(fs, p))
                }
                catch {
                    case e: NoSuchFileException =>
                        VisorDebug.printStackTrace(e)
                        None

                    case e: AccessDeniedException =>
                        VisorDebug.printStackTrace(e)
                        None
                }
            }).flatten
        }
        catch {
            // With suppress false neither case matches, so the error propagates after the stream
            // closes. An access denial is only traced, while other failures are logged.
            case e: AccessDeniedException if suppress =>
                VisorDebug.printStackTrace(e)
                Iterable.empty[VisorFile]

            case e: Exception if suppress =>
                VisorLogger.omg("Failed to list directory: " + path, e)
                Iterable.empty[VisorFile]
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

            val lst = dirStream.iterator().toList

            lst.map(p => {
                try {
                    // cached reads size, times and permissions immediately. An entry deleted or
                    // made unreadable after the listing is therefore skipped.
                    Some(new VisorLocalFile(fs, p).cached)
                }
                catch {
                    case e: NoSuchFileException =>
                        VisorDebug.printStackTrace(e)
                        None

                    case e: AccessDeniedException =>
                        VisorDebug.printStackTrace(e)
                        None
                }
            }).flatten
        }
        catch {
            case e: AccessDeniedException if suppress =>
                VisorDebug.printStackTrace(e)
                Iterable.empty[VisorFileCached]

            case e: Exception if suppress =>
                VisorLogger.omg("Failed to list directory: " + path, e)
                Iterable.empty[VisorFileCached]
        }
        finally {
            if (dirStream != null)
                dirStream.close()
        }
    }

    @impl def create(overwrite: Boolean, mon: Option[VisorProgressMonitor]): OutputStream = {
        createMessage(mon)

        // With overwrite false an existing file is an error. Otherwise newOutputStream's default
        // options create the file or truncate it.
        if (!overwrite && Files.exists(file))
            throw new IOException("Failed to create file (already exists): " + path)

        Files.newOutputStream(file)
    }

    @impl def write(append: Boolean, mon: Option[VisorProgressMonitor] = None): OutputStream = {
        writeMessage(mon)

        // Append mode passes only APPEND, so the file must already exist. Otherwise the file is
        // created or truncated.
        if (append) Files.newOutputStream(file, StandardOpenOption.APPEND) else Files.newOutputStream(file)
    }

    @impl def read(mon: Option[VisorProgressMonitor] = None): VisorSeekableInputStream = {
        readMessage(mon)

        // The file is opened read-only by its absolute path string, and the caller must close the
        // stream.
        new VisorLocalFileInputStream(new RandomAccessFile(path, "r"))
    }

    @impl def cached: VisorFileCached = {
        // Every value is read at call time, so the snapshot reflects this moment. length is 0 for
        // directories.
        new VisorFileCached(this, isRoot, isDirectory, isSymbolicLink, length, lastModified,
            permissions, None)
    }

    override def equals(other: Any): Boolean = {
        // Paths are compared as given, not resolved or normalized, so /a/./b and /a/b are unequal.
        // The fs is ignored.
        other != null && other.isInstanceOf[VisorLocalFile] &&
            file == other.asInstanceOf[VisorLocalFile].file
    }

    override def hashCode(): Int = {
        file.hashCode()
    }
}

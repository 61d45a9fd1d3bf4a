/*
 * Presents local and GGFS files through one interface: the trait answers path and metadata queries
 * and performs directory creation, rename, move, delete, listing and stream opening, each mutating
 * or listing call taking an optional progress monitor. Implementations are expected to call the
 * matching protected message helper first, so the monitor shows a description before the work
 * starts. totalSize chooses between a directory total and the plain length, and its default
 * returns None for directories. VisorFileCached is a snapshot whose metadata is fixed when built,
 * while operations still go through to the live file. Its two volatile fields hold a directory
 * size filled in after construction, so a value written by one thread is visible to others.
 */
package org.renvano.visor.fs

import org.renvano.grid.ggfs._
import java.io._
import org.renvano.visor.common.VisorProgressMonitor
import org.renvano.visor.gui.VisorGuiUtils._

/**
 * Holds helpers shared by all file implementations, here the formatting of permission flags into a
 * fixed four-character string.
 */
object VisorFile {
    /**
     * Builds and returns string with permissions info.
     *
     * @param r `true` if readable.
     * @param w `true` if writable.
     * @param x `true` if executable.
     * @param d `true` is directory.
     * @return String with permission info.
     */
    def buildPermissions(r: Boolean, w: Boolean, x: Boolean, d: Boolean) = {
        // Maps one flag to its letter when set, or to a dash when clear, so every position of the
        // result is always exactly one character.
        def p(f: Boolean, ch: Char) = if (f) ch else '-'

        // The empty strings force String concatenation, because adding two Char values in Scala
        // yields an Int sum rather than text. The order is directory, then read, write, execute,
        // so the directory flag comes first, in Unix style. For example, (true, false, true, false)
        // gives "-r-x" and (true, true, false, true) gives "drw-".
        p(d, 'd') + "" + p(r, 'r') + "" + p(w, 'w') + "" + p(x, 'x')
    }
}

/**
 * Mirror of `java.io.File` methods used by Visor GUI.
 *
 * File abstraction atop of local and GGFS file system.
 */
trait VisorFile extends Serializable {
    /** Gets parent file system. */
    def fs: VisorFileSystem

    /**
     * Gets file path.
     *
     * @return File path.
     */
    def path: String

    /**
     * Gets path separator.
     *
     * @return path separator.
     */
    def separatorChar = fs.separatorChar

    /**
     * Gets file name string.
     *
     * @return File name string.
     */
    def name: String

    /**
     * Gets full file name string.
     *
     * @return Full file name string.
     */
    def fullName: String

    /**
     * Gets parent file.
     *
     * @return `Option` of parent file.
     */
    @throws(classOf[IOException])
    def parent: Option[VisorFile]

    /**
     * Returns a new file instance constructed from the child name and this path.
     *
     * @param childName Child name.
     * @return New file constructed from child name and this path.
     */
    @throws(classOf[IOException])
    def child(childName: String): VisorFile

    /**
     * Gets `true` if file is a file system root.
     *
     * @return `true` if file is a file system root.
     */
    def isRoot = parent.isEmpty

    /**
     * Gets `true` if this file points to a file.
     *
     * @return `true` if this file points to a file.
     */
    @throws(classOf[IOException])
    def isFile: Boolean

    /**
     * Gets `true` if this file points to a directory.
     *
     * @return `true` if this file points to a directory.
     */
    @throws(classOf[IOException])
    def isDirectory: Boolean

    /**
     * Gets `true` if this file is a symbolic link.
     *
     * @return `true` if this file is a symbolic link.
     */
    def isSymbolicLink: Boolean = false

    /**
     * Resolves symbolic link.
     *
     * @return Resolved file.
     */
    def resolveSymbolicLink: VisorFile = this

    /**
     * Gets length of the file in bytes.
     *
     * @return Length of the file in bytes or `0` if this file is not a file.
     */
    @throws(classOf[IOException])
    def length: Long

    /**
     * Optional total size for directories.
     *
     * @return For directories and files returns `Option` of total size.
     */
    final def totalSize: Option[Long] = if (isDirectory) totalDirectorySize else Some(length)

    /**
     * Gets total size of directory in bytes.
     *
     * @return Total size of all files in directory and in all subdirectories or `None` if not available.
     */
    protected def totalDirectorySize: Option[Long] = None

    /**
     * Gets time that file was last modified or `0` if this file is not file or directory.
     *
     * @return Time that file was last modified or `0` if this file is not file or directory.
     */
    @throws(classOf[IOException])
    def lastModified: Long

    /**
     * Gets time that file was last accessed or `0` if this file is not file or directory.
     *
     * @return Time that file was last accessed or `0` if this file is not file or directory.
     */
    @throws(classOf[IOException])
    def lastAccessed: Long

    /**
     * Gets string representing file permissions.
     *
     * @return String representing file permissions.
     */
    @throws(classOf[IOException])
    def permissions: String

    /**
     * Tests whether this file can be read.
     *
     * @return `true` if this file can be read.
     */
    @throws(classOf[IOException])
    def canRead: Boolean

    /**
     * Tests whether this file can be written.
     *
     * @return `true` if this file can be written.
     */
    @throws(classOf[IOException])
    def canWrite: Boolean

    /**
     * Tests whether this file denoted by this path exists.
     *
     * @return `true` if this file denoted by this path exists.
     */
    @throws(classOf[IOException])
    def exists: Boolean

    /**
     * Creates the directory named by this file, including any necessary but nonexistent parent directories.
     * Note that if this operation fails it may have succeeded in creating some of the necessary parent directories.
     *
     * @return `true` if and only if the directory was created, along with all necessary parent directories.
     * @param mon Progress monitor.
     * @throws UnsupportedOperationException If operation is not supported.
     */
    @throws(classOf[UnsupportedOperationException])
    @throws(classOf[IOException])
    def mkdirs(mon: Option[VisorProgressMonitor] = None): Boolean

    /**
     * Description for `mkdirs` operation.
     *
     * @param mon Progress monitor.
     */
    protected def mkdirsMessage(mon: Option[VisorProgressMonitor]) =
        // Does nothing when mon is None. Otherwise it sends one description built from fullName,
        // passed with the limit 80 to escapeShortenPath. Only %s is replaced by format; the
        // backslash before the colon and the {…:b} wrapper reach onDescription as written.
        mon.foreach(_.onDescription("Make directories for\\: {%s:b}".format(escapeShortenPath(fullName, 80))))

    /**
     * Renames this file.
     *
     * @param newName The new file name.
     * @param mon Progress monitor.
     * @return `true` if renaming succeeded.
     * @throws UnsupportedOperationException If operation is not supported.
     * @throws IOException if newName is the name of an existing file.
     */
    @throws(classOf[UnsupportedOperationException])
    @throws(classOf[IOException])
    def rename(newName: String, mon: Option[VisorProgressMonitor] = None): Boolean

    /**
     * Try to use fast move file operation is destination and this files are both GGFS files.
     *
     * @param newPath The new file path.
     * @param mon Progress monitor.
     * @return `true` if renaming succeeded.
     * @throws IOException if newName is the name of an existing file.
     */
    @throws(classOf[IOException])
    def moveFsLocal(newPath: VisorFile, mon: Option[VisorProgressMonitor] = None): Boolean

    /**
     * Description for `rename` operation.
     *
     * @param mon Progress monitor.
     */
    protected def renameMessage(mon: Option[VisorProgressMonitor]) =
        // Works like the other message helpers, but labels the text as a rename. It reports the
        // current fullName, since it is meant to run before the name changes, and it is a no-op
        // for an absent monitor.
        mon.foreach(_.onDescription("Renaming\\: {%s:b}".format(escapeShortenPath(fullName, 80))))

    /**
     * Deletes the file or directory.
     *
     * @param recursive Flag to delete directory recursively.
     * @param mon Progress monitor.
     * @return `true` if and only if the file or directory is successfully deleted;
     *         `false` otherwise
     * @throws UnsupportedOperationException If operation is not supported.
     */
    @throws(classOf[UnsupportedOperationException])
    @throws(classOf[IOException])
    def delete(recursive: Boolean = false, mon: Option[VisorProgressMonitor] = None): Boolean

    /**
     * Description for `delete` operation.
     *
     * @param mon Progress monitor.
     */
    protected def deleteMessage(mon: Option[VisorProgressMonitor]) =
        // Reports the path being deleted. The one description covers both single and recursive
        // deletes, because this helper never sees the recursive flag. Nothing is sent when no
        // monitor is given.
        mon.foreach(_.onDescription("Deleting\\: {%s:b}".format(escapeShortenPath(fullName, 80))))

    /**
     * Gets list of files in this directory.
     *
     * @param suppress Suppress flag.
     * @param mon Progress monitor.
     * @return List of files in this directory or empty list if not a directory.
     */
    @throws(classOf[IOException])
    def list(suppress: Boolean, mon: Option[VisorProgressMonitor] = None): Iterable[VisorFile]

    /**
     * Gets list of cached files in this directory.
     *
     * @param suppress Suppress flag.
     * @param mon Progress monitor.
     * @return List of files in this directory or empty list if not a directory.
     */
    @throws(classOf[IOException])
    def listCached(suppress: Boolean, mon: Option[VisorProgressMonitor] = None): Iterable[VisorFileCached]

    /**
     * Description for `list` operation.
     *
     * @param mon Progress monitor.
     */
    protected def listMessage(mon: Option[VisorProgressMonitor]) =
        // Announces fetching a directory listing for this file's path. It serves both list and
        // listCached, as both take the same optional monitor and nothing in this helper tells them
        // apart.
        mon.foreach(_.onDescription("Fetching list of files for\\: {%s:b}".format(escapeShortenPath(fullName, 80))))

    /**
     * Creates new file and returns output stream to write data to this file.
     *
     * @param overwrite If `true` and file already exists, it will be overwritten.
     * @param mon Progress monitor.
     * @return Output stream to write data to this file.
     * @throws UnsupportedOperationException If operation is not supported.
     */
    @throws(classOf[UnsupportedOperationException])
    @throws(classOf[IOException])
    def create(overwrite: Boolean = false, mon: Option[VisorProgressMonitor] = None): OutputStream

    /**
     * Description for `create` operation.
     *
     * @param mon Progress monitor.
     */
    protected def createMessage(mon: Option[VisorProgressMonitor]) =
        // Describes creating a file at this path. The overwrite flag is not part of the message,
        // so the same text appears whether or not an existing file will be replaced.
        mon.foreach(_.onDescription("Creating\\: {%s:b}".format(escapeShortenPath(fullName, 80))))

    /**
     * Opens output stream to write data to this file. If this file points to a directory
     * exception will be thrown.
     *
     * @param append - If this file already exist and `append` is `true`,
     *      then bytes will be written to the end of the file rather than the beginning.
     * @param mon Progress monitor.
     * @return Output stream to write data to this file.
     * @throws UnsupportedOperationException If operation is not supported.
     */
    @throws(classOf[UnsupportedOperationException])
    @throws(classOf[IOException])
    def write(append: Boolean = true, mon: Option[VisorProgressMonitor] = None): OutputStream

    /**
     * Description for `write` operation.
     *
     * @param mon Progress monitor.
     */
    protected def writeMessage(mon: Option[VisorProgressMonitor]) =
        // Describes opening this file for output. The append flag of write does not appear in the
        // text, so appending and writing from the start read the same to the user.
        mon.foreach(_.onDescription("Writing to\\: {%s:b}".format(escapeShortenPath(fullName, 80))))

    /**
     * Opens input stream to read data from this file. If this file points to a directory
     * exception will be thrown.
     *
     * @param mon Progress monitor.
     * @return Input stream to read data from this file.
     * @throws UnsupportedOperationException If operation is not supported.
     */
    @throws(classOf[UnsupportedOperationException])
    @throws(classOf[IOException])
    def read(mon: Option[VisorProgressMonitor] = None): InputStream

    /**
     * Description for `read` operation.
     *
     * @param mon Progress monitor.
     */
    protected def readMessage(mon: Option[VisorProgressMonitor]) =
        // Describes opening this file for input. Like the other helpers, it only touches the
        // monitor and never reads the file, so it cannot fail on a missing or unreadable path.
        mon.foreach(_.onDescription("Reading from\\: {%s:b}".format(escapeShortenPath(fullName, 80))))

    /**
     * Gets GGFS file mode (if this file is a GGFS file) or `None`.
     *
     * @return GGFS file mode (if this file is a GGFS file) or `None`.
     */
    def mode(): Option[GridGgfsMode] = None

    /**
     * Gets cached wrapper for this file.
     *
     * @return Cached wrapper for this file.
     */
    def cached: VisorFileCached

    /**
     * @return file full name.
     */
    override def toString() = fullName
}

/**
 * Cached file.
 */
case class VisorFileCached(
    /** File. */
    val file: VisorFile,

    /** Whether or not this file is a file system root. */
    val isRoot: Boolean,

    /** Whether or not this file represent a directory. */
    val isDirectory: Boolean,

    /** Whether or not this file represent a symbolic link. */
    val isSymbolicLink: Boolean,

    /** Size of the file or `0` for directories. */
    val length: Long,

    /** Last time file was modified or `0` if information is not available. */
    val lastModified: Long,

    /** Read/write/execution permissions. */
    val permissions: String,

    /** Mode. */
    val mode: Option[GridGgfsMode]) {
    /** Whether or not this file represent a normal file (not a directory). */
    val isFile = !isDirectory

    /** Whether directory size was calculated. */
    @volatile var dirSizeCalculated = false

    /** Total size. */
    @volatile var totalSize = None: Option[Long]

    /**
     * Check if passed file same as this file.
     *
     * @param other File for check.
     * @return `true` if passed file same as this file.
     */
    def sameFile(other: VisorFileCached): Boolean = {
        // Predef.assert throws AssertionError for a null argument unless assertions were elided at
        // compile time; in that case the comparison below runs with null and simply returns false.
        assert(other != null)

        // Only the wrapped files are compared, using the equality of the VisorFile implementation,
        // so the snapshot fields are ignored. Two snapshots of one file taken before and after a
        // change count as the same file here, though case-class equality on them would differ.
        file == other.file
    }

    /**
     * Check if passed file same as this file.
     *
     * @param other File for check.
     * @return `true` if passed file same as this file.
     */
    def sameFile(other: VisorFile): Boolean = {
        // This overload checks a snapshot against a live file directly, which saves the caller
        // from building a cached wrapper just to compare.
        assert(other != null)

        // Relies on the wrapped file's equals with the argument, so whether a file from a
        // different file system with an equal path matches depends entirely on the implementation.
        file == other
    }

    /** @see org.renvano.visor.fs.VisorFile#fs() */
    def fs = file.fs

    /** @see org.renvano.visor.fs.VisorFile#path() */
    def path = file.path

    /** @see org.renvano.visor.fs.VisorFile#name() */
    def name = file.name

    /** @see org.renvano.visor.fs.VisorFile#fullName() */
    def fullName = file.fullName

    /** @see org.renvano.visor.fs.VisorFile#exists() */
    def exists = file.exists

    /** @see org.renvano.visor.fs.VisorFile#parent() */
    def parent = file.parent

    /** @see org.renvano.visor.fs.VisorFile#child(java.lang.String) */
    def child(childName: String) = file.child(childName)

    /** @see org.renvano.visor.fs.VisorFile#resolveSymbolicLink() */
    def resolveSymbolicLink = file.resolveSymbolicLink

    /** @see org.renvano.visor.fs.VisorFile#list(Boolean)  */
    def list(suppress: Boolean, mon: Option[VisorProgressMonitor] = None) = file.list(suppress, mon)

    /** @see org.renvano.visor.fs.VisorFile#listCached(Boolean)  */
    def listCached(suppress: Boolean, mon: Option[VisorProgressMonitor] = None) = file.listCached(suppress, mon)

    /** @see org.renvano.visor.fs.VisorFile#rename(java.lang.String)*/
    def rename(newName: String, mon: Option[VisorProgressMonitor] = None) = file.rename(newName, mon)

    /** @see org.renvano.visor.fs.VisorFile#moveFsLocal(org.renvano.visor.fs.VisorFile)*/
    def moveFsLocal(newPath: VisorFile, mon: Option[VisorProgressMonitor] = None) = file.moveFsLocal(newPath, mon)

    /** @see org.renvano.visor.fs.VisorFile#delete(Boolean) */
    def delete(recursive: Boolean = false, mon: Option[VisorProgressMonitor] = None) = file.delete(recursive, mon)
}

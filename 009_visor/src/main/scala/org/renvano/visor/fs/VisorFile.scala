/*
 * Defines a file-system-neutral handle for a file or directory. Concrete implementations supply
 * the abstract queries and operations, while the trait fills in defaults: '/' as separator, root
 * detection from an empty parent, no symbolic links, no GGFS mode, and size reporting routed
 * through isDirectory and length. Each mutating or streaming operation has a matching protected
 * helper that, when a progress monitor is given, posts a description naming fullName, for
 * implementations to call around that operation. The companion object turns four flags into a
 * four-character permissions string; for example read, write and directory set but execute unset
 * gives "rw-d". VisorFileCached is a snapshot of those properties taken at one moment, with two
 * volatile fields left mutable so that a directory's total size can be filled in later and seen
 * from other threads.
 */
package org.renvano.visor.fs

import org.renvano.grid.ggfs.GridGgfsMode
import java.io.{InputStream, OutputStream, IOException}
import org.renvano.visor.common.VisorProgressMonitor
import org.renvano.visor.gui.VisorGuiUtils._

/**
  * Provides high level file system agnostic access to the concrete instance of file or directory.
  */
trait VisorFile extends Serializable {
    /**
     * @return Instance of VisorFileSystem that owns this file.
     */
    def fs: VisorFileSystem

    /**
     * @return Path to this file relatively to file system root. Note that this path may not be absolute.
     */
    def path: String

    /**
      * @return File system path separator character.
      */
    def separatorChar: Char = '/'

    /**
     * `Name` of this file or directory.
     * The returned name is the name of the file or directory denoted by this abstract pathname.
     * This is just the last name in the pathname's name sequence.
     * If the pathname's name sequence is empty, then the empty string is returned.
     *
     * @return The name of the file or directory denoted by this abstract pathname.
      *         This name is abstract pathname's name sequence or empty string if name sequence is empty.
     */
    def name: String

    /**
     * The full `name` of this file or directory.
     * The returned name is the full pathname's name sequence of the file or directory denoted by this abstract pathname..
     * If the pathname's name sequence is empty, then the empty string is returned.
      *
      * @return The full name of the file or directory denoted by this abstract pathname.
      *         This name is abstract pathname's name sequence or empty string if name sequence is empty.
     */
    def fullName: String

    /**
     * The pathname of this files's `parent`.
      * See Java documentation for [[File.getParent()]] method.
      * See also AbstractFile documentation for root path and absolute path.
      *
      * @return The pathname of the parent file or `None` if no parent is specified in pathname.
      * @throws IOException If an I/O error occurred.
     */    
    @throws(classOf[IOException])
    def parent: Option[VisorFile]

    /**
     * Lists child file with the name.
     *
     * @param childName Name of the child.
     * @return Instance of [[org.renvano.visor.fs.VisorFile]].
     */
    @throws(classOf[IOException])
    def child(childName: String): VisorFile

    /**
     * Answer whether file is root file. Root file is a file with parent set to `None`.
     *
     * @return `True` if is root file - file is without parent.
     *        `False` otherwise - file has a parent.
     * @see Java documentation for [[File.getParent()]] method.
     */
    def isRoot: Boolean = parent.isEmpty

    /**
     * Answer whether file is a regular file with real contents available for reading via input stream.
     * If `isFile()` returns `true` then `read()` method should return a valid input stream.
     *
     * @return `True` if is a normal file - file which have contents associated with it.
     *        `False` otherwise - file may be directory, symlink, or something else.
     * @throws IOException If an I/O error occurred.
     * @see Java documentation for [[File.isFile()]] method.
     */    
    @throws(classOf[IOException])
    def isFile: Boolean

    /**
     * Answer whether file is directory with files associated with it or not.
     * If `isDirectory()` returns `true` then `list()` method should return a valid collection of files.
     * 
     * @return `True` if is directory - file that contains file list associated with it.
     *         `False` otherwise - file is not a directory.
     * @throws IOException If an I/O error occurred.
     */    
    @throws(classOf[IOException])
    def isDirectory: Boolean

    /**
     * Answer whether file is a symlink to another file or not.
     * Generally speaking it just a hint, because in most cases there is simply
     * no way to determine whether the file is a symlink or not.
     * For example on Windows most of the shortcuts are not symlink.
     *
     * @return `True` if this file is a symlink to another file.
     *         `False` otherwise - file is a normal file or directory.
     * @see [[resolveSymbolicLink()]] for more information.
     */
    def isSymbolicLink = false

    /**
      * If this file is a symlink to another file then this method should return
      * final resolved file that is a real file.
      * The real file search should go down recursively until first file is found
      * that is not a symlink.
      * For all other non-symlink files this method must return themselves.
      *
      * @return Resolved file this file is linked too.
      * @see [[isSymbolicLink]] for more information about symlinks.
      */
    def resolveSymbolicLink: VisorFile = this

    /**
     * `Length` of this file.
     * If this file does not exist or is a directory then length should be zero.
     *
     * @return Length of this file.
     * @throws IOException If an I/O error occurred.
     * @see Java documentation for [[File.length()]] method,
     */    
    @throws(classOf[IOException])
    def length: Long

    /**
     * Size of this file or directory. For files this method is equal to `length()`.
     * But for a directory calculates and returns total size of this directory is possible,
     * otherwise - in case of file system that cannot do fast directory size calculation,
     * None should be returned.
     *
     * @return Size of this file or directory of such cannot be quickly calculated.
      *        Note that `length()` for directory may return less then this method.
     * @throws IOException If an I/O error occurred.
     */
    final def totalSize: Option[Long] = {
        // isDirectory is asked first so that a directory never reaches length, which the contract
        // only requires to be zero for directories. An IOException thrown by either isDirectory or
        // length propagates to the caller rather than being turned into None, so None here always
        // means "unknown directory size", never "query failed".
        if (isDirectory)
            // Directories delegate to the overridable hook. With the default hook a directory
            // always yields None, so a directory on a file system that does not override
            // totalDirectorySize reports None even if it holds many files.
            totalDirectorySize
        else
            // Anything that is not a directory is wrapped as Some(length): a regular 1024-byte
            // file gives Some(1024), and a path that does not exist gives Some of whatever length
            // returns for it, which the contract sets at zero, so Some(0).
            Some(length)
    }

    /**
     * Extension point for implementations that can total a directory's size. It is reached only
     * from totalSize, after isDirectory returned true. Because totalSize is final, overriding this
     * hook is the only way to change directory sizing. Returning None tells callers the size is
     * unknown, not that it is zero; an implementation that has the answer should return
     * Some(total).
     */
    protected def totalDirectorySize: Option[Long] = None

    /**
      * Last modified time.
      *
      * @return the time that this file was last modified or 0 if it
      *         does not exist or some I/O error happen.
      * @throws IOException If an I/O error occurred.
      */
    @throws(classOf[IOException])
    def lastModified: Long

    /**
      * Last accessed time.
      *
      * @return the time that this file was last accessed or 0 if it
      *         does not exist or does not support that operation.
      * @throws IOException If an I/O error occurred.
      */
    @throws(classOf[IOException])
    def lastAccessed: Long

    /**
     * Gets simple permissions description for this file.
     * Permissions must be as shown in this table:
     * {{{
     * |----------|------------------------|
     * | Category | Symbol                 |
     * |----------|------------------------|
     * | Read     | r                      |
     * | Write    | w                      |
     * | Execute  | x                      |
     * | Others   | d (for directory) or - |
     * |----------|------------------------|
     * }}}
     * If some permissions are not set corresponding character should be replaced with -.
     *
     * @return Permissions representation.
     * @throws IOException If an I/O error occurred.
     */    
    @throws(classOf[IOException])
    def permissions: String

    /**
      * Gets this file properties map.
      *
      * @return Properties map.
      * @throws IOException If an I/O error occurred.
      */
    @throws(classOf[IOException])
    def properties: Map[String, String]

    /**
     * Answers if current user can read this file.
     *
     * @return `True` if current user can read this file.
     * @throws IOException If an I/O error occurred.
     */    
    @throws(classOf[IOException])
    def canRead: Boolean

    /**
     * Answers if current user can write to this file.
     *
     * @return `True` if current user can write to this file.
     * @throws IOException If an I/O error occurred.
     */    
    @throws(classOf[IOException])
    def canWrite: Boolean

    /**
     * Answers if current file can be updated with `update()` method.
     *
     * @return `True` if this file can be updated.
     * @see [[update()]].
     */
    @throws(classOf[IOException])
    def canUpdate: Boolean
    
    /**
     * Answers if this file exists or not.
     *
     * @return Flag indicating if file exists.
     * @throws IOException If an I/O error occurred.
     * @see Java documentation for [[File.exists()]] method,
     */    
    @throws(classOf[IOException])
    def exists: Boolean

    /**
     * Creates the directory named by this abstract pathname including any necessary but nonexistent parent directories.
     * Note that if this operation fails it may have succeeded in creating some of
     * the necessary parent directories.
     *
     * @param mon Progress monitor.
     * @return `True` if and only if the directory was created, along with all necessary parent directories; `false` otherwise
     * @throws UnsupportedOperationException If this file is read-only.
     * @throws IOException If an I/O error occurred.
     * @see Java documentation for [[File.mkdirs()]] method.
     */    
    @throws(classOf[UnsupportedOperationException])
    @throws(classOf[IOException])
    def mkdirs(mon: Option[VisorProgressMonitor] = None): Boolean

    /**
      * @param mon Optional progress monitor to notify about operation completion percentage.
      */
    protected def mkdirsMessage(mon: Option[VisorProgressMonitor]) {
        // The monitor is optional throughout the trait, so every message helper matches on it and
        // does nothing when it is absent. Only the description text is set; no completion amount
        // is reported here, so progress, if any, must come from the calling operation.
        mon match {
            // Only the first element of the tuple returned by escapeShortenPath is used. Each
            // helper passes fullName together with its own numeric argument: 80 here, 90 for
            // rename, delete, create, write and read, and 70 for list and update. The doubled
            // backslash in the literal leaves a single backslash before the colon in the resulting
            // text.
            case Some(mtr) => mtr.onDescription("Make directories for\\: {%s:b}".format(escapeShortenPath(fullName, 80)._1))
            // An explicit unit keeps the match exhaustive and leaves the helper with no side
            // effect when the caller supplied no monitor.
            case None => ()
        }
    }

    /**
     * Renames the file specified by `this` file to new name.
     * It is guaranteed that newly named file will be located in the same directory.
     *
     * In case where `canUpdate()` returns `true` this method should attempt to update file using its `update()` method first.
     * 
     * @param newName New file name. Will be interpreted as relative to current working directory.
     * @param mon Progress monitor.
     * @throws UnsupportedOperationException If this file is read-only.
     * @throws IOException If an I/O error occurred.
     * @see [[canUpdate()]], [[update()]], [[moveFsLocal()]].
     */    
    @throws(classOf[UnsupportedOperationException])
    @throws(classOf[IOException])
    def rename(newName: String, mon: Option[VisorProgressMonitor] = None): Boolean

    /**
     * Moves the file specified by `this` file to the new file.
     *
     * WARNING: it is guaranteed that the new file is located on the same file system.
     *
     * @param newPath New file path. Will be interpreted as relative to current working directory.
     * @param mon Optional progress monitor to notify about operation completion percentage.
     * @throws IOException If an I/O error occurred.
     * @see [[rename()]].
     */
    @throws(classOf[IOException])
    def moveFsLocal(newPath: VisorFile, mon: Option[VisorProgressMonitor] = None): Boolean

    /**
      * @param mon Optional progress monitor to notify about operation completion percentage.
      */
    protected def renameMessage(mon: Option[VisorProgressMonitor]) {
        // fullName is read when the helper runs, so the text names this handle's own path, the
        // source of the rename, and never the newName or newPath target, which are not passed to
        // this helper.
        mon match {
            // Formats the escaped path into the renaming text with 90 as the numeric argument to
            // escapeShortenPath; the rest of the tuple it returns is discarded.
            case Some(mtr) => mtr.onDescription("Renaming\\: {%s:b}".format(escapeShortenPath(fullName, 90)._1))
            // Without a monitor the rename proceeds silently; nothing is logged as a substitute.
            case None => ()
        }
    }
    
    /**
     * Deletes this file and returns `true` if and only if file was successfully deleted.
     * If file is directory and `recursive` is `true` all files in that directory will deleted as well.
     * If file is directory and `recursive` is `false` operation will fail.
     *
     * @param recursive Whether or not delete directory recursively.
     * @param mon Progress monitor.
     * @return `True` if and only if file was successfully deleted.
     * @throws UnsupportedOperationException If this file is read-only.
     * @throws IOException If an I/O error occurred.
     * @see Java documentation for [[File.delete()]] method.
     */
    @throws(classOf[UnsupportedOperationException])
    @throws(classOf[IOException])
    def delete(recursive: Boolean = false, mon: Option[VisorProgressMonitor] = None): Boolean

    /**
      * @param mon Optional progress monitor to notify about operation completion percentage.
      */
    protected def deleteMessage(mon: Option[VisorProgressMonitor]) {
        // Only fullName is formatted, so the description is identical for recursive and
        // non-recursive deletes; a caller who wants per-child messages has to call this helper on
        // each child handle.
        mon match {
            // The deleting text uses 90 as the numeric argument, the same value as rename, create,
            // write and read.
            case Some(mtr) => mtr.onDescription("Deleting\\: {%s:b}".format(escapeShortenPath(fullName, 90)._1))
            case None => ()
        }
    }

    /**
     * Lists files in this directory.
     * List of files can be obtained only from files for which `isDirectory()` method returns `true`.
     * Otherwise [[UnsupportedOperationException]] will be thrown.
     *
     * Note that it is not mandatory for this method to return full list of files, especially when
     * large number of files exists. Hence, it is better to use `suppress` flag in order to determine
     * if not full list of returned files needs to be notified about.
     *
     * @param suppress Whether or not [[VisorFileSystemException]] should be thrown if only partial file list is returned.
     * @param mon Progress monitor.
     * @return Iterable in file names in this directory.
     * @throws UnsupportedOperationException If this abstract file is not a directory.
     * @throws IOException If an I/O error occurred in case when suppress is false.
     * @see [[isDirectory()]].
     */
    @throws(classOf[IOException])
    def list(suppress: Boolean, mon: Option[VisorProgressMonitor] = None): Iterable[VisorFileCached]

    /**
      * @param mon Optional progress monitor to notify about operation completion percentage.
      */
    protected def listMessage(mon: Option[VisorProgressMonitor]) {
        // Describes listing of this handle itself, which by the list contract must be a directory.
        // Neither the suppress flag nor whether a partial list was returned is reflected in the
        // message.
        mon match {
            // Passes 70 as the numeric argument, the same value the update message uses and lower
            // than the 80 or 90 used elsewhere.
            case Some(mtr) => mtr.onDescription("Fetching list of files for\\: {%s:b}".format(escapeShortenPath(fullName, 70)._1))
            case None => ()
        }
    }

    /**
     * Updates file properties.
     *
     * @param props Properties to set.
     * @param mon Optional progress monitor to notify about operation completion percentage.
     * @throws UnsupportedOperationException If this file is read-only or properties are read-only.
     * @throws IOException If an I/O error occurred.
     */
    @throws(classOf[UnsupportedOperationException])
    @throws(classOf[IOException])
    def update(props: Map[String, String], mon: Option[VisorProgressMonitor] = None)

    /**
      * @param mon Optional progress monitor to notify about operation completion percentage.
      */
    protected def updateMessage(mon: Option[VisorProgressMonitor]) {
        // The properties map given to update is not part of the message, so the monitor shows
        // which path is being changed but not which keys or values.
        mon match {
            // Uses 70 as the numeric argument, matching listMessage.
            case Some(mtr) => mtr.onDescription("Update properties for\\: {%s:b}".format(escapeShortenPath(fullName, 70)._1))
            case None => ()
        }
    }

    /**
     * Creates new file under this directory and return output stream to write into this file.
     *
     * @param overwrite `True` to overwrite existing file.
     * @param props Optional map of file properties to be set at creation time. Note, that not all properties can be set on file creation.
     * @param mon Optional progress monitor to notify about operation completion percentage.
     * @throws UnsupportedOperationException If this file is read-only.
     * @throws IOException If an I/O error occurred.
     * @return OutputStream to write into the newly created file.
     * @see [[write()]]
     */
    @throws(classOf[UnsupportedOperationException])
    @throws(classOf[IOException])
    def create(overwrite: Boolean = false, props: Option[Map[String, String]] = None,
        mon: Option[VisorProgressMonitor] = None): OutputStream

    /**
      * @param mon Optional progress monitor to notify about operation completion percentage.
      */
    protected def createMessage(mon: Option[VisorProgressMonitor]) {
        // The create contract speaks of a new file under this directory, but this helper formats
        // this handle's own fullName. The posted text therefore names the handle create was called
        // on, and the overwrite flag and props are not reflected.
        mon match {
            // Creating text with 90 as the numeric argument.
            case Some(mtr) => mtr.onDescription("Creating\\: {%s:b}".format(escapeShortenPath(fullName, 90)._1))
            case None => ()
        }
    }

    /**
     * Creates output stream to write into this file, optionally in `append` mode.
     * File is created if it doesn't exist.
     *
     * @param append `True` to force append mode.
     * @param mon Progress monitor.
     * @throws UnsupportedOperationException If this file is read-only.
     * @throws IOException If an I/O error occurred.
     * @see Java documentation for [[FileOutputStream.FileOutputStream()]].
     */    
    @throws(classOf[UnsupportedOperationException])
    @throws(classOf[IOException])
    def write(append: Boolean = true, mon: Option[VisorProgressMonitor] = None): OutputStream

    /**
      * @param mon Optional progress monitor to notify about operation completion percentage.
      */
    protected def writeMessage(mon: Option[VisorProgressMonitor]) {
        // The append flag of write is not shown, so appending and truncating writes post the same
        // description.
        mon match {
            // Writing text with 90 as the numeric argument, naming this handle's fullName.
            case Some(mtr) => mtr.onDescription("Writing to\\: {%s:b}".format(escapeShortenPath(fullName, 90)._1))
            case None => ()
        }
    }

    /**
     * Creates input stream to read contents of this file from.
     *
     * @param mon Progress monitor.
     * @throws UnsupportedOperationException If this file is read-only.
     * @return [[java.io.InputStream]] for this file.
     * @throws IOException If an I/O error occurred.
     * @see Java documentation for [[FileInputStream.FileInputStream()]].
     */    
    @throws(classOf[UnsupportedOperationException])
    @throws(classOf[IOException])
    def read(mon: Option[VisorProgressMonitor] = None): InputStream

    /**
      * @param mon Optional progress monitor to notify about operation completion percentage.
      */
    protected def readMessage(mon: Option[VisorProgressMonitor]) {
        // Posts a description for opening this file's input stream. Nothing is reported while the
        // stream is later consumed, since only the description is set.
        mon match {
            // Reading text with 90 as the numeric argument, the same as the other stream helpers.
            case Some(mtr) => mtr.onDescription("Reading from\\: {%s:b}".format(escapeShortenPath(fullName, 90)._1))
            // With no monitor, reading posts nothing.
            case None => ()
        }
    }

    /**
      * Get GGFS mode for this file or directory.
      *
      * @return GGFS mode or `None` if it cannot be detected.
      */
    def mode(): Option[GridGgfsMode] = None

    /**
     * Gets file descriptor with pre-fetched properties.
      *
      * @return File descriptor with pre-fetched properties.
     */
    def cached: VisorFileCached

    /**
     * Returning fullName makes a VisorFile print as its full name in string concatenation and
     * logs. The generated toString of VisorFileCached, which includes its file field, also shows
     * this name rather than an object identity.
     */
    override def toString(): String = fullName
}

/**
 * Companion object.
 */
object VisorFile extends Serializable {
    /**
     * Creates simple permissions description for given parameters.
      *
      * @param r Read.
      * @param w Write.
      * @param x Execute.
      * @param d Directory.
      * @return Permissions string.
     */
    def buildPermissions(r: Boolean, w: Boolean, x: Boolean, d: Boolean): String =
        "" + permissionChar(d, 'd') + permissionChar(r, 'r') + permissionChar(w, 'w') + permissionChar(x, 'x')

    /**
     * Helper method to build permissions string.
      *
      * @param f Flag to check.
      * @param ch Character to return if flag is set.
      * @return Given character if flag is set and '-' otherwise.
     */
    private def permissionChar(f: Boolean, ch: Char): Char = if (f) ch else '-'
}

/**
 * Descriptor of file with pre-fetched properties.
 *
 * @param file File or directory.
 * @param isDirectory Cached [[VisorFile.isDirectory]].
 * @param isSymbolicLink Cached [[VisorFile.isSymbolicLink]].
 * @param length Cached [[VisorFile.length]].
 * @param lastModified Cached [[lastModified()]].
 * @param permissions Cached [[permissions()]]].
 * @param mode Cashed [[mode()]].
 */
case class VisorFileCached(
    file: VisorFile,
    isDirectory: Boolean,
    isSymbolicLink: Boolean,
    length: Long,
    lastModified: Long,
    permissions: String,
    mode: Option[GridGgfsMode]
) {
    /** Calculation total length and cached it. */
    @volatile var dirSizeCalculated: Boolean = _

    /** Cached total size of directory. */
    @volatile var totalSize: Option[Long] = None
}

package org.renvano.visor.fs

import org.renvano.grid.ggfs.GridGgfsMode
import org.renvano.visor.common.VisorProgressMonitor
import java.io.{OutputStream, FileNotFoundException, IOException}
import org.renvano.visor.gui.VisorGuiUtils.escapeShortenPath
import java.nio.file.NoSuchFileException

/**
 * Visor file abstraction.
 */
trait VisorFile extends java.io.Serializable {
    /**
     * @return A file system where this file is located.
     */
    def fs: VisorFileSystem

    /**
     * @return Absolute file path.
     */
    def path: String

    /**
     * @return Separator character to use in path.
     */
    def separatorChar: Char = fs.separatorChar

    /**
     * @return File or folder name.
     */
    def name: String

    /**
     * @return Text to display in file browser.
     */
    def fullName: String

    /**
     * @return Parent file or `None` in case of top level file or folder.
     */
    @throws(classOf[IOException])
    def parent: Option[VisorFile]

    /**
     * @return Resolves file or folder name in context of this file or folder.
     */
    @throws(classOf[IOException])
    def child(childName: String): VisorFile

    /**
     * @return {@code True} if this file or folder represents a file system root.
     */
    def isRoot: Boolean

    /**
     * @return {@code True} if this instance of file abstraction represents regular file.
     * @throws IOException In case of error.
     */
    @throws(classOf[IOException])
    def isFile: Boolean

    /**
     * @return {@code True} if this instance of file abstraction represents folder.
     * @throws IOException In case of error.
     */
    @throws(classOf[IOException])
    def isDirectory: Boolean

    /**
     * @return {@code True} if this instance of file abstraction represents symbolic link.
     */
    def isSymbolicLink: Boolean = false

    /**
     * @return Resolves symbolic link to real file.
     */
    def resolveSymbolicLink: VisorFile = this

    /**
     * @return Length of file or {@code `-1`} in case file does not exist.
     * @throws IOException In case of error.
     */
    @throws(classOf[IOException])
    def length: Long

    /**
     * @return Total size of file or folder.
     */
    final def totalSize: Option[Long] = {
        // isFile may throw IOException, and totalSize does not catch it, so callers see the same
        // failure. This method is final; subclasses change folder sizes only through
        // totalDirectorySize.
        if (isFile)
            // For a regular file the size is its own length, wrapped in Some even if length
            // reports -1.
            Some(length)
        else
            // Folders, and anything else that is not a regular file, are sized only by
            // totalDirectorySize. Unless a subclass overrides it, this gives None.
            totalDirectorySize
    }

    /**
     * @return Total directory size or {{{None}}} if not directory or ca't be get.
     */
    protected def totalDirectorySize: Option[Long] = None

    /**
     * @return Time when file was last modified or {@code `0`} if file does not exist.
     * @throws IOException In case of error.
     */
    @throws(classOf[IOException])
    def lastModified: Long

    /**
     * @return Time when file data were last accessed or {@code `0`} if file does not exist.
     * @throws IOException In case of error.
     */
    @throws(classOf[IOException])
    def lastAccessed: Long

    /**
     * @return Unix permissions rendered as string.
     * @throws IOException In case of error.
     */
    @throws(classOf[IOException])
    def permissions: String

    /**
     * @return {@code true} if and only if the file or directory represented by this file system path can be read.
     * @throws IOException In case of error.
     */
    @throws(classOf[IOException])
    def canRead: Boolean

    /**
     * @return {@code true} if and only if the file or directory represented by this file system path can be write.
     * @throws IOException In case of error.
     */
    @throws(classOf[IOException])
    def canWrite: Boolean

    /**
     * @return {@code true} if and only if the file or directory represented by this file system path exists.
     * @throws IOException In case of error.
     */
    @throws(classOf[IOException])
    def exists: Boolean

    /**
     * Makes directory.
     *
     * @param mon Progress monitor.
     * @return {@true} if directory was actually created,
     *         {@code false} otherwise (in case if it already exists on file system).
     * @throws UnsupportedOperationException If {@code create} operation is not supported by this file system.
     * @throws IOException In case of error.
     */
    @throws(classOf[UnsupportedOperationException])
    @throws(classOf[IOException])
    def mkdirs(mon: Option[VisorProgressMonitor] = None): Boolean

    /**
     * Makes `Make directories` progress message.
     *
     * @param mon Progress monitor.
     */
    protected def mkdirsMessage(mon: Option[VisorProgressMonitor]) {
        // foreach makes this a no-op when no monitor is given. The doubled backslash in the
        // literal puts one real backslash before the colon. The path goes through
        // escapeShortenPath with a limit of 80 before it is placed in the braces.
        mon.foreach(_.onDescription("Make folders for\\: {%s:b}".format(escapeShortenPath(fullName, 80))))
    }

    /**
     * Rename file or folder and underlying file or folder.
     *
     * @param newName Name for file or folder.
     * @param mon Progress monitor.
     * @return {@code true} if and only if the renaming succeeded;
     *          {@code false} otherwise
     * @throws UnsupportedOperationException If {@code rename} operation is not supported by this file system.
     * @throws IOException In case of error.
     */
    @throws(classOf[UnsupportedOperationException])
    @throws(classOf[IOException])
    def rename(newName: String, mon: Option[VisorProgressMonitor] = None): Boolean

    /**
     * Moves file from this file system to local file system.
     *
     * @param newPath Name for file or folder.
     * @param mon Progress monitor.
     * @return {@code true} if and only if the move succeeded;
     *          {@code false} otherwise
     * @throws IOException In case of error.
     */
    @throws(classOf[IOException])
    def moveFsLocal(newPath: VisorFile, mon: Option[VisorProgressMonitor] = None): Boolean

    /**
     * Makes rename file progress message.
     *
     * @param mon Progress monitor.
     */
    protected def renameMessage(mon: Option[VisorProgressMonitor]) {
        // This is the same pattern as mkdirsMessage. It is silent without a monitor and shows
        // fullName, not path, limited to 80.
        mon.foreach(_.onDescription("Renaming\\: {%s:b}".format(escapeShortenPath(fullName, 80))))
    }

    /**
     * Deletes a file or folder.
     *
     * @param recursive If {@code true} then non empty directories will be deleted with all their children,
     *                  otherwise deletion of non empty directory will fail.
     * @param mon Progress monitor.
     * @return {@code true} if and only if the file or directory is successfully deleted;
     *          {@code false} otherwise
     * @throws UnsupportedOperationException If {@code delete} operation is not supported by this file system.
     * @throws IOException In case of error.
     */
    @throws(classOf[UnsupportedOperationException])
    @throws(classOf[IOException])
    def delete(recursive: Boolean = false, mon: Option[VisorProgressMonitor] = None): Boolean

    /**
     * Makes delete progress message.
     *
     * @param mon Progress monitor.
     */
    protected def deleteMessage(mon: Option[VisorProgressMonitor]) {
        // This describes the file being deleted, using its display name shortened to 80. It does
        // nothing when mon is None.
        mon.foreach(_.onDescription("Deleting\\: {%s:b}".format(escapeShortenPath(fullName, 80))))
    }

    /**
     * Gets files and folders in this folder.
     *
     * @param suppress If {@code true} then error messages will be suppressed and logged with DEBUG level,
     *                  otherwise errors will be thrown.
     * @param mon Progress monitor.
     * @return Sequence of files and folders in this folder (or empty sequence if folder is empty).
     * @throws IOException In case of error.
     */
    @throws(classOf[IOException])
    def list(suppress: Boolean, mon: Option[VisorProgressMonitor] = None): Iterable[VisorFile]

    /**
     * Gets files and folders in this folder and caches files data.
     *
     * @param suppress If {@code true} then error messages will be suppressed and logged with DEBUG level,
     *                  otherwise errors will be thrown.
     * @param mon Progress monitor.
     * @return Sequence of files and folders in this folder (or empty sequence if folder is empty).
     * @throws IOException In case of error.
     */
    @throws(classOf[IOException])
    def listCached(suppress: Boolean, mon: Option[VisorProgressMonitor] = None): Iterable[VisorFileCached]

    /**
     * Makes list files progress message.
     *
     * @param mon Progress monitor.
     */
    protected def listMessage(mon: Option[VisorProgressMonitor]) {
        // This uses the same escaping and the same 80 limit as the other progress messages, so all
        // descriptions stay in one format.
        mon.foreach(_.onDescription("Fetching list of files for\\: {%s:b}".format(escapeShortenPath(fullName, 80))))
    }

    /**
     * Gets output stream to create a file under this file name.
     *
     * @param overwrite If {@code true}, the created stream will overwrite the destination file,
     *                  otherwise the the destination file will be appended.
     * @param mon Progress monitor.
     * @return Output stream.
     * @throws UnsupportedOperationException If {@code create} operation is not supported by this file system.
     * @throws IOException In case of error.
     */
    @throws(classOf[UnsupportedOperationException])
    @throws(classOf[IOException])
    def create(overwrite: Boolean = false, mon: Option[VisorProgressMonitor] = None): OutputStream

    /**
     * Makes create file progress message.
     *
     * @param mon Progress monitor.
     */
    protected def createMessage(mon: Option[VisorProgressMonitor]) {
        // This is only reported through the monitor when one is supplied, and nothing is written
        // otherwise.
        mon.foreach(_.onDescription("Creating\\: {%s:b}".format(escapeShortenPath(fullName, 80))))
    }

    /**
     * Gets output stream to write to this file.
     *
     * @param append If {@code true}, then bytes will be written to the end of the file rather than the beginning.
     * @param mon Progress monitor.
     * @return Output stream.
     * @throws UnsupportedOperationException If {@code write} operation is not supported by this file system.
     * @throws IOException In case of error.
     */
    @throws(classOf[UnsupportedOperationException])
    @throws(classOf[IOException])
    def write(append: Boolean = true, mon: Option[VisorProgressMonitor] = None): OutputStream

    /**
     * Makes write to file progress message.
     *
     * @param mon Progress monitor.
     */
    protected def writeMessage(mon: Option[VisorProgressMonitor]) {
        // It shows the target's fullName shortened to 80. With an empty Option it does nothing.
        mon.foreach(_.onDescription("Writing to\\: {%s:b}".format(escapeShortenPath(fullName, 80))))
    }

    /**
     * Gets input stream to read data from this file.
     *
     * @param mon Progress monitor.
     * @return Seekable input stream.
     * @throws UnsupportedOperationException If {@code read} operation is not supported by this file system.
     * @throws IOException In case of error.
     */
    @throws(classOf[UnsupportedOperationException])
    @throws(classOf[IOException])
    def read(mon: Option[VisorProgressMonitor] = None): VisorSeekableInputStream

    /**
     * Makes read from file progress message.
     *
     * @param mon Progress monitor.
     */
    protected def readMessage(mon: Option[VisorProgressMonitor]) {
        // This is the read counterpart of writeMessage, with the same literal backslash before the
        // colon.
        mon.foreach(_.onDescription("Reading from\\: {%s:b}".format(escapeShortenPath(fullName, 80))))
    }

    /**
     * @return GGFS mode for this file or `None` if it is not applicable (this is non GGFS file).
     */
    def mode(): Option[GridGgfsMode] = None

    /**
     * Gets file representation with cached data.
     *
     * @return Cached file representation.
     * @throws NoSuchFileException If file was not found.
     * @throws FileNotFoundException If file was not found.
     */
    @throws(classOf[NoSuchFileException])
    @throws(classOf[FileNotFoundException])
    def cached: VisorFileCached

    /**
     * @return File name extension or `None` if file extension cannot be determined.
     */
    def extension: Option[String] = {
        // lastIndexOf returns -1 when the path holds no dot, and the comparison below relies on
        // that.
        val idx = path.lastIndexOf('.')

        // The dot only counts when it lies after the last separator, so a dot in a folder name is
        // ignored. With no dot and no separator both indexes are -1 and the test fails, giving
        // None. For "/data/a.b/log" the dot is at 7 and the separator at 9, so the result is None.
        if (idx > path.lastIndexOf(separatorChar))
            // Everything after the last dot is returned in lower case, so "/x/Report.TXT" gives
            // "txt". A trailing dot, as in "/x/a.", gives an empty string rather than None. A
            // leading dot, as in "/x/.profile", gives "profile", because that dot still follows
            // the separator.
            Some(path.substring(idx + 1).toLowerCase)
        else
            // This covers names with no dot in their last segment and paths whose only dots are in
            // parent folders.
            None
    }

    /**
     * Printing a file, or putting it in a string, yields fullName, the browser display text, not
     * path.
     */
    override def toString(): String = {
        fullName
    }
}

/**
 * Companion object with file helpers.
 */
object VisorFile extends Serializable {
    /** Builds Unix style permissions string. */
    def buildPermissions(r: Boolean, w: Boolean, x: Boolean, d: Boolean) =
        "" + p(d, 'd') + p(r, 'r') + p(w, 'w') + p(x, 'x')

    /** Gets character representation of permission. */
    private def p(f: Boolean, ch: Char) = if (f) ch else '-'
}

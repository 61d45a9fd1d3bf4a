package org.renvano.visor.fs

import org.renvano.grid.ggfs.GridGgfsMode
import org.renvano.visor.common.VisorProgressMonitor

/**
 * Caching file.
 *
 * @param file File.
 * @param isRoot `True` if file is root.
 * @param isDirectory `True` if this file is a directory, `false` otherwise.
 * @param isSymbolicLink `True` if this file is a symbolic link, `false` otherwise.
 * @param length the length, in bytes, of the file denoted by this file object.
 * @param lastModified the time that the file denoted by this abstract pathname was last modified.
 * @param permissions the permissions of the file denoted by this file object.
 * @param mode GGFS mode or `None` if not in GGFS.
 */
case class VisorFileCached(
    file: VisorFile,
    isRoot: Boolean,
    isDirectory: Boolean,
    isSymbolicLink: Boolean,
    length: Long,
    lastModified: Long,
    permissions: String,
    mode: Option[GridGgfsMode]
    ) {
    /** Whether this file is really a file (opposite to directory). */
    val isFile = !isDirectory

    /**
     * Whether or not directory size was calculated. Calculating directory size
     * could be time and resource consuming operation depending on how deep
     * the directory structure under it. We don't want to calculate directory
     * sizes un-necessarily.
     */
    @volatile var dirSizeCalculated = false

    /**
     * Gets total size of the entire file or directory. This method will return
     * correct value only if {@link #dirSizeCalculated()} flag is set to {@code true}.
     */
    @volatile var totalSize = if (isDirectory) None else Some(length)

    /**
     * Compares this cached file with specified one.
     *
     * @param other File to compare to.
     * @return `True` if both cached files point to the same VisorFile.
     */
    def sameFile(other: VisorFileCached): Boolean = {
        // Scala's assert throws AssertionError on null unless assertions are elided at compile
        // time. In that case `other.file` throws NullPointerException instead.
        assert(other != null)

        // Only the wrapped file is compared. Two snapshots of one file taken at different times
        // still match, even though case-class equality also compares length, lastModified and the
        // other cached fields and would report them as different.
        file == other.file
    }

    /**
     * Gets whether or not this file is the same as the given file.
     *
     * @param other File to check.
     * @return `True` if given file is the same as this file, `false` otherwise.
     */
    def sameFile(other: VisorFile): Boolean = {
        // If assertions are elided, a null argument reaches the comparison and yields false when
        // `file` is not null.
        assert(other != null)

        file == other
    }

    /**
     * Gets file system for this file.
     */
    def fs = file.fs

    /**
     * Path to file.
     */
    def path = file.path

    /**
     * The name of the file or directory denoted by this file object.
     */
    def name = file.name

    //noinspection ScalaStyle
    /**
     * Gets full name of the file, including the path.
     */
    def fullName = file.fullName

    /**
     * Tests whether the file denoted by this file object exists.
     */
    def exists = file.exists

    /**
     * Gets parent file or `None` if file doesn't have parent.
     */
    def parent = file.parent

    /**
     * Gets file for specified child of this file. Child file will have this file
     * as a parent. Note that child file may not actually exist on file system.
     * Further more, child file of this file can be fact one of grand children of
     * this file as long as this file is an ancestor of the fact file one (e.g.
     * '/parent/child' and '/parent/child/grand_child/sub_grand_child' where
     * ancestor of '/parent/child/grand_child/sub_grand_child' is '/child/child')
     *
     * @param childName A name of a child to return.
     * @return Child file with specified name.
     */
    def child(childName: String) = file.child(childName)

    /**
     * Resolves given symbolic link.
     */
    def resolveSymbolicLink = file.resolveSymbolicLink

    /**
     * Gets optional file extension or `None` if it is directory or file without extension.
     */
    def extension = file.extension

    /**
     * Lists files under this file.
     *
     * @param suppress Suppress flag passed to the underlying file.
     * @param mon Optional progress monitor.
     * @return Sequence of files under this file. If this file is actually a file,
     *      empty sequence is returned.
     * @throws IOException Thrown in case of any I/O errors.
     */
    def list(suppress: Boolean, mon: Option[VisorProgressMonitor] = None): Iterable[VisorFile] =
        // Returns live files rather than snapshots. Wrap them through listCached when cached
        // attributes are needed.
        file.list(suppress, mon)

    /**
     * Lists files under this file.
     *
     * @param suppress Suppress flag passed to the underlying file.
     * @param mon Optional progress monitor.
     * @return Sequence of files under this file. If this file is actually a file,
     *      empty sequence is returned.
     * @throws IOException Thrown in case of any I/O errors.
     */
    def listCached(suppress: Boolean, mon: Option[VisorProgressMonitor] = None): Iterable[VisorFileCached] =
        // Each call returns new snapshots with attributes read at listing time. Snapshots returned
        // earlier keep their old values.
        file.listCached(suppress, mon)

    /**
     * Creates this directory including any necessary but nonexistent parent directories.
     *
     * @return `True` if the directories were created; `false` otherwise.
     * @param mon Optional progress monitor.
     * @throws IOException Thrown in case of any I/O errors.
     */
    def mkdirs(mon: Option[VisorProgressMonitor] = None): Boolean = file.mkdirs(mon)

    /**
     * Renames this file.
     *
     * @param newName New file full name.
     * @param mon Optional progress monitor.
     * @return `True` if the renaming succeeded; `false` otherwise.
     * @throws IOException Thrown in case of any I/O errors.
     */
    def rename(newName: String, mon: Option[VisorProgressMonitor] = None): Boolean =
        // None of the mutating calls here update the cached fields. After rename, move, mkdirs or
        // delete, length, lastModified, permissions and totalSize still describe the old state.
        // Fetch a new snapshot to see the change.
        file.rename(newName, mon)

    /**
     * Moves file represented by this file object to a new location defined by `dest`.
     * All intermediate directories are always created.
     *
     * Note that Visor FS provides limited support for this method. Move is only possible in these cases:
     * - A destination file is in the same file system as a source. In this case native `rename(..)` method called.
     * - Files are in the same GGFS instance, one of them is in PRIMARY mode, the other - in DUAL mode. Only uploading
     * from DUAL to PRIMARY (data downloaded to local node) is supported.
     * - Files are in different GGFS instances, source GGFS is either in PRIMARY or DUAL_SYNC mode, destination GGFS is
     * either in PRIMARY or DUAL_ASYNC mode. I.e. only synchronous read and synchronous write is accepted. Create
     * intermediate GGFS in PROXY mode to perform move operation in this case.
     *
     * In other cases use combination of `copy(..)` and `delete(..)` methods.
     *
     * @param newPath Destination path for file being moved.
     * @param mon Optional progress monitor.
     * @return `True` if the file move succeeded; `false` otherwise.
     * @throws IOException Thrown in case of any I/O errors.
     */
    def moveFsLocal(newPath: VisorFile, mon: Option[VisorProgressMonitor] = None): Boolean =
        file.moveFsLocal(newPath, mon)

    /**
     * Deletes this file.
     *
     * @param recursive Whether or not to delete content recursively.
     * @param mon Optional progress monitor.
     * @return `True` if the deletion succeeded; `false` otherwise.
     * @throws IOException Thrown in case of any I/O errors.
     */
    def delete(recursive: Boolean = false, mon: Option[VisorProgressMonitor] = None): Boolean =
        // Non-recursive by default. `exists` delegates to the live file, so it reflects the
        // deletion while the cached fields do not.
        file.delete(recursive, mon)
}

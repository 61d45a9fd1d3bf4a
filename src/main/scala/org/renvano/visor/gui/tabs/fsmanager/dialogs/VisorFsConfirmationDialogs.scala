package org.renvano.visor.gui.tabs.fsmanager.dialogs

import java.awt.Window

import org.renvano.visor.fs.VisorFileCached

/**
 * Various input dialogs.
 */
object VisorFsConfirmationDialogs {
    /** User choice. */
    final val ASK_OPTION = -1

    /** User choice. */
    final val OVERWRITE_OPTION = 100

    /** User choice. */
    final val OVERWRITE_ALL_OPTION = 200

    /** User choice. */
    final val SKIP_OPTION = 300

    /** User choice. */
    final val SKIP_ALL_OPTION = 400

    /** User choice. */
    final val MERGE_OPTION = 500

    /** User choice. */
    final val MERGE_ALL_OPTION = 600

    /**
     * Shows file or folder overwrite confirmation dialog.
     *
     * @param win Owner window.
     * @param newFile New file.
     * @param existingFile File to overwrite.
     */
    def openFor(win: Window, newFile: VisorFileCached, existingFile: VisorFileCached): Int = {
        // Both files are dereferenced for their names and dates, so null is rejected up front.
        assert(newFile != null)
        assert(existingFile != null)

        // The existing file, not the new one, decides the dialog, so only a directory target gets
        // the folder dialog with its Merge choice and lastModified-only comparison.
        if (existingFile.isDirectory)
            new VisorFolderOverwriteConfirmationDialog(win, existingFile.fullName,
                existingFile.lastModified, newFile.lastModified).centerShow().status
        else
            new VisorFileOverwriteConfirmationDialog(win, existingFile.fullName, existingFile.length,
                existingFile.lastModified, newFile.length, newFile.lastModified).centerShow().status
    }

    /**
     * Shows folder overwrite confirmation dialog.
     *
     * @param win Owner window.
     * @param newFile New file.
     * @param existingFile File to overwrite.
     */
    def openForFolder(win: Window, newFile: VisorFileCached, existingFile: VisorFileCached): Int = {
        assert(newFile != null)
        assert(existingFile != null)

        // Unlike openFor, this skips the isDirectory check and always shows the folder dialog,
        // even for a plain file.
        new VisorFolderOverwriteConfirmationDialog(win, existingFile.fullName,
            existingFile.lastModified, newFile.lastModified).centerShow().status
    }

    /**
     * Shows file exception confirmation dialog.
     *
     * @param win Owner window.
     * @param operation Operation.
     * @param file File with exception.
     * @param ex Exception.
     */
    def openFor(win: Window, operation: String, file: VisorFileCached, ex: Throwable): Int = {
        assert(file != null)
        assert(ex != null)

        // The returned status is SKIP_OPTION or SKIP_ALL_OPTION when Skip is pressed; Details
        // opens a separate dialog and leaves this one open.
        new VisorFileExceptionConfirmationDialog(win, operation, file.fullName, ex).centerShow().status
    }

    /**
     * Shows file overwrite confirmation dialog.
     *
     * @param win Owner window.
     * @param fullPath Full file path.
     * @param oldSz Original file length.
     * @param oldLastModified Original file last modification date.
     * @param newSz New file length.
     * @param newLastModified New file last modification date.
     */
    def openFor(win: Window, fullPath: String, oldSz: Long, oldLastModified: Long,
        newSz: Long, newLastModified: Long): Int = {
        new VisorFileOverwriteConfirmationDialog(win, fullPath, oldSz,
            oldLastModified, newSz, newLastModified).centerShow().status
    }
}

/*
 * Opens a copy dialog for the files selected in a source panel, targeting either a given folder or
 * the destination panel's current folder. It refreshes both panels once the dialog reports its
 * outcome.
 */
package org.renvano.visor.gui.tabs.fsmanager.dialogs

import org.renvano.visor.fs._
import org.renvano.visor.gui.tabs.fsmanager.VisorFsFolderPanel

/**
 * Files copy dialog companion object.
 */
object VisorFilesCopyDialog {
    /**
     * Opens visor copy dialog.
     *
     * @param fileManager File manager to use.
     * @param srcPnl Source panel containing files to copy.
     * @param destPnl Destination panel for files to copy.
     * @param destFolder Optional destination folder, current folder of destination panel is used by default.
     */
    def openFor(
        fileManager: VisorFileManager,
        srcPnl: VisorFsFolderPanel,
        destPnl: VisorFsFolderPanel,
        destFolder: Option[VisorFileCached] = None) {
        assert(fileManager != null)
        assert(srcPnl != null)
        assert(destPnl != null)
        // The two panels must be distinct objects, so copying from a panel into itself is rejected
        // up front.
        assert(srcPnl != destPnl)

        val _destFolder = destFolder.getOrElse(destPnl.currentFolder)

        // Checked after the fallback, so a directory is required however the folder was chosen.
        assert(_destFolder.isDirectory)

        // Refresh both panels through the callback passed to the dialog.
        (new VisorFilesCopyDialog(fileManager, srcPnl.getSelectedFiles, _destFolder, srcPnl.win,
            (failed: Boolean) => {
                // The dialog supplies the failure flag, and both panels get the same value.
                srcPnl.refresh(failed)
                destPnl.refresh(failed)
            }
        )).centerShow()
    }
}

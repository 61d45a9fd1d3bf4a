/*
 * Opens a dialog to copy the source panel's selected files into the destination panel's current
 * folder, parented to the source panel's window.
 */
package org.renvano.visor.gui.tabs.fsmanager.dialogs

import org.renvano.visor._
import org.renvano.visor.fs.VisorFileManager
import org.renvano.visor.gui.tabs.fsmanager.VisorFsFolderPanel

private object VisorFilesCopyDialog {
    /**
     * Launches FS copy dialog.
     *
     * @param fileManager File manager.
     * @param srcPnl Source files panel.
     * @param destPnl Destination folder panel.
     */
    def openFor(fileManager: VisorFileManager, srcPnl: VisorFsFolderPanel, destPnl: VisorFsFolderPanel) {
        assert(fileManager != null)
        assert(srcPnl != null)
        assert(destPnl != null)
        // Source and destination must be different panels.
        assert(srcPnl != destPnl)

        // Only the underlying files of the selection are passed on.
        new VisorFilesCopyDialog(
            fileManager,
            srcPnl.getSelectedFiles.map(_.file),
            destPnl.currentFolder,
            srcPnl.win,
            () => {
                // Both panels are refreshed so each shows the folders' new contents.
                srcPnl.refresh()
                destPnl.refresh()
            }
        ).centerShow()
    }
}

/*
 * Opens a dialog that moves the files selected in one folder panel into the other panel's current
 * folder, then refreshes both panels.
 */
package org.renvano.visor.gui.tabs.fsmanager.dialogs

/**
 * Visor files move dialog.
 */

import org.renvano.visor.fs._
import org.renvano.visor.gui.tabs.fsmanager.VisorFsFolderPanel

/**
 * Factory Object for MoveDialog.
 */
object VisorFilesMoveDialog {

    def openFor(fileManager: VisorFileManager, srcPnl: VisorFsFolderPanel, destPnl: VisorFsFolderPanel) {

        assert(fileManager != null)
        assert(srcPnl != null)
        assert(destPnl != null)
        // The source and destination must be different panels.
        assert(srcPnl != destPnl)

        val moveDialog = new VisorFilesMoveDialog(
            fileManager,
            for (txt <- srcPnl.getSelectedFiles) yield txt.file,
            destPnl.currentFolder,
            srcPnl.win,
            refresh = () => {
                // Both listings are refreshed, because a move changes the contents of the source
                // and destination folders alike.
                srcPnl.refresh()
                destPnl.refresh()
            }
        )

        moveDialog.centerShow()
    }
}

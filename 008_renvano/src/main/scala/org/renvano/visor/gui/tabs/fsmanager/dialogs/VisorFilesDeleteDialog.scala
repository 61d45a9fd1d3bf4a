/*
 * Opens a delete dialog for the source panel's files, owned by that panel's window, passing the
 * second panel so the dialog can update it too.
 */
package org.renvano.visor.gui.tabs.fsmanager.dialogs

import org.renvano.visor.fs._
import org.renvano.visor.gui.tabs.fsmanager.VisorFsFolderPanel

/**
 * Companion object for `VisorFilesDeleteDialog`.
 */
object VisorFilesDeleteDialog {
    /**
     * Opens visor delete dialog.
     *
     * @param fileManager File manager to use.
     * @param srcPnl Panel containing files to delete.
     * @param otherPnl Another panel to update.
     */
    def openFor(fileManager: VisorFileManager, srcPnl: VisorFsFolderPanel, otherPnl: VisorFsFolderPanel) {
        assert(srcPnl != null)

        (new VisorFilesDeleteDialog(fileManager, srcPnl, otherPnl, srcPnl.win)).centerShow()
    }
}

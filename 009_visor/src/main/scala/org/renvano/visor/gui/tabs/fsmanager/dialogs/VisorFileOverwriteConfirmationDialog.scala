/*
 * Shows an overwrite confirmation dialog for a new file and an existing one, centred over the
 * given window, and returns the dialog's status as an Int.
 */
package org.renvano.visor.gui.tabs.fsmanager.dialogs

import org.renvano.visor._
import org.renvano.visor.fs.VisorFileCached
import java.awt.Window

private object VisorFileOverwriteConfirmationDialog {
    final val OVERWRITE_OPTION = 100
    final val OVERWRITE_ALL_OPTION = 200
    final val SKIP_OPTION = 300
    final val SKIP_ALL_OPTION = 400

    def openFor(win: Window, newFile: VisorFileCached, existingFile: VisorFileCached): Int = {
        // Both files must be non-null.
        assert(newFile != null)
        assert(existingFile != null)

        new VisorFileOverwriteConfirmationDialog(win, newFile, existingFile).centerShow().status
    }
}

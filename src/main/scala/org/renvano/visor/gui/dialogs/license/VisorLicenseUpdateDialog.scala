package org.renvano.visor.gui.dialogs.license

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.VisorActionDialog
import java.awt.Window
import java.util.UUID
import java.io.File

/**
 * ===Overview===
 * Update license for nodes dialog.
 *
 * ===Usage===
 * Use the following method to show dialog:
 * {{{
 * VisorLicenseUpdateDialog.openFor(licId, licFile, nodeIds, parentWnd)
 * }}}
 *
 * @param licId License ID of the current license.
 * @param licFile License file.
 * @param nids Node IDs.
 * @param win Parent window.
 */
private[license] class VisorLicenseUpdateDialog(
    licId: UUID,
    licFile: File,
    nids: Seq[UUID],
    win: Window
) extends VisorActionDialog(win, new VisorLicenseUpdateTableModel(licFile, nids),
    xmlElementToString(<html><b>Closes</b> Update License Dialog</html>),
    "id_card_new", "Update License",
    "Nodes: {" + nids.size + ":b}   Current License ID: {" + licId + ":b}") {
    assert(licId != null)
}

/**
 * Companion object.
 */
object VisorLicenseUpdateDialog {
    /**
     * Creates and shows new dialog.
     *
     * @param licId License ID.
     * @param licFile License file.
     * @param nids Node IDs.
     * @param win Parent window.
     */
    def openFor(licId: UUID, licFile: File, nids: Seq[UUID], win: Window) {
        new VisorLicenseUpdateDialog(licId, licFile, nids, win).centerShow()
    }
}

package org.renvano.visor.gui.dialogs.license

import org.renvano.visor.gui.common.VisorActionDialog
import org.renvano.visor.gui.VisorGuiUtils._
import java.awt.Window
import java.io.File
import java.util.UUID

/**
 * License update dialog.
 */
private[license] class VisorLicenseUpdateDialog(
    licId: UUID,
    licFile: File,
    nids: Seq[UUID],
    win: Window
) extends VisorActionDialog(
    win,
    new VisorLicenseUpdateTableModel(licFile, nids),
    xmlElementToString(<html><b>Closes</b> License Update Dialog</html>),
    "id_card_new",
    "Update License",
    "Nodes: {" + nids.size + ":b}   Current License ID: {" + licId + ":b}"
) {
    assert(licId != null)
}

/**
 * Companion object.
 */
object VisorLicenseUpdateDialog {
    /**
     * @param licId License ID.
     * @param licFile License file.
     * @param nids Sequence of node IDs to update license on.
     * @param win Parent window.
     */
    def openFor(licId: UUID, licFile: File, nids: Seq[UUID], win: Window) {
        new VisorLicenseUpdateDialog(licId, licFile, nids, win) centerShow()
    }
}

package org.renvano.visor.gui.dialogs.license

import java.awt.Window

import org.renvano.visor.gui.common.VisorActionDialog

import java.io.File
import java.util.UUID

/**
 * Update license dialog launcher.
 */
object VisorLicenseUpdateDialog extends Serializable {
    /**
     * Creates new license update dialog and shows it.
     *
     * @param licId Current license ID to update.
     * @param licFile License file.
     * @param nids Nodes IDs.
     * @param win Reference window.
     */
    def openFor(licId: UUID, licFile: File, nids: Seq[UUID], win: Window) {
        new VisorLicenseUpdateDialog(licId, licFile, nids, win).centerShow()
    }
}

/**
 * Update license dialog.
 *
 * @param licId Current license ID to update.
 * @param licFile License file.
 * @param nids Nodes IDs.
 * @param win Reference window.
 */
private[license] class VisorLicenseUpdateDialog(
    licId: UUID,
    licFile: File,
    nids: Seq[UUID],
    win: Window
)
extends VisorActionDialog(
    win,
    new VisorLicenseUpdateTableModel(licFile, nids),
    <html><b>Closes</b> Update License Dialog</html>,
    "id_card_new",
    "Update License",
    s"Nodes: {${nids.size}:b}   Current License ID: {$licId:b}") {
    assert(licId != null)
}

package org.renvano.visor.gui.dialogs.license

import org.renvano.grid.internal.visor.license.VisorLicense
import org.renvano.visor.gui.VisorGuiUtils._

/**
 * License ID combo item.
 *
 * @param nid Node ID.
 * @param lic Node license.
 */
case class VisorNodeLicenseIdComboItem(nid: java.util.UUID, lic: VisorLicense) {
    /**
     * Display text: short node ID, then the full license ID.
     */
    override def toString = shortUUID(nid) + " / " + fullUUID(lic.getId)
}

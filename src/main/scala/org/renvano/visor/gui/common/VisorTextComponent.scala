/*
 * Gives Swing text components a popup menu of standard text actions, registered during
 * construction.
 */
package org.renvano.visor.gui.common

import org.renvano.visor.gui.VisorGuiUtils
import javax.swing.text.JTextComponent

trait VisorTextComponent extends JTextComponent with VisorPopupMenuEnabled {
    def popupActions: Seq[VisorAction] =
        VisorGuiUtils.standardTextComponentActions(this)

    addPopup()
}

package org.renvano.visor.gui.common

import javax.swing.JComponent
import org.renvano.visor.gui.VisorGuiUtils

/**
 * Component with popup menu support.
 */
trait VisorPopupMenuEnabled extends JComponent {
    /**
     * Default popup actions, used when none are given to `addPopup`.
     */
    def popupActions: Seq[VisorAction]

    /**
     * Registers popup actions.
     *
     * @param acts Popup actions.
     */
    def addPopup(acts: Seq[Any] = Seq.empty) {
        VisorGuiUtils.addPopup(this, {
            // A null or empty list falls back to popupActions.
            if (acts != null && !acts.isEmpty) acts else popupActions
        })
    }
}

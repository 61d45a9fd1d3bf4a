/*
 * Mix-in that adds a popup menu built from the given actions, or from popupActions when none are
 * passed.
 */
package org.renvano.visor.gui.common

import javax.swing.JComponent

import org.renvano.visor.gui.VisorGuiUtils

trait VisorPopupMenuEnabled extends JComponent {
    def popupActions: Seq[VisorAction]

    def addPopup(acts: Option[Seq[Any]] = None) {
        VisorGuiUtils.addPopup(this, acts.getOrElse(popupActions))
    }
}

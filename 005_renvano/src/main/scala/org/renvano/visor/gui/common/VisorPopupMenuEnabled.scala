/*
 * Mixin for Swing components that attach a popup menu. It uses the caller's items when given,
 * otherwise the component's own popupActions, and hands them to VisorGuiUtils.addPopup.
 */
package org.renvano.visor.gui.common

import javax.swing.JComponent
import org.renvano.visor.gui.VisorGuiUtils

/**
 * Correct implementation for popup menu over various components.
 *
 * @see `VisorGuiUtils.addPopup` method.
 */
trait VisorPopupMenuEnabled extends JComponent {
    def popupActions: Seq[VisorAction]

    /**
     * Adds popup menu with given actions or, if none given, with `popupActions`.
     */
    def addPopup(acts: Option[Seq[Any]] = None) {
        // A Some holding an empty sequence is passed through as it is, so popupActions is used
        // only when acts is None.
        VisorGuiUtils.addPopup(this, acts.getOrElse(popupActions))
    }
}

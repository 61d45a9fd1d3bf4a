/*
 * Mixes popup-menu support into any Swing text component, with the standard text actions as the
 * menu items.
 */
package org.renvano.visor.gui.common

import javax.swing.text._
import org.renvano.visor.gui.VisorGuiUtils._

/**
 * Enables context menu in text components.
 */
trait VisorTextComponent extends JTextComponent with VisorPopupMenuEnabled {
    /**
     * Gets popup menu actions for this panel.
     */
    def popupActions = standardTextComponentActions(this)

    // Runs in the trait initializer, after the concrete component's constructor, so every mixing
    // class gets its popup on construction.
    addPopup()
}

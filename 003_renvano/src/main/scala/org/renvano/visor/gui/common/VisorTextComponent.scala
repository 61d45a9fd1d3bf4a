/*
 * Mixin that adds a popup menu with the standard text actions to any text component.
 */
package org.renvano.visor.gui.common

/**
 * GUI "companion" for `JTextComponent`.
 */
trait VisorTextComponent extends javax.swing.text.JTextComponent with VisorPopupMenuEnabled {
    def popupActions =
        org.renvano.visor.gui.VisorGuiUtils.standardTextComponentActions(this)

    // Runs during construction, so every mixing class gets the popup with no extra call.
    addPopup()
}

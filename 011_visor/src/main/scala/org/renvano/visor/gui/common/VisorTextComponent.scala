package org.renvano.visor.gui.common

import javax.swing.text.JTextComponent

import org.renvano.visor.gui.VisorGuiUtils._

/**
 * ==Overview==
 * Visor tailored `JTextComponent` adapter.
 */
trait VisorTextComponent extends JTextComponent with VisorPopupMenuEnabled {
    /**
     * Creates standard actions popup menu for this text component.
     *
     * @return Sequence of standard text actions which may be used with `addPopup()` method.
     */
    override def popupActions: Seq[VisorAction] = {
        standardTextComponentActions(this)
    }

    // This runs in the trait initializer, before the extending class body, so a popupActions
    // override must not use that class's fields.
    this addPopup()
}

/*
 * Mixin that attaches a popup menu to a component, using the actions passed in or, when none are
 * given, the component's own popupActions.
 */
package org.renvano.visor.gui.common

import org.renvano.visor.gui.VisorGuiUtils

import javax.swing.JComponent

/**
 * Visor popup menu wrapper.
 */
trait VisorPopupMenuEnabled extends JComponent {
    /**
     * Sequence of actions for popup menu.
     */
    def popupActions: Seq[VisorAction]

    /**
     * Enables popup menu (if `acts` is `None` then `popupActions` will be used to add popup).
     *
     * @param acts Optional set of actions.
     */
    def addPopup(acts: Option[Seq[Any]] = None) {
        VisorGuiUtils.addPopup(this, acts.getOrElse(popupActions))
    }
}

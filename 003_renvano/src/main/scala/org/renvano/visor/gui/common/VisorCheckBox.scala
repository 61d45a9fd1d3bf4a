/*
 * Builds two-state check boxes whose text, tooltip, initial selection and click handler are all
 * carried by a VisorAction given to JCheckBox.
 */
package org.renvano.visor.gui.common

import java.awt.event.ActionEvent

import javax.swing.JCheckBox

object VisorCheckBox {
    /**
     *
     * @param text Button text.
     * @param tip Button tooltip.
     * @param selected Selection state.
     * @param action Action closure.
     */
    def apply(text: String, tip: String, selected: Boolean,
        action: ActionEvent => Unit = (_: ActionEvent) => ()): VisorCheckBox = {
        assert(text != null)
        assert(tip != null)

        // The selection flag is wrapped in Some so the action starts in that state; the closure
        // defaults to doing nothing.
        new VisorCheckBox(VisorAction(text, tip, initialSelected = Some(selected), body = action))
    }
}

/**
 * Two state component suitable for both, default look and feel and GG look and feel.
 * GG look and feel will not used title and selection will be shown in special hint.
 */
class VisorCheckBox(action: VisorAction)  extends JCheckBox(action) {
    assert(action != null)
}

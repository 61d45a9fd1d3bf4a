/*
 * Button group that builds radio buttons and registers each one, so selecting one deselects the
 * others.
 */
package org.renvano.visor.gui.common

import javax.swing.ButtonGroup

/**
 * Standard group of radio buttons.
 */
class VisorRadioButtonGroup extends ButtonGroup {
    def radioButton(text: String, tip: String, selected: Boolean): VisorRadioButton = {
        val btn = new VisorRadioButton(text, tip, selected)

        add(btn)

        btn
    }
}

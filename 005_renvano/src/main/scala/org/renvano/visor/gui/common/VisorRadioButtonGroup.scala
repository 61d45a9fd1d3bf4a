/*
 * Button group whose factory method builds a tooltip radio button and registers it in one step.
 */
package org.renvano.visor.gui.common

import javax.swing._

/**
 * ==Overview==
 * Group of radio buttons.
 */
class VisorRadioButtonGroup extends ButtonGroup {
    /**
     * Creates new radio button with given text, tooltip and selection flag.
     *
     * @param text Text of the radio button.
     * @param tip Tooltip for the radio button.
     * @param selected Selection flag.
     */
    def radioButton(text: String, tip: String, selected: Boolean): VisorRadioButton = {
        val btn = new VisorRadioButton(text, tip, selected)

        // Registering with the group makes selecting this button deselect any other button in the
        // same group.
        add(btn)

        // The button is returned so the caller can still place it in a layout, since the group
        // does not add it to any container.
        btn
    }
}

package org.renvano.visor.gui.common

import javax.swing._
import scala.xml._

/**
 * GUI compound component: button group.
 */
class VisorRadioButtonGroup extends ButtonGroup {
    /**
     * Creates radio button.
     */
    def radioButton(
        /** Text. */
        text: String,
        /** Optional tool tip. */
        tip: Elem,
        /** Selected flag. */
        selected: Boolean): VisorRadioButton = {
        // Adding the button to this group makes its selection exclusive within the group.
        val btn = VisorRadioButton(text, tip, selected)

        add(btn)

        btn
    }

    /**
     * Creates radio button.
     */
    def radioButton(
        /** Action to use in this radio button. */
        act: VisorAction): VisorRadioButton = {
        val btn = new VisorRadioButton(act)

        add(btn)

        btn
    }
}

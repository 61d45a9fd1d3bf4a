/*
 * Radio button that must get non-null text and tooltip, and shows the tooltip from construction.
 */
package org.renvano.visor.gui.common

import javax.swing._

/**
 * ==Overview==
 * Radio button with tooltip.
 *
 * @param text Text of this radio button.
 * @param tip Tip text for this radio button.
 * @param selected `True` radio button is selected.
 */
class VisorRadioButton(text: String, tip: String, selected: Boolean) extends JRadioButton(text, selected) {
    // Assertions only fire when the JVM runs with assertions enabled.
    assert(text != null)
    assert(tip != null)

    setToolTipText(tip)
}

/*
 * Radio button that requires non-null text and tooltip and sets the tooltip at construction.
 */
package org.renvano.visor.gui.common

import javax.swing.JRadioButton

/**
 * Standard radio button.
 */
class VisorRadioButton(
    text: String,
    tip: String,
    selected: Boolean
) extends JRadioButton(text, selected) {
    assert(text != null)
    assert(tip != null)

    // Add tooltip.
    setToolTipText(tip)
}
